/*
 * Builds a WS-Eventing Subscribe request that registers this client as a scan destination with
 * push delivery. The request asks for events matching one scan action to be sent to an HTTP
 * address made from host and port, and serializes the finished tree once in the constructor. The
 * subscription advertises the device name and a fixed client context. getXml returns that
 * serialized text, or null if serialization failed.
 */
package wsd.scan;

import print.wsd.SoapRequest;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

public class SubscribeRequest extends SoapRequest {

  private Element replyToElement;
  private Element replyToAddressElement;
  private String xml = null;

  /**
   * host and port form the notification address, while to is the service URL placed in the wsa:To
   * header.
   */
  public SubscribeRequest(String host, String port, String to, String scansToSendBaseUrl, String localHostName) {

    buildMessage(host, port, to, scansToSendBaseUrl, localHostName);

    try {
      xml = DomSerializer.serialize(document);
    } catch (TransformerException e) {
      e.printStackTrace();
    }

  }

  /**
   * Create subscription document.
   * @param host Host name
   * @param port Host port
   * @param to Service URL
   * @param scansToSendBaseUrl Suffix of the filtered event action URL
   * @param localHostName Current device name
   */
  private void buildMessage(String host, String port, String to, String scansToSendBaseUrl, String localHostName) {

    // Both prefixes are declared on the envelope because the body uses wse: and sca: elements
    // created by prefixed name.
    envelopeElement.setAttribute("xmlns:wse", "http://schemas.xmlsoap.org/ws/2004/08/eventing");
    envelopeElement.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

    // wsa:To element
    Text textNode = document.createTextNode(to);
    toElement.appendChild(textNode);

    // wsa:Action element
    Text actionTextNode = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe");
    actionElement.appendChild(actionTextNode);

    UUID uuid = UUID.randomUUID();
    Text messageIDTextNode = document.createTextNode("urn:uuid:" + uuid);
    messageIdElement.appendChild(messageIDTextNode);

    // wsa:ReplyTo element
    replyToElement = document.createElement("wsa:ReplyTo");
    headerElement.appendChild(replyToElement);

    // wsa:Address
    replyToAddressElement = document.createElement("wsa:Address");
    // The anonymous ReplyTo address asks for the SubscribeResponse on the same HTTP exchange.
    Text replyToAddressTextNode = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
    replyToAddressElement.appendChild(replyToAddressTextNode);
    replyToElement.appendChild(replyToAddressElement);

    // wse:Subscribe
    Element subscribeElement = document.createElement("wse:Subscribe");
    bodyElement.appendChild(subscribeElement);

    // wse:Delivery
    Element deliveryElement = document.createElement("wse:Delivery");
    subscribeElement.appendChild(deliveryElement);

    // Mode attribute
    deliveryElement.setAttribute("Mode", "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");

    // wsa:NotifyTo
    Element notifyToElement = document.createElement("wsa:NotifyTo");
    deliveryElement.appendChild(notifyToElement);

    // wsa:Address
    Element addressElement = document.createElement("wsa:Address");
    addressElement.appendChild(document.createTextNode("http://" + host + ":" + port + "/"));
    notifyToElement.appendChild(addressElement);

    // wse:Filter
    Element filterElement = document.createElement("wse:Filter");
    // The given suffix is appended to the scan namespace URI, so "ScanAvailableEvent" becomes that
    // namespace followed by "/ScanAvailableEvent".
    filterElement.appendChild(document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/" + scansToSendBaseUrl));
    subscribeElement.appendChild(filterElement);

    // Dialect attribute
    filterElement.setAttribute("Dialect", "http://schemas.xmlsoap.org/ws/2006/02/devprof/Action");

    // sca:ScanDestinations
    Element scanDestinationsElement = document.createElement("sca:ScanDestinations");
    subscribeElement.appendChild(scanDestinationsElement);

    Element scanDestinationElement = document.createElement("sca:ScanDestination");
    scanDestinationsElement.appendChild(scanDestinationElement);

    Element clientDisplayNameElement = document.createElement("sca:ClientDisplayName");
    // The device name shown to users on the scanner.
    clientDisplayNameElement.appendChild(document.createTextNode(localHostName));
    scanDestinationElement.appendChild(clientDisplayNameElement);

    Element clientContextElement = document.createElement("sca:ClientContext");
    // ClientContext is one of the elements ScanRequestParser reads from incoming scan requests.
    // Here it is always the fixed text "Scan".
    clientContextElement.appendChild(document.createTextNode("Scan"));
    scanDestinationElement.appendChild(clientContextElement);
  }
  
  /**
   * Serialized Subscribe message, or null if serialization failed.
   */
  public String getXml() {
    return xml;
  }
}
