package print.wsd;

import org.w3c.dom.Element;

import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

/**
 * The SOAP message base of print.wsd and wsd.scan: SOAPMessage with its header elements under the
 * names that these builders use.
 */
public class SoapRequest extends SOAPMessage {
    protected final Element to;
    protected final Element action;
    protected final Element messageId;

    protected final Element envelopeElement;
    protected final Element headerElement;
    protected final Element toElement;
    protected final Element actionElement;
    protected final Element messageIdElement;
    protected final Element bodyElement;

    protected SoapRequest() {
        super();
        to = toElement = wsaTo;
        action = actionElement = wsaAction;
        messageId = messageIdElement = wsaMessageID;
        envelopeElement = envelope;
        headerElement = header;
        bodyElement = body;
    }
}
