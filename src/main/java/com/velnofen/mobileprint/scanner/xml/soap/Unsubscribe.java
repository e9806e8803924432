package com.velnofen.mobileprint.scanner.xml.soap;

import com.velnofen.mobileprint.wsdseach.xml.DomToString;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Builds a WS-Eventing Unsubscribe request as text. getMessage returns null if serialization
 * fails.
 */
public class Unsubscribe extends SOAPMessage {
	private Element wseIdentifier;
	private Element wsaReplyTo;
	private Element wsaAddress;
	
	private String message = null;
	
	public Unsubscribe(String to, String identifier){
		super();
		unsubscribeBuilder(to, identifier);
		try {
			message = DomToString.domToString(document);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	private void unsubscribeBuilder(String to, String identifier){
		// Only wse is declared, because no sca elements are written here.
		envelope.setAttribute("xmlns:wse", "http://schemas.xmlsoap.org/ws/2004/08/eventing");
		
		Text textTo = document.createTextNode(to);
		wsaTo.appendChild(textTo);
		
		Text textAction = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/eventing/Unsubscribe");
		wsaAction.appendChild(textAction);
		
		UUID uuid = UUID.randomUUID();
		Text textMessageID = document.createTextNode("urn:uuid:" + uuid);
		wsaMessageID.appendChild(textMessageID);
		
		wsaReplyTo = document.createElement("wsa:ReplyTo");
		header.appendChild(wsaReplyTo);
		
		wsaAddress = document.createElement("wsa:Address");
		Text textAdress = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
		wsaAddress.appendChild(textAdress);
		wsaReplyTo.appendChild(wsaAddress);
		
		// The subscription to end is named in the header, not the body.
		wseIdentifier = document.createElement("wse:Identifier");
		Text textIdentifier = document.createTextNode(identifier);
		wseIdentifier.appendChild(textIdentifier);
		header.appendChild(wseIdentifier);
		
		// The Unsubscribe element has no children; the Action and Identifier headers carry the
		// whole request.
		Element wseUnsubscribe = document.createElement("wse:Unsubscribe");
		body.appendChild(wseUnsubscribe);
	}
	
	public String getMessage(){
		return message;
	}
}
