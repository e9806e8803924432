package print.wsd;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

public class ScannerElementsRequest extends SoapRequest {

	/*
     * This class represents a GetScannerElements request.
     *
     * The To header carries the scanner address, the message id is a random
     * UUID, the ReplyTo address is the anonymous role and the body requests
     * the given scanner element name.
     */

    private Element                  replyTo;
    private Element                  address;
    private String                   message = null;

    /**
     * If serialization fails the exception is only printed and getMessage returns null.
     */
    public ScannerElementsRequest(String scannerAddress, String scannerName) {
        // create message body
        buildMessage(scannerAddress, scannerName);

        try {
            message = DomSerializer.serialize(document);

        } catch (TransformerException e) {
            e.printStackTrace();
        }

    }

    private void buildMessage(String scannerAddress, String scannerName) {
        // Declares the sca prefix on the envelope so the sca:-named body elements resolve to the
        // scan namespace.
        envelope.setAttribute("xmlns:sca",
                "http://schemas.microsoft.com/windows/2006/08/wdp/scan");
        Text t;

        // add address
        t = document.createTextNode(scannerAddress);
        to.appendChild(t);

        // add action
        t = document
                .createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/GetScannerElements");
        action.appendChild(t);

        // add message id
        t = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        messageId.appendChild(t);

        // add replyTo
        replyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(replyTo);

        // Replies go to the anonymous addressing role.
        address = document.createElement("wsa:Address");
        t = document
                .createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        address.appendChild(t);
        replyTo.appendChild(address);

        // add scanner element info
        Element getScannerElements = document
                .createElement("sca:GetScannerElementsRequest");
        body.appendChild(getScannerElements);

        Element requestedElements = document.createElement("sca:RequestedElements");
        getScannerElements.appendChild(requestedElements);

        // Only one scanner element name is requested per message.
        Element name = document.createElement("sca:Name");
        requestedElements.appendChild(name);
        Text n1 = document.createTextNode(scannerName);
        name.appendChild(n1);

    }

    public String getMessage() {
        return message;
    }

}
