package wsd.scan;

import print.wsd.SoapRequest;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

/**
 * Builds a CancelJob SOAP message; the text is serialized once, in the constructor.
 */
public class CancelJobRequest extends SoapRequest {

  private String xml = null;

  /**
   * Create scan job cancellation request.
   * @param to Service url
   * @param jobId Scan job ID
   */
  public CancelJobRequest(String to, String jobId) {

    buildMessage(to, jobId);

    try {
      // Runs only after the tree is complete. If serialization throws, xml stays null and getXml
      // returns null.
      xml = DomSerializer.serialize(document);
    } catch (TransformerException e) {
      e.printStackTrace();
    }
  }

  /**
   * DOM XML tree builder
   * @param to Service URL
   * @param jobId Scan job ID
   */
  private void buildMessage(String to, String jobId) {

    // Body elements are created with the literal sca: prefix, so the prefix has to be declared on
    // the envelope for the receiver to resolve it.
    envelopeElement.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

    // wsa:To element
    Text textNode = document.createTextNode(to);
    toElement.appendChild(textNode);

    // wsa:Action element
    Text actionTextNode = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/CancelJob");
    actionElement.appendChild(actionTextNode);

    // wsa:MessageID element
    Text messageIdTextNode = document.createTextNode("urn:uuid:" + UUID.randomUUID());
    messageIdElement.appendChild(messageIdTextNode);

    // sca:CancelJobRequest
    Element cancelJobRequestElement = document.createElement("sca:CancelJobRequest");
    bodyElement.appendChild(cancelJobRequestElement);

    // sca:JobId
    Element jobIdElement = document.createElement("sca:JobId");
    cancelJobRequestElement.appendChild(jobIdElement);

    Text jobIdTextNode = document.createTextNode(jobId);
    jobIdElement.appendChild(jobIdTextNode);
  }
  
  public String getXml() {
    return xml;
  }
}
