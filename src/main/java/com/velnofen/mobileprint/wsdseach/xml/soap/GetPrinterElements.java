/*
 * Builds and serializes a SOAP GetPrinterElementsRequest that asks a printer for two named
 * elements. The SOAPMessage base supplies the document along with its envelope, header, body and
 * addressing elements. The constructor fills these in through the builder, then stores the
 * serialized XML, which getMessage returns. If serialization fails, the stack trace is printed and
 * getMessage returns null.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import xml.DomSerializer;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class GetPrinterElements extends SOAPMessage {
    private String message = null;
    private Element wsaReplyTo;
    private Element wsaAddress;

    /**
     * コンストラクタ
     */
    public GetPrinterElements(String ipAdr, String wprColorSupported, String wprDuplexerInstalled) {
        super();
        // The document must be complete before serializing, because the string is captured once
        // here and later changes to the DOM are not reflected in message.
        getScannerElementBuilder(ipAdr, wprColorSupported, wprDuplexerInstalled);
        try {
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    private void getScannerElementBuilder(String ipAdr, String wprColorSupported, String wprDuplexerInstalled) {
        Text text;
        // -------Envelope-------
        envelope.setAttribute("xmlns:pri", "http://schemas.microsoft.com/windows/2006/08/wdp/print");
        // -------header-------
        // -------To-------
        text = document.createTextNode(ipAdr);
        wsaTo.appendChild(text);
        // -------Action-------
        text = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements");
        wsaAction.appendChild(text);
        // -------MessageID-------
        text = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        // A fresh random UUID gives each instance its own message ID.
        wsaMessageID.appendChild(text);
        // -------ReplyTo-------
        wsaReplyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(wsaReplyTo);
        wsaAddress = document.createElement("wsa:Address");
        // The anonymous ReplyTo address asks, per WS-Addressing, for the response to come back on
        // the same connection as the request.
        text = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        wsaAddress.appendChild(text);
        wsaReplyTo.appendChild(wsaAddress);
        // -------body-------
        Element getPrinterElementsRequest = document.createElement("pri:GetPrinterElementsRequest");
        body.appendChild(getPrinterElementsRequest);
        // -------RequestedElements-------
        Element requestedElements = document.createElement("pri:RequestedElements");
        getPrinterElementsRequest.appendChild(requestedElements);
        // -------Name-------
        Element name1 = document.createElement("pri:Name");
        requestedElements.appendChild(name1);
        // The two names are placed as two separate pri:Name entries, in argument order, and
        // neither is checked before use.
        name1.appendChild(document.createTextNode(wprColorSupported));
        Element name2 = document.createElement("pri:Name");
        requestedElements.appendChild(name2);
        name2.appendChild(document.createTextNode(wprDuplexerInstalled));
    }

    /**
     * XMLを文字列で返す。
     */
    public String getMessage() {
        return message;
    }
}
