/*
 * Builds the SOAP CreateScanJob request that starts a scan job, as a string. The constructor runs
 * the builder over the DOM document inherited from SOAPMessage and serializes it once; getMessage
 * returns that text. getFromAddressUUID returns the urn:uuid value written into wsa:From, which a
 * later RetrieveImageRequest can take as its fromAddressUUID. Header values are the caller's URL,
 * a fixed Action, and two fresh random UUIDs for MessageID and From. Body values come from a
 * CreateScanJobData, except the JobDescription texts, which are fixed to MobileScan.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import xml.DomSerializer;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 『SOAP CreateScanJob』メッセージを生成するクラス
 * <P>
 * SOAPメッセージの1つである、『SOAP CreateScanJob』メッセージを生成する<br>
 * スキャンジョブの開始要求メッセージであり、当WSDスキャンの中で中心的な要素である<br>
 * ユーザーが行う設定をCreateScanJobRequestで送信することで、スキャンジョブを開始する<br>
 * フォーマットは以下のようになる<br>
 * <pre>
 * ---------------------------------------------------------------
 *        SOAP Header
 * ---------------------------------------------------------------
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;soapenv:Envelope xmlns:soapenv="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:sca="http://schemas.microsoft.com/windows/2006/08/wdp/scan"&gt;
 *   &lt;soapenv:Header&gt;
 *     &lt;wsa:To&gt;http://scanjobdestination/&lt;/wsa:To&gt;
 *     &lt;wsa:Action&gt;http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob&lt;/wsa:Action&gt;
 *     &lt;wsa:MessageID&gt;urn:uuid:0b6bcadb-695f-354d-6d59-6f1ee406a1a7&lt;/wsa:MessageID&gt;
 *     &lt;wsa:ReplyTo&gt;
 *       &lt;wsa:Address&gt;http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous&lt;/wsa:Address&gt;
 *     &lt;/wsa:ReplyTo&gt;
 *     &lt;wsa:From&gt;
 *       &lt;wsa:Address&gt;urn:uuid:dcfeb330-1901-1853-52a9-8cac69e055ea&lt;/wsa:Address&gt;
 *     &lt;/wsa:From&gt;
 * ---------------------------------------------------------------
 *          SOAP Body
 * ---------------------------------------------------------------
 *   &lt;/soapenv:Header&gt;
 *   &lt;soapenv:Body&gt;
 *     &lt;sca:CreateScanJobRequest&gt;
 *       &lt;sca:ScanIdentifier&gt;Printer01&lt;/sca:ScanIdentifier&gt;
 *       &lt;sca:DestinationToken&gt;00000001&lt;/sca:DestinationToken&gt;
 *       &lt;sca:ScanTicket&gt;
 *         &lt;sca:JobDescription&gt;
 *           &lt;sca:JobName&gt;MobileScan&lt;/sca:JobName&gt;
 *           &lt;sca:JobOriginatingUserName&gt;MobileScan&lt;/sca:JobOriginatingUserName&gt;
 *           &lt;sca:JobInformation&gt;MobileScan&lt;/sca:JobInformation&gt;
 *         &lt;/sca:JobDescription&gt;
 *         &lt;sca:DocumentParameters&gt;
 *           &lt;sca:Format&gt;http://schemas.microsoft.com/2006/08/wdp/scan/jfif&lt;/sca:Format&gt;
 *           &lt;sca:ImagesToTransfer&gt;1&lt;/sca:ImagesToTransfer&gt;
 *           &lt;sca:InputSource&gt;Platen&lt;/sca:InputSource&gt;
 *           &lt;sca:InputSize&gt;
 *             &lt;sca:InputMediaSize&gt;
 *               &lt;sca:Width&gt;21000&lt;/sca:Width&gt;
 *               &lt;sca:Height&gt;29700&lt;/sca:Height&gt;
 *             &lt;/sca:InputMediaSize&gt;
 *           &lt;/sca:InputSize&gt;
 *           &lt;sca:Exposure&gt;
 *             &lt;sca:ExposureSettings&gt;
 *               &lt;sca:Contrast&gt;0&lt;/sca:Contrast&gt;
 *               &lt;sca:Brightness&gt;0&lt;/sca:Brightness&gt;
 *             &lt;/sca:ExposureSettings&gt;
 *           &lt;/sca:Exposure&gt;
 *           &lt;sca:MediaSides&gt;
 *             &lt;sca:MediaFront&gt;
 *               &lt;sca:ScanRegion&gt;
 *                 &lt;sca:ScanRegionXOffset&gt;0&lt;/sca:ScanRegionXOffset&gt;
 *                 &lt;sca:ScanRegionYOffset&gt;0&lt;/sca:ScanRegionYOffset&gt;
 *                 &lt;sca:ScanRegionWidth&gt;21000&lt;/sca:ScanRegionWidth&gt;
 *                 &lt;sca:ScanRegionHeight&gt;29700&lt;/sca:ScanRegionHeight&gt;
 *               &lt;/sca:ScanRegion&gt;
 *               &lt;sca:ColorProcessing&gt;CMYK_8bit&lt;/sca:ColorProcessing&gt;
 *               &lt;sca:Resolution&gt;
 *                 &lt;sca:Width&gt;300&lt;/sca:Width&gt;
 *                 &lt;sca:Height&gt;300&lt;/sca:Height&gt;
 *               &lt;/sca:Resolution&gt;
 *             &lt;/sca:MediaFront&gt;
 *           &lt;/sca:MediaSides&gt;
 *         &lt;/sca:DocumentParameters&gt;
 *       &lt;/sca:ScanTicket&gt;
 *     &lt;/sca:CreateScanJobRequest&gt;
 *   &lt;/soapenv:Body&gt;
 * &lt;/soapenv:Envelope&gt;
 * </pre>
 *
 */
