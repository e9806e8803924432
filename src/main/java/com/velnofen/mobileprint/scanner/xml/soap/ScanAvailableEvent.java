/*
 * Pulls the ClientContext, ScanIdentifier and InputSource text out of a scan-available event XML
 * stream, matching elements by local name whatever their namespace prefix. The constructor only
 * prepares the parser and reader. messageParser does the parsing and closes the reader, so it runs
 * once per instance. Each getter returns an empty string until its value is found, or if the
 * element never occurs.
 */
package com.velnofen.mobileprint.scanner.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanAvailableEvent {
	private XmlPullParser xmlPullParser;
	private final InputStreamReader reader;
	
	private String wscnClientContextValu = "";
	private String wscnScanIdentifierValu = "";
	private String wscnInputSourceValu = "";
	
	public ScanAvailableEvent(InputStream inputStream) {
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParser = xmlPullParserFactory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		reader = new InputStreamReader(inputStream);
	}
	
	public boolean messageParser() {
		try {
			xmlPullParser.setInput(reader);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlPullParser.getName();
					// Strip the namespace prefix
					if (tagName.indexOf(':') != -1) {
						// e.g. wscn:ScanIdentifier becomes ScanIdentifier; names without a colon
						// are kept as they are.
						tagName = tagName.substring(tagName.indexOf(':') + 1);
					}
					switch (tagName) {
					case "ClientContext":
						// nextText reads the element's text and stops on its end tag; if an
						// element repeats, the last value wins.
						wscnClientContextValu = xmlPullParser.nextText();
						break;
					case "ScanIdentifier":
						wscnScanIdentifierValu = xmlPullParser.nextText();
						break;
					case "InputSource":
						wscnInputSourceValu = xmlPullParser.nextText();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	public String getWscnClientContext() {
		return wscnClientContextValu;
	}
	
	public String getWscnScanIdentifier() {
		return wscnScanIdentifierValu;
	}
	
	public String getWscnInputSource() {
		return wscnInputSourceValu;
	}
}
