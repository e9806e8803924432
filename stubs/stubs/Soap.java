package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in printer helper: reads the SOAP 1.2 / WS-Addressing messages the app sends and writes
 * the envelopes of the stand-in's answers.
 */
public class Soap {
    public static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String ANONYMOUS = WSA + "/role/anonymous";

    private final Document document;

    public Soap(byte[] data, int length) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data, 0, length));
    }

    /** Text of the first element with this local name, or "" when there is none. */
    public String text(String localName) {
        NodeList list = document.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /** Texts of every element with this local name, in document order. */
    public List<String> texts(String localName) {
        NodeList list = document.getElementsByTagNameNS("*", localName);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            texts.add(((Element) list.item(i)).getTextContent().trim());
        }
        return texts;
    }

    public String action() {
        return text("Action");
    }

    /** An answer envelope, related to this message. */
    public String reply(String action, String namespaces, String to, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"" + WSA + "\" " + namespaces + ">"
                + "<soap:Header><wsa:To>" + escape(to) + "</wsa:To><wsa:Action>" + action + "</wsa:Action>"
                + "<wsa:MessageID>urn:uuid:" + java.util.UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:RelatesTo>" + escape(text("MessageID")) + "</wsa:RelatesTo></soap:Header>"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
