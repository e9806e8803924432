/*
 * Builds a WS-Eventing Subscribe request that asks a scan device to push scan events to this host,
 * and serializes it to text in the constructor. It fills the To, Action and MessageID elements and
 * the envelope, header and body inherited from SOAPMessage. It then appends the reply-to,
 * delivery, filter and scan-destination elements. getMessage returns that text, or null if
 * serialization failed.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import xml.DomSerializer;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Subscribe extends SOAPMessage{
	private Element wsaAddress;
	private Element wsaReplyTo;
	
	private String message = null;
	
	public Subscribe(String ip, String port, String to, String identifier, String deviceNickName){
		super();
		// The tree must be complete before serialization, since message is a snapshot taken once;
		// later changes to document do not reach it.
		subscribeBuilder(ip, port, to, identifier, deviceNickName);
		try {
			message = DomSerializer.serialize(document);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	private void subscribeBuilder(String ip, String port, String to, String identifier, String deviceNickName){
		envelope.setAttribute("xmlns:wse", "http://schemas.xmlsoap.org/ws/2004/08/eventing");
		envelope.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

		Text textTo = document.createTextNode(to);
		wsaTo.appendChild(textTo);
		
		Text textAction = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe");
		wsaAction.appendChild(textAction);
		
		// A fresh random UUID per instance gives each request its own message ID.
		UUID uuid = UUID.randomUUID();
		Text textMessageID = document.createTextNode("urn:uuid:" + uuid);
		wsaMessageID.appendChild(textMessageID);
		
		// ReplyTo carries the WS-Addressing anonymous role, meaning the response returns on the
		// request's own connection.
		wsaReplyTo = document.createElement("wsa:ReplyTo");
		header.appendChild(wsaReplyTo);
		
		wsaAddress = document.createElement("wsa:Address");
		Text textAdress = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
		wsaAddress.appendChild(textAdress);
		wsaReplyTo.appendChild(wsaAddress);
		
		Element wseSubscribe = document.createElement("wse:Subscribe");
		body.appendChild(wseSubscribe);
		
		Element wseDelivery = document.createElement("wse:Delivery");
		wseSubscribe.appendChild(wseDelivery);
		// Push mode asks the device to send each event itself to the NotifyTo address built below.
		wseDelivery.setAttribute("Mode", "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");
		
		Element wsaNotifyTo = document.createElement("wsa:NotifyTo");
		wseDelivery.appendChild(wsaNotifyTo);
		
		Element wsaNotifyToAdress = document.createElement("wsa:Address");
		Text textNotifyToAdress = document.createTextNode("http://" + ip + ":" + port + "/");
		wsaNotifyToAdress.appendChild(textNotifyToAdress);
		wsaNotifyTo.appendChild(wsaNotifyToAdress);
		
		Element wseFilter = document.createElement("wse:Filter");
		// The filter is the scan namespace URI with identifier appended, read in the
		// device-profile Action dialect set below.
		Text textFilter = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/" + identifier);
		wseFilter.appendChild(textFilter);
		wseSubscribe.appendChild(wseFilter);
		wseFilter.setAttribute("Dialect", "http://schemas.xmlsoap.org/ws/2006/02/devprof/Action");
		
		Element scaScanDestinations = document.createElement("sca:ScanDestinations");
		wseSubscribe.appendChild(scaScanDestinations);
		
		Element scaScanDestination = document.createElement("sca:ScanDestination");
		scaScanDestinations.appendChild(scaScanDestination);
		
		Element scaClientDisplayName = document.createElement("sca:ClientDisplayName");
		Text textClientDisplayName = document.createTextNode(deviceNickName);
		scaClientDisplayName.appendChild(textClientDisplayName);
		scaScanDestination.appendChild(scaClientDisplayName);
		
		// ClientContext is always the literal Scan; ScanAvailableEvent reads an element with this
		// local name from incoming events.
		Element scaClientContext = document.createElement("sca:ClientContext");
		Text textClientContext = document.createTextNode("Scan");
		scaClientContext.appendChild(textClientContext);
		scaScanDestination.appendChild(scaClientContext);
	}
	
	public String getMessage(){
		return message;
	}
}
