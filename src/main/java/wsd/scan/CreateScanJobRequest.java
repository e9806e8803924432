/*
 * Builds the WS-Scan CreateScanJob SOAP message from a ScanJobParameters object and serializes it
 * to a string once, in the constructor. It relies on the document and envelope, header and body
 * elements inherited from SoapRequest. buildMessage fills the addressing headers, which include a
 * freshly generated From address. It then nests the scan ticket under the sca:CreateScanJobRequest
 * body element. Callers read the result through getXml and the generated From address through
 * getFromAddress. Neither getter changes after construction.
 */
package wsd.scan;

import print.wsd.SoapRequest;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import xml.DomSerializer;

/**
 * Each instance describes exactly one job, because the message ID and From address are random per
 * construction and the tree is built only once.
 */
public class CreateScanJobRequest extends SoapRequest {

  /**
   * These four header elements are kept as fields, but only buildMessage reads or writes them.
   */
  private Element replyToElement;
  private Element replyToAddressElement;
  private Element fromElement;
  private Element fromAddressElement;

  /**
   * The From address written into the header, kept so getFromAddress returns exactly the value
   * that was sent.
   */
  private String fromAddress;

  /**
   * Stays null if serialization throws, so getXml returns null in that case.
   */
  private String xml = null;

  /**
   * Create scan request.
   * @param to Service URL
   * @param parameters Scan parameters
   */
  public CreateScanJobRequest(String to, ScanJobParameters parameters) {
    // The tree must be complete before serializing, so buildMessage runs first.
    buildMessage(to, parameters);
    try {
      xml = DomSerializer.serialize(document);
    } catch (TransformerException e) {
      // A serialization failure is only printed, and the constructor still completes normally.
      e.printStackTrace();
    }
  }

