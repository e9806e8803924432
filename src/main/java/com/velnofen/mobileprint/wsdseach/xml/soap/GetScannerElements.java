/*
 * Builds and serializes a SOAP GetScannerElementsRequest that asks a scanner for one named
 * element. The SOAPMessage base supplies the document with its addressing header and body. The
 * constructor fills these in and serializes once. getMessage returns that string, or null if
 * serialization failed.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import xml.DomSerializer;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class GetScannerElements extends SOAPMessage {
    private String message = null;
    private Element wsaReplyTo;
    private Element wsaAddress;

    /**
     * コンストラクタ
     */
    public GetScannerElements(String ipAdr, String name) {
        super();
        getScannerElementBuilder(ipAdr, name);
        try {
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    private void getScannerElementBuilder(String ipAdr, String name) {
        Text text;
        // -------Envelope-------
        envelope.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");
        // -------header-------
        // -------To-------
        text = document.createTextNode(ipAdr);
        wsaTo.appendChild(text);
        // -------Action-------
        text = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/GetScannerElements");
        wsaAction.appendChild(text);
        // -------MessageID-------
        text = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        wsaMessageID.appendChild(text);
        // -------ReplyTo-------
        wsaReplyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(wsaReplyTo);
        wsaAddress = document.createElement("wsa:Address");
        // The anonymous ReplyTo asks, per WS-Addressing, for the reply on the request's own
        // connection.
        text = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        wsaAddress.appendChild(text);
        wsaReplyTo.appendChild(wsaAddress);
        // -------body-------
        Element getScannerElements = document.createElement("sca:GetScannerElementsRequest");
        // The body elements use the sca prefix declared on the envelope above, so they resolve to
        // the scan namespace.
        body.appendChild(getScannerElements);
        // -------RequestedElements-------
        Element requestedElements = document.createElement("sca:RequestedElements");
        getScannerElements.appendChild(requestedElements);
        // -------Name-------
        Element name1 = document.createElement("sca:Name");
        requestedElements.appendChild(name1);
        // Exactly one sca:Name is sent, carrying the caller's name as its text. Every instance
        // also gets a new random message ID.
        name1.appendChild(document.createTextNode(name));
    }

    /**
     * XMLを文字列で返す。
     */
    public String getMessage() {
        return message;
    }
}