public class CreateScanJob extends SOAPMessage {

    /** メッセージ */
    private String message = null;

    /** wsa:ReplyTo要素 */
    private Element wsaReplyTo;
    /** wsa:Addressの要素 */
    private Element wsaAddress;
    /** wsa:From要素 */
    private Element wsaFrom;
    /** 送信元要素：wsaFrom直下のwsa:Address要素 */
    private Element wsaFromAddress;

    /** FromAddressのUUID */
    private String fromAddressUUID;

    /**
     * コンストラクタ
     *
     * @param destinationUrl 送信宛先のURL
     * @param data           WSDスキャン実行に必要な情報をまとめたクラス
     */
    public CreateScanJob(String destinationUrl, CreateScanJobData data) {

        // メッセージ生成
        createScanJobBuilder(destinationUrl, data);
        // String(UTF-8)に変換する
        try {
            // Serialization happens only after the whole tree is built, so the string contains
            // every element the builder appended.
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            // On failure the trace is printed, message stays null and getMessage returns null; no
            // exception reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * 生成した『SOAP CreateScanJob』メッセージを取得するメソッド
     *
     * @return String型で作成したメッセージを返す
     */
    public String getMessage() {
        return message;
    }

    /**
     * 『SOAP CreateScanJob』メッセージを生成<br>
     *
     * @param destinationUrl 送信宛先のURL
     * @param data           WSDスキャン実行に必要な情報をまとめたクラス
     */
    private void createScanJobBuilder(String destinationUrl, CreateScanJobData data) {
        // envelopeにネームスペースをセットする
        envelope.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

        // Ws-AddressingのTo要素のテキストをセットする
        Text wsaToNodeValue = document.createTextNode(destinationUrl);
        // destinationUrl is used as the To text without change.
        wsaTo.appendChild(wsaToNodeValue);

        // Ws-AddressingのAction要素のテキストをセットする
        String addressAction = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob";
        Text wsaActionNodeValue = document.createTextNode(addressAction);
        wsaAction.appendChild(wsaActionNodeValue);

        // Ws-AddressingのMessageID要素のテキストをセットする
        String messageID = "urn:uuid:" + UUID.randomUUID();
        Text wsaMessageIDNodeValue = document.createTextNode(messageID);
        // MessageID is a new random UUID for each construction and is independent of the From UUID
        // generated further down.
        wsaMessageID.appendChild(wsaMessageIDNodeValue);

        // wsa:ReplyTo要素を生成する
        wsaReplyTo = document.createElement("wsa:ReplyTo");
        // ReplyTo is appended at the end of header, after the children it already has and before
        // From, which fixes their order in the output.
        header.appendChild(wsaReplyTo);

        // wsa:Addressの要素を生成する
        wsaAddress = document.createElement("wsa:Address");
        // wsa:Addressのテキストをセットする
        String randomUUID = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
        // The ReplyTo Address is always the fixed WS-Addressing anonymous role URI, not a
        // generated value.
        Text wsaAddressNodeValue = document.createTextNode(randomUUID);
        wsaAddress.appendChild(wsaAddressNodeValue);
        // Address becomes the only child of ReplyTo.
        wsaReplyTo.appendChild(wsaAddress);

        // wsa:From要素を生成する
        wsaFrom = document.createElement("wsa:From");
        header.appendChild(wsaFrom);

        // wsa:Addressを生成する
        wsaFromAddress = document.createElement("wsa:Address");
        // wsa:Addressのテキストをセットする
        fromAddressUUID = "urn:uuid:" + UUID.randomUUID();
        // fromAddressUUID keeps the full urn:uuid: prefix. That exact string is what
        // getFromAddressUUID returns, so passing it to RetrieveImageRequest, which inserts its
        // argument without adding a prefix, reproduces the same From address.
        Text wsaFromAddressNodeValue = document.createTextNode(fromAddressUUID);
        wsaFromAddress.appendChild(wsaFromAddressNodeValue);
        wsaFrom.appendChild(wsaFromAddress);


        // CreateScanJobの最上位要素を生成する
        Element createScanJobRequest = document.createElement("sca:CreateScanJobRequest");
        // All request content hangs under this single element in body.
        body.appendChild(createScanJobRequest);

        // 宛先IDがある場合のみ送信する
        if (!"".equals(data.getScanIdentifier())) {
            // scanIdentifierをセットする
            Element scanIdentifier = document.createElement("sca:ScanIdentifier");
            // Only an exact empty string skips ScanIdentifier and DestinationToken; a null
            // identifier still enters this block because "".equals(null) is false. When the block
            // runs, ScanIdentifier precedes DestinationToken and both precede ScanTicket.
            createScanJobRequest.appendChild(scanIdentifier);
            Text scanIdentifierNodeValue = document.createTextNode(data.getScanIdentifier());
            scanIdentifier.appendChild(scanIdentifierNodeValue);

            // destinationTokenをセットする
            Element destinationToken = document.createElement("sca:DestinationToken");
            createScanJobRequest.appendChild(destinationToken);
            // DestinationToken is written whenever ScanIdentifier is, with no separate check of
            // its own value.
            Text destinationTokenNodeValue = document.createTextNode(data.getDestinationToken());
            destinationToken.appendChild(destinationTokenNodeValue);
        }

        // ScanTicket要素を生成する
        Element scanTicket = document.createElement("sca:ScanTicket");
        // ScanTicket is appended after the optional pair, so it is the first child of the request
        // when the identifier is empty.
        createScanJobRequest.appendChild(scanTicket);

        /*
         * JobDescription
         */
        // JobDescription要素を生成する
        Element jobDescription = document.createElement("sca:JobDescription");
        scanTicket.appendChild(jobDescription);

        // JobName要素を生成する
        Element jobName = document.createElement("sca:JobName");
        jobDescription.appendChild(jobName);
        // JobName, JobOriginatingUserName and JobInformation all carry the fixed text MobileScan;
        // CreateScanJobData has no field for them.
        Text jobNameNodeValue = document.createTextNode("MobileScan");
        jobName.appendChild(jobNameNodeValue);

        // JobOriginatingUserName要素を生成する
        Element jobOriginatingUserName = document.createElement("sca:JobOriginatingUserName");
        jobDescription.appendChild(jobOriginatingUserName);
        Text jobOriginatingUserNameNodeValue = document.createTextNode("MobileScan");
        jobOriginatingUserName.appendChild(jobOriginatingUserNameNodeValue);

        // JobInformation要素を生成する
        Element jobInformation = document.createElement("sca:JobInformation");
        jobDescription.appendChild(jobInformation);
        Text jobInformationNodeValue = document.createTextNode("MobileScan");
        jobInformation.appendChild(jobInformationNodeValue);


        /*
         * DocumentParameters
         */
        // DocumentParameters要素を生成する
        Element documentParameters = document.createElement("sca:DocumentParameters");
        scanTicket.appendChild(documentParameters);

        // Format要素を生成する
        Element format = document.createElement("sca:Format");
        documentParameters.appendChild(format);
        // The format text is copied from the data object unchanged.
        Text formatNodeValue = document.createTextNode(data.getScaFormat());
        format.appendChild(formatNodeValue);

        // ImagesToTransfer要素を生成する
        Element imagesToTransfer = document.createElement("sca:ImagesToTransfer");
        documentParameters.appendChild(imagesToTransfer);
        // プラテンガラス(Platen)なら1、それ以外なら0
        Text imagesToTransferNodeValue = data.getInputSource().equals("Platen") ?
                document.createTextNode("1") :
                document.createTextNode("0");
        // The count depends only on the input source: exactly "Platen" (case-sensitive) gives 1
        // and any other value gives 0. A null input source makes equals throw NullPointerException
        // out of the constructor before anything is serialized.
        imagesToTransfer.appendChild(imagesToTransferNodeValue);

        // InputSource要素を生成する
        Element inputSource = document.createElement("sca:InputSource");
        documentParameters.appendChild(inputSource);
        // InputSourceをセットする
        Text inputSourceNodeValue = document.createTextNode(data.getInputSource());
        // The same input source string that chose the count is then written as the InputSource
        // text.
        inputSource.appendChild(inputSourceNodeValue);

        // InputSize要素を生成する
        Element inputSize = document.createElement("sca:InputSize");
        documentParameters.appendChild(inputSize);

        // InputMediaSize要素を生成する
        Element inputMediaSize = document.createElement("sca:InputMediaSize");
        inputSize.appendChild(inputMediaSize);

        // Width要素を生成する
        Element inputMediaWidth = document.createElement("sca:Width");
        inputMediaSize.appendChild(inputMediaWidth);
        // InputMediaSize reuses the scan region width and height, so the media size always equals
        // the scan region size. With 21000 by 29700 in the data object's 1/1000 mm units, both
        // InputMediaSize and ScanRegion show 21000 and 29700.
        inputMediaWidth.appendChild(document.createTextNode(data.getScanRegionWidth()));

        // Height要素を生成する
        Element inputMediaHeight = document.createElement("sca:Height");
        inputMediaSize.appendChild(inputMediaHeight);
        inputMediaHeight.appendChild(document.createTextNode(data.getScanRegionHeight()));

        // Exposure要素を生成する
        Element exposure = document.createElement("sca:Exposure");
        documentParameters.appendChild(exposure);

        // ExposureSetting要素を生成する
        Element exposureSettings = document.createElement("sca:ExposureSettings");
        exposure.appendChild(exposureSettings);
        // Contrast要素を生成する
        Element contrast = document.createElement("sca:Contrast");
        exposureSettings.appendChild(contrast);
        // Contrast and Brightness are copied as strings with no range check, for example "0" and
        // "0".
        contrast.appendChild(document.createTextNode(data.getContrast()));
        // Brightness要素を生成する
        Element brightness = document.createElement("sca:Brightness");
        exposureSettings.appendChild(brightness);
        brightness.appendChild(document.createTextNode(data.getBrightness()));

        // MediaSides要素を生成する
        Element mediaSides = document.createElement("sca:MediaSides");
        documentParameters.appendChild(mediaSides);

        // MediaFront要素を生成する
        Element mediaFront = document.createElement("sca:MediaFront");
        // Only MediaFront is produced under MediaSides, so the ticket describes a single side.
        mediaSides.appendChild(mediaFront);

        // ScanRegion要素を生成する
        Element scanRegion = document.createElement("sca:ScanRegion");
        mediaFront.appendChild(scanRegion);
        // ScanRegionXOffset要素を生成する
        Element scanRegionXOffset = document.createElement("sca:ScanRegionXOffset");
        scanRegion.appendChild(scanRegionXOffset);
        // Offsets and size pass through as strings, and nothing here checks that offset plus width
        // fits the media; for example, XOffset 0 with Width 21000 is written as is.
        scanRegionXOffset.appendChild(document.createTextNode(data.getScanRegionXOffset()));
        // ScanRegionYOffset要素を生成する
        Element scanRegionYOffset = document.createElement("sca:ScanRegionYOffset");
        scanRegion.appendChild(scanRegionYOffset);
        scanRegionYOffset.appendChild(document.createTextNode(data.getScanRegionYOffset()));
        // ScanRegionWidth要素を生成する
        Element scanRegionWidth = document.createElement("sca:ScanRegionWidth");
        scanRegion.appendChild(scanRegionWidth);
        scanRegionWidth.appendChild(document.createTextNode(data.getScanRegionWidth()));
        // ScanRegionHeight要素を生成する
        Element scanRegionHeight = document.createElement("sca:ScanRegionHeight");
        scanRegion.appendChild(scanRegionHeight);
        scanRegionHeight.appendChild(document.createTextNode(data.getScanRegionHeight()));

        // ColorProcessing要素を生成する
        Element colorProcessing = document.createElement("sca:ColorProcessing");
        mediaFront.appendChild(colorProcessing);
        // ColorProcessing sits between ScanRegion and Resolution inside MediaFront, following
        // append order.
        colorProcessing.appendChild(document.createTextNode(data.getColor()));

        // Resolution要素を生成する
        Element resolution = document.createElement("sca:Resolution");
        mediaFront.appendChild(resolution);
        // Width要素を生成する
        Element resolutionWidth = document.createElement("sca:Width");
        resolution.appendChild(resolutionWidth);
        resolutionWidth.appendChild(document.createTextNode(data.getResolution()));
        // Height要素を生成する
        Element resolutionHeight = document.createElement("sca:Height");
        resolution.appendChild(resolutionHeight);
        // The one resolution value fills both Width and Height, so "300" yields 300 by 300, and
        // differing X and Y resolutions cannot be expressed.
        resolutionHeight.appendChild(document.createTextNode(data.getResolution()));
    }

    /**
     * FromAddressのUUIDを取得する
     *
     * @return FromAddressのUUID
     */
    public String getFromAddressUUID() {
        // The value is set during construction, before serialization, so it is available even when
        // getMessage returns null.
        return fromAddressUUID;
    }
}
