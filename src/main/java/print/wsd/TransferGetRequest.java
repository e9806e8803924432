package print.wsd;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

public class TransferGetRequest extends SoapRequest {

    /*
     * This class represents a WS-Transfer Get request.
     *
     * The To header carries the target address, the message id is a random
     * UUID and the ReplyTo address is supplied by the caller.
     */

    private Element   replyTo;
    private Element   address;
    private String    message            = null;

    /**
     * If serialization fails the exception is only printed and getMessage returns null.
     */
    public TransferGetRequest(String toAddress, String replyToAddress) {
        buildMessage(toAddress, replyToAddress);

        try {
            message = DomSerializer.serialize(document);

        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the to, action and messageId elements and adds ReplyTo to the header; it must run
     * before serialization, which captures the document as it stands.
     */
    private void buildMessage(String toAddress, String replyToAddress) {
        Text t;

        // add address
        t = document.createTextNode(toAddress);
        to.appendChild(t);

        // add message action
        t = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/09/transfer/Get");
        action.appendChild(t);

        // add message id
        t = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        messageId.appendChild(t);

        // add replyTo
        replyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(replyTo);

        address = document.createElement("wsa:Address");
        t = document.createTextNode(replyToAddress);
        address.appendChild(t);
        replyTo.appendChild(address);
    }

    public String getMessage() {
        return message;
    }

}
