/*
 * Builds the SOAP RetrieveImage request that asks the device for scanned image data, as a string.
 * The constructor fills the DOM document inherited from SOAPMessage and serializes it once;
 * getMessage returns the result. Unlike CreateScanJob, it generates no From UUID itself: the
 * caller supplies fromAddressUUID, such as the value from CreateScanJob.getFromAddressUUID,
 * together with the job id and job token. The MessageID is a fresh random UUID per instance.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import xml.DomSerializer;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 『SOAP RetrieveImage』メッセージを生成するクラス<br>
 * <p>
 * SOAPメッセージの1つである、『SOAP RetrieveImage』メッセージを生成する<br>
 * スキャンしたイメージデータを取得する時に使用<br>
 * フォーマットは以下のようになる<br>
 * <pre>
 * ---------------------------------------------------------------
 *        SOAP Header
 * ---------------------------------------------------------------
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;soapenv:Envelope xmlns:soapenv="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:sca="http://schemas.microsoft.com/windows/2006/08/wdp/scan"&gt;
 *   &lt;soapenv:Header&gt;
 *     &lt;wsa:To&gt;http://scanjobdestination/&lt;/wsa:To&gt;
 *     &lt;wsa:Action&gt;http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage&lt;/wsa:Action&gt;
 *     &lt;wsa:MessageID&gt;urn:uuid:6f610f2a-713c-1d34-4000-c34446310272&lt;/wsa:MessageID&gt;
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
 *     &lt;sca:RetrieveImageRequest&gt;
 *       &lt;sca:JobId&gt;cfb8a5ca-2ed8-17c1-8000-b80d2386bb49&lt;/sca:JobId&gt;
 *       &lt;sca:JobToken&gt;cfb8a5ca-2ed8-17c1-8000-b80d2386bb49s1&lt;/sca:JobToken&gt;
 *       &lt;sca:DocumentDescription&gt;
 *         &lt;sca:DocumentName&gt;WSD Scan Image File&lt;/sca:DocumentName&gt;
 *       &lt;/sca:DocumentDescription&gt;
 *     &lt;/sca:RetrieveImageRequest&gt;
 *   &lt;/soapenv:Body&gt;
 * &lt;/soapenv:Envelope&gt;
 * </pre>
 */
public class RetrieveImageRequest extends SOAPMessage {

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

    /**
     * コンストラクタ
     *
     * @param destinationUrl 送信宛先
     * @param fromAddressUUID From Addressで使用するUUID
     * @param jobId          JobID
     * @param jobToken       JobToken
     */
    public RetrieveImageRequest(String destinationUrl,
                                String fromAddressUUID,
                                String jobId,
                                String jobToken
    ) {

        // メッセージ生成
        retrieveImageBuilder(destinationUrl, fromAddressUUID, jobId, jobToken);
        // String(UTF-8)に変換する
        try {
            // Serialization happens once, after the builder; a later change to document would not
            // alter message.
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            // If serialization fails, the trace is printed and message stays null, so getMessage
            // returns null.
            e.printStackTrace();
        }
    }

    /**
     * 『SOAP RetrieveImage』メッセージを生成する
     *
     * @param destinationUrl 送信宛先
     * @param fromAddressUUID From Addressで使用するUUID
     * @param jobId          JobId
     * @param jobToken       JobToken
     */
    private void retrieveImageBuilder(String destinationUrl,
                                      String fromAddressUUID,
                                      String jobId,
                                      String jobToken
    ) {

        // envelopeにネームスペースをセットする
        envelope.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

        // Ws-AddressingのTo要素のテキストをセットする
        Text wsaToNodeValue = document.createTextNode(destinationUrl);
        // destinationUrl becomes the To text without change.
        wsaTo.appendChild(wsaToNodeValue);

        // Ws-AddressingのAction要素のテキストをセットする
        String addressAction = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage";
        Text wsaActionNodeValue = document.createTextNode(addressAction);
        // The Action is always the fixed RetrieveImage URI, whatever the arguments.
        wsaAction.appendChild(wsaActionNodeValue);

        // Ws-AddressingのMessageID要素のテキストをセットする
        String messageID = "urn:uuid:" + UUID.randomUUID();
        Text wsaMessageIDNodeValue = document.createTextNode(messageID);
        // MessageID is regenerated per construction, so repeated retrieve requests each send a
        // different MessageID while the From address can stay the same.
        wsaMessageID.appendChild(wsaMessageIDNodeValue);

        // wsa:ReplyTo要素を生成する
        wsaReplyTo = document.createElement("wsa:ReplyTo");
        header.appendChild(wsaReplyTo);

        // wsa:Addressの要素を生成する
        wsaAddress = document.createElement("wsa:Address");
        // wsa:Addressのテキストをセットする
        String randomUUID = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
        Text wsaAddressNodeValue = document.createTextNode(randomUUID);
        wsaAddress.appendChild(wsaAddressNodeValue);
        // ReplyTo always carries the WS-Addressing anonymous role URI.
        wsaReplyTo.appendChild(wsaAddress);

        // wsa:From要素を生成する
        wsaFrom = document.createElement("wsa:From");
        // From follows ReplyTo because both are appended to the end of header in this order.
        header.appendChild(wsaFrom);

        // wsa:Addressを生成する
        wsaFromAddress = document.createElement("wsa:Address");
        // wsa:Addressのテキストをセットする
        Text wsaFromAddressNodeValue = document.createTextNode(fromAddressUUID);
        // fromAddressUUID is inserted exactly as passed, with no urn:uuid: prefix added;
        // CreateScanJob.getFromAddressUUID already includes the prefix, so its value fits
        // directly.
        wsaFromAddress.appendChild(wsaFromAddressNodeValue);
        wsaFrom.appendChild(wsaFromAddress);


        // RetrieveImageRequest要素を生成する
        Element retrieveImageRequest = document.createElement("sca:RetrieveImageRequest");
        body.appendChild(retrieveImageRequest);

        // JobId要素を生成する
        Element jobIdNode = document.createElement("sca:JobId");
        // JobId, JobToken and DocumentDescription are appended in that order, which sets their
        // order under RetrieveImageRequest.
        retrieveImageRequest.appendChild(jobIdNode);
        // JobId要素のテキストをセットする
        Text jobIdNodeValue = document.createTextNode(jobId);
        jobIdNode.appendChild(jobIdNodeValue);

        // JobToken要素を生成する
        Element jobTokenNode = document.createElement("sca:JobToken");
        retrieveImageRequest.appendChild(jobTokenNode);
        // JobToken要素のテキストをセットする
        Text jobTokenNodeValue = document.createTextNode(jobToken);
        // jobToken is written as given; it is a separate argument from jobId and is not derived
        // from it here.
        jobTokenNode.appendChild(jobTokenNodeValue);

        // DocumentDescription要素を生成する
        Element documentDescriptionNode = document.createElement("sca:DocumentDescription");
        retrieveImageRequest.appendChild(documentDescriptionNode);
        // DocumentName要素を生成する
        Element documentNameNode = document.createElement("sca:DocumentName");
        documentDescriptionNode.appendChild(documentNameNode);
        // DocumentName要素のテキストをセットする
        Text documentNameNodeValue = document.createTextNode("WSD Scan Image File");
        // DocumentName is always the fixed text WSD Scan Image File, independent of the job.
        documentNameNode.appendChild(documentNameNodeValue);
    }

    /**
     * 生成した『SOAP RetrieveImage』メッセージを取得するメソッド
     *
     * @return String型で作成したメッセージを返す
     */
    public String getMessage() {
        // Returns the string stored once by the constructor, or null if serialization failed.
        return message;
    }
}
