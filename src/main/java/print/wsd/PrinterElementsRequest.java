package print.wsd;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

public class PrinterElementsRequest extends SoapRequest {

	/*
     * This class represents a GetPrinterElements request.
     *
     * The To header carries the printer address, the message id is a random
     * UUID, the ReplyTo address is the anonymous role and the body requests
     * the two given printer element names.
     */

    private Element                  replyTo;
    private Element                  address;
    private String                   message = null;

    /**
     * entry1 and entry2 become the two requested element names, in that order; if serialization
     * fails, getMessage returns null.
     */
    public PrinterElementsRequest(String printAddress, String entry1,
            String entry2) {
        // create message body
        buildMessage(printAddress, entry1, entry2);

        try {
            message = DomSerializer.serialize(document);

        } catch (TransformerException e) {
            e.printStackTrace();
        }

    }

    private void buildMessage(String printAddress, String entry1, String entry2) {
        // Declares the pri prefix on the envelope so the pri:-named body elements below resolve to
        // the print namespace.
        envelope.setAttribute("xmlns:pri",
                "http://schemas.microsoft.com/windows/2006/08/wdp/print");
        Text t;

        // add address
        t = document.createTextNode(printAddress);
        to.appendChild(t);

        // add action
        t = document
                .createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements");
        action.appendChild(t);

        // add message id
        t = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        messageId.appendChild(t);

        // add replyTo
        replyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(replyTo);

        // Replies go to the anonymous addressing role rather than a caller-supplied address.
        address = document.createElement("wsa:Address");
        t = document
                .createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        address.appendChild(t);
        replyTo.appendChild(address);

        // add printer elements info
        Element getPrinterElements = document
                .createElement("pri:GetPrinterElementsRequest");
        body.appendChild(getPrinterElements);

        Element requestedElements = document.createElement("pri:RequestedElements");
        getPrinterElements.appendChild(requestedElements);

        // Each requested name gets its own pri:Name element under RequestedElements.
        Element name = document.createElement("pri:Name");
        requestedElements.appendChild(name);
        Text n1 = document.createTextNode(entry1);
        name.appendChild(n1);

        Element name2 = document.createElement("pri:Name");
        requestedElements.appendChild(name2);
        Text n2 = document.createTextNode(entry2);
        name2.appendChild(n2);

    }

    public String getMessage() {
        return message;
    }

}
