/*
 * Builds a WS-Discovery Probe message and serializes it once in the constructor. getMessage
 * returns that XML string, or null if serialization failed. The header is addressed to the
 * discovery URN and gets a new random message ID per instance.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import xml.DomSerializer;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Probe extends SOAPMessage {

    private String message = null;

    /**
     * コンストラクタ
     */
    public Probe() {
        super();
        probeBuilder();
        try {
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    private void probeBuilder() {
        Text text;
        // -------Envelope-------
        envelope.setAttribute("xmlns:wsd", "http://schemas.xmlsoap.org/ws/2005/04/discovery");
        // -------header-------
        // -------To-------
        text = document.createTextNode("urn:schemas-xmlsoap-org:ws:2005:04:discovery");
        wsaTo.appendChild(text);
        // -------Action-------
        text = document.createTextNode("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe");
        wsaAction.appendChild(text);
        // -------MessageID-------
        text = document.createTextNode("urn:uuid:" + UUID.randomUUID());
        wsaMessageID.appendChild(text);
        // -------body-------
        Element wsdProbe = document.createElement("wsd:Probe");
        // The wsd:Probe element is left empty, with no Types or Scopes, which in WS-Discovery asks
        // every listening target service to answer.
        body.appendChild(wsdProbe);
    }

    /**
     * XMLを文字列で返す。
     */
    public String getMessage() {
        return message;
    }
}
