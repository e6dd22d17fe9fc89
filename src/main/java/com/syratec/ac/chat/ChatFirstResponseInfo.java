/*
 * Pairs a chat id with the wall-clock time, in milliseconds, at which the object was created.
 */
package com.syratec.ac.chat;

public class ChatFirstResponseInfo {
    private String chatId;
    private long currentTS;
    public ChatFirstResponseInfo(String chatId) {
        this.chatId = chatId;
        this.currentTS = System.currentTimeMillis();
    }
    public long getTS(){return currentTS;}
    public String getChatId() { return chatId;}
}
