/*
 * Mutable record of one e-mail, with a getter and setter per field and no logic of its own; fields
 * never set stay 0, false or null. Nothing ties the two body fields to firstThread, so code that
 * shows the body must check firstThread to pick fullData or replyText.
 */
package com.syratec.ac.email;

/**
 * One e-mail of a transcript thread as built by TranscriptUtil: the original e-mail (first
 * thread, body in fullData) or a reply (body in replyText).
 */
public class EmailTranscriptInfo {
    /**
     * An int, while startTime is a long.
     */
    private int id;
    private boolean firstThread;
    private String subject;
    private String fullData;
    private String replyText;
    private long startTime;
    /**
     * Each address field is a single String, so several addresses stay in whatever joined form the
     * caller set; no splitting or checking happens here.
     */
    private String from;
    private String toEmail;
    private String cc;
    private String bcc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFirstThread() {
        return firstThread;
    }

    public void setFirstThread(boolean firstThread) {
        this.firstThread = firstThread;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFullData() {
        return fullData;
    }

    public void setFullData(String fullData) {
        this.fullData = fullData;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }
}
