/*
 * Builds the shared DOM skeleton of an outgoing SOAP 1.2 message. It creates an Envelope that
 * declares the soap and wsa prefixes, a Header holding empty To, Action and MessageID elements,
 * and an empty Body. Subclasses such as Resolve add text to the header elements and content to
 * body, then serialize document.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPMessage {


    /**
     * Every node below belongs to this document, so subclasses must create new nodes through it
     * before appending them.
     */
    protected final Document document;
    private DocumentBuilder docbuilder = null;

    protected final Element envelope;
	protected final Element header;
	protected final Element wsaTo;
	protected final Element wsaAction;
	protected final Element wsaMessageID;
	protected final Element body;

	protected SOAPMessage(){
		final DocumentBuilderFactory factory = 
            DocumentBuilderFactory.newInstance();
        try{
            docbuilder = factory.newDocumentBuilder();
        }catch(ParserConfigurationException e){
            e.printStackTrace();
        }

        document = docbuilder.newDocument();
        // Qualified names are plain strings here; their prefixes resolve through the xmlns
        // attributes set on the envelope.
        envelope = document.createElement("soap:Envelope");
        document.appendChild(envelope);
        envelope.setAttribute("xmlns:soap",
                "http://www.w3.org/2003/05/soap-envelope");
        envelope.setAttribute("xmlns:wsa", 
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        header = document.createElement("soap:Header");
        envelope.appendChild(header);
        wsaTo = document.createElement("wsa:To");
        // Header children are appended in To, Action, MessageID order, which is also the order
        // they serialize in.
        header.appendChild(wsaTo);
        wsaAction = document.createElement("wsa:Action");
        header.appendChild(wsaAction);
        wsaMessageID = document.createElement("wsa:MessageID");
        header.appendChild(wsaMessageID);
        body = document.createElement("soap:Body");
        envelope.appendChild(body);
	}
}
