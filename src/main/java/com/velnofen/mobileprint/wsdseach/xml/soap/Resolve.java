/*
 * Builds a WS-Discovery Resolve request for a given endpoint address and serializes it to a string
 * when the object is constructed. The inherited SOAPMessage constructor has already built the
 * envelope, header and body, so resolveBuilder only fills them in.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import xml.DomSerializer;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Resolve extends SOAPMessage {

    private String message = null;

    public Resolve(String address){
        resolveBuilder(address);
        try{
            // Serialization must follow resolveBuilder so the filled-in nodes appear in the
            // output; if it fails, message stays null.
            message = DomSerializer.serialize(document);
        }catch(TransformerException e){
            e.printStackTrace();
        }
    }

    private void resolveBuilder(String address){
        // Declares the wsd prefix used by the Resolve and EndpointReference elements added below.
        envelope.setAttribute("xmlns:wsd",
                "http://schemas.xmlsoap.org/ws/2005/04/discovery");
        Text wsaTxt = document.createTextNode(
                "urn:schemas-xmlsoap-org:ws:2005:04:discovery");
        wsaTo.appendChild(wsaTxt);
        wsaTxt = document.createTextNode(
            "http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve");
        wsaAction.appendChild(wsaTxt);
        // A fresh random UUID for each instance gives every request its own MessageID.
        wsaTxt = document.createTextNode("urn:uuid:"+UUID.randomUUID());
        wsaMessageID.appendChild(wsaTxt);
        Element wsdResolve = document.createElement("wsd:Resolve");
        body.appendChild(wsdResolve);
        Element wsdEndpointReference =
            document.createElement("wsd:EndpointReference");
        wsdResolve.appendChild(wsdEndpointReference);
        // The wsa prefix here relies on the declaration SOAPMessage places on the envelope.
        Element wsaAddress = document.createElement("wsa:Address");
        wsdEndpointReference.appendChild(wsaAddress);
        wsaTxt = document.createTextNode(address);
        wsaAddress.appendChild(wsaTxt);
    }

    public String getMessage(){
        return message;
    }
}
