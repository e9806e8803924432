/*
 * Fills the SOAP skeleton inherited from SoapRequest with the target address, the Unsubscribe
 * action, a random message ID, an anonymous reply-to and the subscription identifier. It then adds
 * an empty Unsubscribe body element. Serialization happens once, in the constructor, so the text
 * returned later reflects the tree as built there.
 */
package wsd;

import print.wsd.SoapRequest;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

/**
 * Builds a WS-Eventing Unsubscribe request as text. getXml returns null if serialization
 * fails.
 */
public class UnsubscribeRequest extends SoapRequest {
	private Element wseIdentifier;
	private Element wsaReplyTo;
	private Element wsaAddress;
	
	private String message = null;
	
	public UnsubscribeRequest(String to, String identifier){
		super();
		unsubscribeBuilder(to, identifier);
		try {
			message = DomSerializer.serialize(document);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	private void unsubscribeBuilder(String to, String identifier){
		envelopeElement.setAttribute("xmlns:wse", "http://schemas.xmlsoap.org/ws/2004/08/eventing");
		
		Text textTo = document.createTextNode(to);
		toElement.appendChild(textTo);
		
		Text textAction = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/eventing/Unsubscribe");
		actionElement.appendChild(textAction);
		
		UUID uuid = UUID.randomUUID();
		Text textMessageID = document.createTextNode("urn:uuid:" + uuid);
		messageIdElement.appendChild(textMessageID);
		
		wsaReplyTo = document.createElement("wsa:ReplyTo");
		headerElement.appendChild(wsaReplyTo);
		
		wsaAddress = document.createElement("wsa:Address");
		Text textAdress = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
		wsaAddress.appendChild(textAdress);
		wsaReplyTo.appendChild(wsaAddress);
		
		// The identifier goes into the header as wse:Identifier, naming the subscription to
		// cancel; Subscribe instead appends its identifier to the filter URI.
		wseIdentifier = document.createElement("wse:Identifier");
		Text textIdentifier = document.createTextNode(identifier);
		wseIdentifier.appendChild(textIdentifier);
		headerElement.appendChild(wseIdentifier);
		
		// The Unsubscribe body element is left empty, since the header identifier already names
		// what to cancel.
		Element wseUnsubscribe = document.createElement("wse:Unsubscribe");
		bodyElement.appendChild(wseUnsubscribe);
	}
	
	public String getXml(){
		return message;
	}
}
