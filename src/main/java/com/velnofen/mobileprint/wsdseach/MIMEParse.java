/*
 * Reads MIME-Version and Content-Type from a map of HTTP headers and extracts the boundary and
 * start parameters of Content-Type, all eagerly in the constructor. The boundary and start parsers
 * read the contentType field, so setContentType must run before them. A parameter absent from
 * Content-Type leaves its value null. The getters only return these cached values.
 */
package com.velnofen.mobileprint.wsdseach;

import java.util.Map;

/**
 * MIME形式のHTTPヘッダ文字列を解析するクラス
 * 
 */
public class MIMEParse {

	/** HTTPヘッダ一覧 */
	private Map httpHeaders = null;

	/** HTTPヘッダのContent-Type */
	private String contentType = null;

	/** Content-Typeの中のboundaryを取得するための定数 */
	private final String boundaryTag = "boundary=";

	/** Content-Typeの中のstartを取得するための定数 */
	private final String startTag = "start=";

	/**
	 * コンストラクタ
	 * 
	 * @param httpHeaders
	 *            HTTPヘッダ一覧
	 */
	public MIMEParse(Map httpHeaders) {
		this.httpHeaders = httpHeaders;
		// Both header lookups call toString with no null check, so MIME-Version and Content-Type
		// must be present in the map.
		setMimeVersion();
		setContentType();
		// Runs after setContentType because it reads contentType; the status booleans returned by
		// both parsers are ignored here.
		setBoundaryName();
		setStartRoot();
	}

	/** HTTPヘッダのMIME-Version */
	private String mimeVersion = null;

	/* MIMEバージョンの取得 */
	private void setMimeVersion() {
		mimeVersion = httpHeaders.get("MIME-Version").toString();
	}

	/* HTTPヘッダのContent-Typeの取得 */
	private void setContentType() {
		contentType = httpHeaders.get("Content-Type").toString();
	}

	/** HTTPヘッダのContent-Typeに含まれるboundary名 */
	private String boundaryName = null;

	/* HTTPヘッダのContent-Typeからboundary名の取得 */
	private boolean setBoundaryName() {
		boolean getNameStatus = false;

		if (contentType != null) {
			// Only the first occurrence of boundary= is used; the value runs to the next ';' or to
			// the end of the string.
			if (contentType.indexOf(boundaryTag) != -1) {
				int startPoint = contentType.indexOf(boundaryTag)
						+ boundaryTag.length();
				int endPoint = contentType.indexOf(';', startPoint);
				if (endPoint == -1) {
					// 最後のパラメータの場合は末尾まで
					endPoint = contentType.length();
				}
				// For multipart/related; boundary="abc"; start="<x>", startPoint lands on the
				// opening quote and endPoint on the following ';'. Stepping both inward by one
				// yields abc, which assumes the closing quote sits right before ';' or the end of
				// the string.
				char moji = contentType.charAt(startPoint);
				if (moji == '"') {
					// 前後のダブルクォーテーションを除く
					startPoint++;
					endPoint--;
				}
				boundaryName = contentType.substring(startPoint, endPoint);
				getNameStatus = true;
			}
		}

		return getNameStatus;
	}

	/** HTTPヘッダのContent-Typeに含まれるStartRoot */
	private String startRoot = null;

	/* HTTPヘッダのContent-TypeからStartRootの取得 */
	private boolean setStartRoot() {
		boolean getStartRootStatus = false;

		if (contentType != null) {
			if (contentType.indexOf(startTag) != -1) {
				int startPoint = contentType.indexOf(startTag)
						+ startTag.length();
				int endPoint = contentType.indexOf(';', startPoint);
				if (endPoint == -1) {
					// 最後のパラメータの場合は末尾まで
					endPoint = contentType.length();
				}
				// Same quote stripping as for boundary: start="<root>" at the end of the header
				// yields <root>.
				char moji = contentType.charAt(startPoint);
				if (moji == '"') {
					// 前後のダブルクォーテーションを除く
					startPoint++;
					endPoint--;
				}
				startRoot = contentType.substring(startPoint, endPoint);
				getStartRootStatus = true;
			}
		}

		return getStartRootStatus;
	}

	/* 各種取得メソッド */
	public String getMimeVersion() {
		return mimeVersion;
	}

	public String getBoundaryName() {
		return boundaryName;
	}

	public String getStartRoot() {
		return startRoot;
	}

}
