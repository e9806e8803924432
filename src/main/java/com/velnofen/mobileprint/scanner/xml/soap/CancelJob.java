/*
 * Builds the SOAP CancelJob request as a string. The constructor fills the header and body of the
 * DOM document inherited from SOAPMessage, then serializes it once, and getMessage returns that
 * stored text. The To address and job id come from the caller, the Action is fixed to the
 * CancelJob URI, and the MessageID gets a new random UUID on each construction.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import xml.DomSerializer;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 『SOAP CancelJob』メッセージを生成するクラス
 * <P>
 * SOAPメッセージの1つである、『SOAP CancelJob』メッセージを生成する<br>
 * 通信する機器に対し、キャンセルするジョブを指定し、動作をキャンセルする時に使用<br>
 * フォーマットは以下のようになる<br>
 * <pre>
 * ---------------------------------------------------------------
 *        SOAP Header
 * ---------------------------------------------------------------
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;soapenv:Envelope xmlns:soapenv="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:sca="http://schemas.microsoft.com/windows/2006/08/wdp/scan"&gt;
 *   &lt;soapenv:Header&gt;
 *     &lt;wsa:To&gt;http://scanjobdestination/&lt;/wsa:To&gt;
 *     &lt;wsa:Action&gt;http://schemas.microsoft.com/windows/2006/08/wdp/scan/CancelJob&lt;/wsa:Action&gt;
 *     &lt;wsa:MessageID&gt;urn:uuid:3043ddce-5d89-1f44-8000-227df8236c75&lt;/wsa:MessageID&gt;
 * ---------------------------------------------------------------
 *          SOAP Body
 * ---------------------------------------------------------------
 *   &lt;/soapenv:Header&gt;
 *   &lt;soapenv:Body&gt;
 *     &lt;sca:CancelJobRequest&gt;
 *       &lt;sca:JobId&gt;cfb8a5ca-2ed8-17c1-8000-b80d2386bb49&lt;/sca:JobId&gt;
 *     &lt;/sca:CancelJobRequest&gt;
 *   &lt;/soapenv:Body&gt;
 * &lt;/soapenv:Envelope&gt;
 * </pre>
 */
public class CancelJob extends SOAPMessage {

    /** メッセージ */
    private String message = null;

    /**
     * コンストラクタ
     *
     * @param destinationUrl 送信宛先
     * @param jobId          JobId
     */
    public CancelJob(String destinationUrl, String jobId) {

        // メッセージ生成
        cancelJobBuilder(destinationUrl, jobId);
        // String(UTF-8)に変換する
        try {
            // Serialization runs once, after the builder has finished, so the stored string
            // reflects the complete tree; later changes to document would not show in message.
            message = DomSerializer.serialize(document);
        } catch (TransformerException e) {
            // On a TransformerException the trace is printed and message stays null, so getMessage
            // then returns null instead of the constructor throwing.
            e.printStackTrace();
        }

    }

    /**
     * 『SOAP CancelJob』メッセージを作成する<br>
     *
     * @param destinationUrl 送信宛先
     * @param jobId          JobId
     */
    private void cancelJobBuilder(String destinationUrl, String jobId) {

        // envelopeにネームスペースをセットする
        envelope.setAttribute("xmlns:sca", "http://schemas.microsoft.com/windows/2006/08/wdp/scan");

        // Ws-AddressingのTo要素のテキストをセットする
        Text wsaToNodeValue = document.createTextNode(destinationUrl);
        // The caller's URL goes in unchanged as the To text.
        wsaTo.appendChild(wsaToNodeValue);

        // Ws-AddressingのAction要素のテキストをセットする
        String addressAction = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/CancelJob";
        Text wsaActionNodeValue = document.createTextNode(addressAction);
        wsaAction.appendChild(wsaActionNodeValue);

        // Ws-AddressingのMessageID要素のテキストをセットする
        String messageID = "urn:uuid:" + UUID.randomUUID();
        // UUID.randomUUID gives a new value per call, so two CancelJob objects for the same job
        // still carry different MessageIDs: urn:uuid: followed by the 36-character hyphenated UUID
        // form.
        Text wsaMessageIDNodeValue = document.createTextNode(messageID);
        wsaMessageID.appendChild(wsaMessageIDNodeValue);

        // CancelJobの最上位要素を生成する
        Element cancelJobRequest = document.createElement("sca:CancelJobRequest");
        // The request element is appended to body, which makes it the last child of whatever body
        // already holds.
        body.appendChild(cancelJobRequest);

        // JobId要素を生成する
        Element scanPortNode = document.createElement("sca:JobId");
        cancelJobRequest.appendChild(scanPortNode);

        // JobId要素のテキストをセットする
        Text scanPortNodeValue = document.createTextNode(jobId);
        // JobId is the only child of CancelJobRequest, and the jobId string becomes its text
        // exactly as given.
        scanPortNode.appendChild(scanPortNodeValue);
    }

    /**
     * 生成した『SOAP CancelJob』メッセージを取得するメソッド
     *
     * @return String型で作成したメッセージを返す
     */
    public String getMessage() {
        return message;
    }
}
