/*
 * Builds a WS-Addressing SOAP RetrieveImage request for a scan job and turns it into a string
 * once, inside the constructor. The builder fills the To, Action and MessageID elements inherited
 * from SOAPMessage, appends ReplyTo and From to the inherited header, and adds a
 * RetrieveImageRequest to the body. That request carries the job id, the job token and a fixed
 * document name. getMessage only hands back the string captured at construction.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import xml.DomSerializer;
import com.velnofen.mobileprint.wsdseach.xml.soap.SOAPMessage;

import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * RetrieveImage生成クラス
 * 
 */
public class RetrieveImage extends SOAPMessage{

	private Text wsaActionText;
	private Text wsaMessageIDText;
	private Text wsaToText;
	protected Element wsaReplyTo;
	protected Element wsaAddress;
	private Text wsaAddressText;
	protected Element wsaFrom;
	protected Element wsaFromAddress;
	private Text wsaFromAddressText;
	private Element scaRetrieveImageRequest;
	private Element scaJobId;
	private Text scaJobIdText;
	private Element scaJobToken;
	private Text scaJobTokenText;
	private Element scaDocumentDescription;
	private Element scaDocumentName;
	private Text scaDocumentNameText;
	
	/**
	 * Serialized XML, set once by the constructor; it stays null if serialization failed.
	 */
	private String message = null;

	/**
	 * コンストラクタ
	 * 
	 * @param address
	 *            ws:Toに設定するアドレス
	 * @param fromAddressUUID
	 *            wsa:From(wsa:Address)に設定するアドレス(UUID)
	 * @param jobID
	 *            ScanJobからRetrieveImageの準備ができた際通知されるJobIDを設定
	 * @param jobToken
	 *            ScanJobからRetrieveImageの準備ができた際通知されるJobTokenを設定
	 */
	public RetrieveImage(String address, String fromAddressUUID , String jobID, String jobToken) {
		
		// The DOM must be complete before the serialize call below, because the string is captured
		// only once; later changes to the document never reach message.
		retrieveImageBuilder(address, fromAddressUUID , jobID, jobToken) ;
		try {
			message = DomSerializer.serialize(document);
		} catch (TransformerException e) {
			// A TransformerException is only printed, so the object is still built and getMessage
			// returns null.
			e.printStackTrace();
		}
	};

	/**
	 * RetrieveImage生成メソッド
	 * 
	 * @param address
	 *            ws:Toに設定するアドレス
	 * @param fromAddressUUID
	 *            wsa:From(wsa:Address)に設定するアドレス
	 * @param jobID
	 *            ScanJobからRetrieveImageの準備ができた際通知されるJobIDを設定
	 * @param jobToken
	 *            ScanJobからRetrieveImageの準備ができた際通知されるJobTokenを設定
	 */
	private void retrieveImageBuilder(String address, String fromAddressUUID, String jobID, String jobToken) {
		// 名前空間追加
		envelope.setAttribute("xmlns:sca",
		"http://schemas.microsoft.com/windows/2006/08/wdp/scan");

		// wsa:To
		wsaToText = document.createTextNode(address);
		wsaTo.appendChild(wsaToText);

		// wsa:Action
		wsaActionText = document
				.createTextNode("http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage");
		wsaAction.appendChild(wsaActionText);

		// wsa:MessageID
		wsaMessageIDText = document.createTextNode("urn:uuid:"
				+ UUID.randomUUID());
		// Each instance gets a fresh random UUID, so every request carries its own urn:uuid
		// message id.
		wsaMessageID.appendChild(wsaMessageIDText);

		// wsa:ReplyTo(wsa:Address)
		wsaReplyTo = document.createElement("wsa:ReplyTo");
		header.appendChild(wsaReplyTo);

		wsaAddress = document.createElement("wsa:Address");
		// ReplyTo uses the WS-Addressing anonymous address, which asks for the reply on the same
		// connection as the request.
		wsaAddressText = document
				.createTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
		wsaAddress.appendChild(wsaAddressText);
		wsaReplyTo.appendChild(wsaAddress);

		// wsa:From(wsa:Address)
		wsaFrom = document.createElement("wsa:From");
		header.appendChild(wsaFrom);

		wsaFromAddress = document.createElement("wsa:Address");
		// fromAddressUUID is inserted as given; no urn:uuid prefix is added here, unlike the
		// MessageID.
		wsaFromAddressText = document.createTextNode(fromAddressUUID);
		wsaFromAddress.appendChild(wsaFromAddressText);
		wsaFrom.appendChild(wsaFromAddress);

		// sca:RetrieveImageRequest
		scaRetrieveImageRequest = document
				.createElement("sca:RetrieveImageRequest");
		body.appendChild(scaRetrieveImageRequest);

		// sca:JobId
		scaJobId = document.createElement("sca:JobId");
		// Children of RetrieveImageRequest appear in append order: JobId, JobToken, then
		// DocumentDescription.
		scaRetrieveImageRequest.appendChild(scaJobId);
		// jobID and jobToken are copied as given from the scan job's notification into their text
		// nodes.
		scaJobIdText = document.createTextNode(jobID);
		scaJobId.appendChild(scaJobIdText);

		// sca:JobToken
		scaJobToken = document.createElement("sca:JobToken");
		scaRetrieveImageRequest.appendChild(scaJobToken);
		scaJobTokenText = document.createTextNode(jobToken);
		scaJobToken.appendChild(scaJobTokenText);

		// sca:DocumentDescription
		scaDocumentDescription = document
				.createElement("sca:DocumentDescription");
		scaRetrieveImageRequest.appendChild(scaDocumentDescription);
		
		// sca:DocumentDescription\sca:DocumentName
		scaDocumentName = document.createElement("sca:DocumentName");
		scaDocumentDescription.appendChild(scaDocumentName);
		// The document name is a fixed text, the same for every request.
		scaDocumentNameText = document.createTextNode("WSD Scan Image File");
		scaDocumentName.appendChild(scaDocumentNameText);

	}

	/**
	 * Returns the text captured at construction, or null if serialization failed.
	 */
	public String getMessage() {
		return message;
	}

}
