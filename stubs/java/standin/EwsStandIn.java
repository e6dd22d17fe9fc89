package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a Microsoft Exchange server's web service (EWS), which can't be had here. A small HTTP server
 * answering the SOAP calls ExchangeSender makes through ews-java-api: GetFolder (the inbox check), CreateItem
 * (sent at once, or saved as a draft when the mail has attachments), CreateAttachment (added to the draft) and
 * SendItem (the draft sent). It keeps each message it is asked to send in {@link #sent} and prints it.
 * Run by hand: {@code java -cp <classpath> standin.EwsStandIn 8088}; the mailaccounts row's host is then
 * {@code http://localhost:8088/EWS/Exchange.asmx}.
 */
public final class EwsStandIn {
    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    /** One message as it was asked to be sent. */
    public static final class Mail {
        public final List<String> to = new ArrayList<>();
        public String subject;
        public String body;
        public final List<String> attachments = new ArrayList<>();

        @Override
        public String toString() {
            return "to=" + to + " subject=" + subject + " attachments=" + attachments + " body=" + body;
        }
    }

    public final LinkedBlockingQueue<Mail> sent = new LinkedBlockingQueue<>();
    private final Map<String, Mail> drafts = new HashMap<>();
    private final HttpServer server;
    private int nextId;

    public EwsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new EwsStandIn(Integer.parseInt(args[0]));
        System.out.println("EWS stand-in on http://localhost:" + args[0] + "/EWS/Exchange.asmx");
    }

    private synchronized void handle(HttpExchange call) throws IOException {
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(call.getRequestBody().readAllBytes()));
            answer = answer(request);
        } catch (Exception e) {
            System.out.println("EWS stand-in: can not answer: " + e);
            answer = null;
        }
        byte[] bytes = (answer == null ? "" : envelope(answer)).getBytes(StandardCharsets.UTF_8);
        call.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        call.sendResponseHeaders(answer == null ? 500 : 200, bytes.length);
        try (OutputStream out = call.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Document request) {
        Element call = null;
        for (org.w3c.dom.Node n = request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild(); call == null; n = n.getNextSibling()) {
            if (n instanceof Element) call = (Element) n;
        }
        String name = call.getLocalName();
        switch (name) {
            case "GetFolder":
                return response(name, "Folder", "<m:Folders><t:Folder><t:FolderId Id=\"inbox\" ChangeKey=\"1\"/></t:Folder></m:Folders>");
            case "CreateItem": {
                Mail mail = mail(first(call, "Message"));
                if ("SaveOnly".equals(call.getAttribute("MessageDisposition"))) {
                    String id = "draft" + (++nextId);
                    drafts.put(id, mail);
                    return response(name, "Item", "<m:Items><t:Message><t:ItemId Id=\"" + id + "\" ChangeKey=\"1\"/></t:Message></m:Items>");
                }
                send(mail);
                return response(name, "Item", "<m:Items/>");
            }
            case "CreateAttachment": {
                String id = first(call, "ParentItemId").getAttribute("Id");
                StringBuilder ids = new StringBuilder();
                NodeList files = call.getElementsByTagNameNS(T, "FileAttachment");
                for (int i = 0; i < files.getLength(); i++) {
                    drafts.get(id).attachments.add(text((Element) files.item(i), "Name"));
                    ids.append("<t:FileAttachment><t:AttachmentId Id=\"att").append(++nextId).append("\" RootItemId=\"").append(id)
                            .append("\" RootItemChangeKey=\"2\"/></t:FileAttachment>");
                }
                return response(name, "Attachment", "<m:Attachments>" + ids + "</m:Attachments>");
            }
            case "SendItem":
                send(drafts.remove(first(call, "ItemId").getAttribute("Id")));
                return response(name, "Item", "");
            default:
                return null;
        }
    }

    private void send(Mail mail) {
        System.out.println("EWS stand-in: send " + mail);
        sent.add(mail);
    }

    private static Mail mail(Element message) {
        Mail mail = new Mail();
        mail.subject = text(message, "Subject");
        mail.body = text(message, "Body");
        NodeList to = ((Element) message.getElementsByTagNameNS(T, "ToRecipients").item(0)).getElementsByTagNameNS(T, "EmailAddress");
        for (int i = 0; i < to.getLength(); i++) mail.to.add(to.item(i).getTextContent());
        NodeList files = message.getElementsByTagNameNS(T, "FileAttachment");
        for (int i = 0; i < files.getLength(); i++) mail.attachments.add(text((Element) files.item(i), "Name"));
        return mail;
    }

    private static String text(Element in, String tag) {
        NodeList found = in.getElementsByTagNameNS(T, tag);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    private static Element first(Element in, String tag) {
        return (Element) in.getElementsByTagNameNS("*", tag).item(0);
    }

    private static String response(String call, String kind, String content) {
        return "<m:" + call + "Response><m:ResponseMessages><m:" + call + "ResponseMessage ResponseClass=\"Success\">"
                + "<m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + call + "ResponseMessage></m:ResponseMessages></m:"
                + call + "Response>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\""
                + " MajorBuildNumber=\"1\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\"/></s:Header><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }
}
