/*
 * Builds the WS-Scan RetrieveImage SOAP request used to fetch scanned image data for a job, then
 * serializes it once in the constructor. The job ID and job token come from an earlier
 * CreateScanJob response. The caller passes in the From address instead of one being generated
 * here. The filled-in base SoapRequest document becomes the string returned by getXml.
 */
package wsd.scan;

import print.wsd.SoapRequest;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

public class RetrieveImageRequest extends SoapRequest {

  private Element replyToElement;
  private Element replyToAddressElement;
  private Element fromElement;
  private Element fromAddressElement;

  private String xml = null;

  /**
   * Create retrieve scanned images request.
   * @param to Service URL
   * @param scannerEPR Scanner EPR
   * @param jobId Scan job ID
   * @param jobToken Scan job token
   */
  public RetrieveImageRequest(String to, String scannerEPR, String jobId, String jobToken) {
    // The tree must exist before serialization, so buildMessage comes first. If serialization
    // throws, xml stays null.
    buildMessage(to, scannerEPR, jobId, jobToken);
    try {
      xml = DomSerializer.serialize(document);
    } catch (TransformerException e) {
      e.printStackTrace();
    }
  }

  /**
   * DOM XML tree builder
   * @param to Service URL
   * @param scannerEPR Scanner EPR
   * @param jobId Scan job ID
   * @param jobToken Scan job token
   */
  private void buildMessage(String to, String scannerEPR, String jobId, String jobToken) {

    // Declares the sca prefix on the envelope so the prefixed body elements created with
    // createElement serialize under the scan namespace.
    envelopeElement.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

    // wsa.To
    Text textNode = document.createTextNode(to);
    // One Text variable is reused for every header and body value, because each node is appended
    // before the variable is reassigned.
    toElement.appendChild(textNode);

    // wsa.Action
    textNode = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage");
    actionElement.appendChild(textNode);

    // wsa.MessageId
    textNode = document.createTextNode("urn:uuid:" + UUID.randomUUID());
    messageIdElement.appendChild(textNode);

    // wsa:ReplyTo element
    replyToElement = document.createElement("wsa:ReplyTo");
    headerElement.appendChild(replyToElement);

    // wsa:Address
    replyToAddressElement = document.createElement("wsa:Address");
    textNode = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
    replyToAddressElement.appendChild(textNode);
    replyToElement.appendChild(replyToAddressElement);

    // wsa:From element
    fromElement = document.createElement("wsa:From");
    headerElement.appendChild(fromElement);

    // wsa:Address
    fromAddressElement = document.createElement("wsa:Address");
    // Unlike CreateScanJobRequest, the From address is the caller-supplied scannerEPR and not a
    // fresh UUID.
    textNode = document.createTextNode(scannerEPR);
    fromAddressElement.appendChild(textNode);
    fromElement.appendChild(fromAddressElement);

    // sca:RetrieveImageRequest
    Element createScanJobRequest = document.createElement("sca:RetrieveImageRequest");
    // Despite its name, createScanJobRequest holds the sca:RetrieveImageRequest body element.
    bodyElement.appendChild(createScanJobRequest);

    // sca:JobId
    Element jobIdElement = document.createElement("sca:JobId");
    createScanJobRequest.appendChild(jobIdElement);

    // The JobId and JobToken values are passed through verbatim, so they must match what the
    // service returned for the job.
    textNode = document.createTextNode(jobId);
    jobIdElement.appendChild(textNode);

    // sca:JobToken
    Element jobTokenElement = document.createElement("sca:JobToken");
    createScanJobRequest.appendChild(jobTokenElement);

    textNode = document.createTextNode(jobToken);
    jobTokenElement.appendChild(textNode);

    // sca:DocumentDescription
    Element documentDescriptionElement = document.createElement("sca:DocumentDescription");
    createScanJobRequest.appendChild(documentDescriptionElement);

    // sca:DocumentName
    Element documentNameElement = document.createElement("sca:DocumentName");
    documentDescriptionElement.appendChild(documentNameElement);

    // Document name
    textNode = document.createTextNode("WSD Scan Image File");
    // The document name is a fixed string, the same for every request.
    documentNameElement.appendChild(textNode);
  }
  
  public String getXml() {
    return xml;
  }
}