  /**
   * DOM XML tree builder
   * @param to Service URL
   * @param parameters Scan parameters
   */
  private void buildMessage(String to, ScanJobParameters parameters) {

    // createElement is given prefixed names rather than namespace URIs, so this declaration on the
    // envelope is what binds every sca: element below to the scan schema in the serialized text.
    envelopeElement.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

    // wsa:To element
    Text textNode = document.createTextNode(to);
    toElement.appendChild(textNode);

    // wsa:Action element
    Text actionTextNode = document.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob");
    actionElement.appendChild(actionTextNode);

    // wsa:MessageID element
    Text messageIdTextNode = document.createTextNode("urn:uuid:" + UUID.randomUUID());
    messageIdElement.appendChild(messageIdTextNode);

    // wsa:ReplyTo element
    replyToElement = document.createElement("wsa:ReplyTo");
    // ReplyTo carries the WS-Addressing anonymous role URI, which asks for the reply on the same
    // HTTP exchange instead of at a separate endpoint.
    headerElement.appendChild(replyToElement);

    // wsa:Address
    replyToAddressElement = document.createElement("wsa:Address");

    Text replyToAddressTextNode = document.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
    replyToAddressElement.appendChild(replyToAddressTextNode);
    replyToElement.appendChild(replyToAddressElement);

    // wsa:From element
    fromElement = document.createElement("wsa:From");
    headerElement.appendChild(fromElement);

    // wsa:Address
    fromAddressElement = document.createElement("wsa:Address");
    // A new random URN for every request, for example "urn:uuid:" followed by the 36-character
    // UUID text.
    fromAddress = "urn:uuid:" + UUID.randomUUID();
    Text fromAddressTextNode = document.createTextNode(fromAddress);
    fromAddressElement.appendChild(fromAddressTextNode);
    fromElement.appendChild(fromAddressElement);

    // sca:CreateScanJobRequest
    Element createScanJobRequest = document.createElement("sca:CreateScanJobRequest");
    bodyElement.appendChild(createScanJobRequest);

    // The ScanIdentifier and DestinationToken pair is emitted only when the identifier is not
    // exactly the empty string. A null identifier also passes this test and enters the branch.
    if (!"".equals(parameters.getScanIdentifier())) {
      // sca:ScanIdentifier
      Element scanIdentifierElement = document.createElement("sca:ScanIdentifier");
      createScanJobRequest.appendChild(scanIdentifierElement);

      Text scanIdentifierTextNode = document.createTextNode(parameters.getScanIdentifier());
      scanIdentifierElement.appendChild(scanIdentifierTextNode);

      // sca:DestinationToken
      Element destinationTokenElement = document.createElement("sca:DestinationToken");
      createScanJobRequest.appendChild(destinationTokenElement);

      // The destination token is written verbatim and is not checked against the identifier.
      Text destinationTokenTextNode = document.createTextNode(parameters.getDestinationToken());
      destinationTokenElement.appendChild(destinationTokenTextNode);
    }

    // sca:ScanTicket
    Element scanTicketElement = document.createElement("sca:ScanTicket");
    createScanJobRequest.appendChild(scanTicketElement);

    //sca:JobDescription
    Element jobDescriptionElement = document.createElement("sca:JobDescription");
    scanTicketElement.appendChild(jobDescriptionElement);

    //sca:JobName
    Element jobNameElement = document.createElement("sca:JobName");
    jobDescriptionElement.appendChild(jobNameElement);

    // The job name, originating user name and job information all carry the same fixed text,
    // whatever parameters were given.
    Text jobNameTextNode = document.createTextNode("MobileScan");
    jobNameElement.appendChild(jobNameTextNode);

    // sca:JobOriginatingUserName
    Element jobOriginatingUserNameElement = document.createElement("sca:JobOriginatingUserName");
    jobDescriptionElement.appendChild(jobOriginatingUserNameElement);

    Text jobOriginatingUserNameElementTextNode = document.createTextNode("MobileScan");
    jobOriginatingUserNameElement.appendChild(jobOriginatingUserNameElementTextNode);

    // sca:JobInformation
    Element jobInformationElement = document.createElement("sca:JobInformation");
    jobDescriptionElement.appendChild(jobInformationElement);

    Text jobInformationTextNode = document.createTextNode("MobileScan");
    jobInformationElement.appendChild(jobInformationTextNode);

    // sca:DocumentParameters
    Element documentParametersElement = document.createElement("sca:DocumentParameters");
    scanTicketElement.appendChild(documentParametersElement);

    //sca:Format
    Element formatElement = document.createElement("sca:Format");
    documentParametersElement.appendChild(formatElement);

    Text formatTextNode = document.createTextNode(parameters.getFormat());
    formatElement.appendChild(formatTextNode);

    // sca:ImagesToTransfer
    Element imagesToTransferElement = document.createElement("sca:ImagesToTransfer");
    documentParametersElement.appendChild(imagesToTransferElement);

    Text imagesToTransferTextNode;
    // The input source must be non-null here because equals is called on it. "Platen" produces
    // ImagesToTransfer "1", and any other source, such as "ADF", produces "0".
    if (parameters.getInputSource().equals("Platen")) {
      imagesToTransferTextNode = document.createTextNode("1");
    } else {
      imagesToTransferTextNode = document.createTextNode("0");
    }
    imagesToTransferElement.appendChild(imagesToTransferTextNode);

    // sca:InputSource
    Element inputSourceElement = document.createElement("sca:InputSource");
    documentParametersElement.appendChild(inputSourceElement);

    Text inputSourceTextNode = document.createTextNode(parameters.getInputSource());
    inputSourceElement.appendChild(inputSourceTextNode);

    // sca:InputSize
    Element inputSizeElement = document.createElement("sca:InputSize");
    documentParametersElement.appendChild(inputSizeElement);

    //sca:InputMediaSize
    Element inputMediaSizeElement = document.createElement("sca:InputMediaSize");
    inputSizeElement.appendChild(inputMediaSizeElement);

    // sca:Width
    Element widthElement = document.createElement("sca:Width");
    inputMediaSizeElement.appendChild(widthElement);

    // All numeric settings are strings copied verbatim, so no unit conversion or range check
    // happens in this class.
    Text widthTextNode = document.createTextNode(parameters.getWidth());
    widthElement.appendChild(widthTextNode);

    // sca:Height
    Element heightElement = document.createElement("sca:Height");
    inputMediaSizeElement.appendChild(heightElement);

    Text heightTextNode = document.createTextNode(parameters.getHeight());
    heightElement.appendChild(heightTextNode);

    // sca:Exposure
    Element exposureElement = document.createElement("sca:Exposure");
    documentParametersElement.appendChild(exposureElement);


    // sca:ExposureSettings
    Element exposureSettingsElement = document.createElement("sca:ExposureSettings");
    exposureElement.appendChild(exposureSettingsElement);

    // sca:Contrast
    Element contrastElement = document.createElement("sca:Contrast");
    exposureSettingsElement.appendChild(contrastElement);

    Text contrastTextNode = document.createTextNode(parameters.getContrast());
    contrastElement.appendChild(contrastTextNode);

    // sca:Brightness
    Element brightnessElement = document.createElement("sca:Brightness");
    exposureSettingsElement.appendChild(brightnessElement);

    Text brightnessTextNode = document.createTextNode(parameters.getBrightness());
    brightnessElement.appendChild(brightnessTextNode);

    //sca:MediaSides
    Element mediaSidesElement = document.createElement("sca:MediaSides");
    documentParametersElement.appendChild(mediaSidesElement);

    // sca:MediaFront
    Element mediaFrontElement = document.createElement("sca:MediaFront");
    mediaSidesElement.appendChild(mediaFrontElement);

    // sca:ScanRegion
    Element scanRegionElement = document.createElement("sca:ScanRegion");
    mediaFrontElement.appendChild(scanRegionElement);

    // sca:ScanRegionXOffset
    Element scanRegionXOffsetElement = document.createElement("sca:ScanRegionXOffset");
    scanRegionElement.appendChild(scanRegionXOffsetElement);

    Text scanRegionXOffsetTextNode = document.createTextNode(parameters.getScanRegionXOffset());
    scanRegionXOffsetElement.appendChild(scanRegionXOffsetTextNode);

    // sca:ScanRegionYOffset
    Element scanRegionYOffsetElement = document.createElement("sca:ScanRegionYOffset");
    scanRegionElement.appendChild(scanRegionYOffsetElement);

    Text scanRegionYOffsetTextNode = document.createTextNode(parameters.getScanRegionYOffset());
    scanRegionYOffsetElement.appendChild(scanRegionYOffsetTextNode);

    // sca:ScanRegionWidth
    Element scanRegionWidthElement = document.createElement("sca:ScanRegionWidth");
    scanRegionElement.appendChild(scanRegionWidthElement);

    // The scan region reuses the media width and height, so the region always spans the full
    // InputMediaSize. Only its X and Y offsets have their own parameters.
    Text scanRegionWidthTextNode = document.createTextNode(parameters.getWidth());
    scanRegionWidthElement.appendChild(scanRegionWidthTextNode);

    //sca:ScanRegionHeight
    Element scanRegionHeightElement = document.createElement("sca:ScanRegionHeight");
    scanRegionElement.appendChild(scanRegionHeightElement);

    Text scanRegionHeightTextNode = document.createTextNode(parameters.getHeight());
    scanRegionHeightElement.appendChild(scanRegionHeightTextNode);

    // sca:ColorProcessing
    Element colorProcessingElement = document.createElement("sca:ColorProcessing");
    mediaFrontElement.appendChild(colorProcessingElement);

    Text colorProcessingTextNode = document.createTextNode(parameters.getColorProcessing());
    colorProcessingElement.appendChild(colorProcessingTextNode);

    // sca:Resolution
    Element resolutionElement = document.createElement("sca:Resolution");
    mediaFrontElement.appendChild(resolutionElement);

    // sca:Width
    Element resolutionWidthElement = document.createElement("sca:Width");
    resolutionElement.appendChild(resolutionWidthElement);

    // The same resolution value is written for both the Width and the Height axis, so the scan
    // uses one resolution in each direction.
    Text resolutionWidthTextNode = document.createTextNode(parameters.getResolution());
    resolutionWidthElement.appendChild(resolutionWidthTextNode);

    // sca:Height
    Element resolutionHeightElement = document.createElement("sca:Height");
    resolutionElement.appendChild(resolutionHeightElement);

    Text resolutionHeightTextNode = document.createTextNode(parameters.getResolution());
    resolutionHeightElement.appendChild(resolutionHeightTextNode);
  }

  /**
   * Returns null only if buildMessage never ran, which cannot happen after the constructor.
   */
  public String getFromAddress() {
    return fromAddress;
  }
  
  /**
   * Serialized CreateScanJob message, or null if serialization failed.
   */
  public String getXml() {
    return xml;
  }
}
