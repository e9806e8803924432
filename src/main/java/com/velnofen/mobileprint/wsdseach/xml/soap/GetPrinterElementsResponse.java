/*
 * Parses a GetPrinterElements response from a stream and keeps the text of its ColorSupported and
 * DuplexerInstalled elements. The constructor only wraps the stream. messageParser does the work
 * in one pass and closes the reader whatever the outcome, so one instance parses one message. The
 * getters return null until a matching element has been read.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetPrinterElementsResponse {
    private final InputStreamReader isr;
    private XmlPullParser xmlPullParser;
    private String wsprColorSupportedValu;
    private String wsprDuplexerInstalledValu;

    /**
     * コンストラクタ
     */
    public GetPrinterElementsResponse(InputStream inputStream) {
        // 読み込み用
        try {
            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // No encoding is given, so the reader uses the platform default charset.
        isr = new InputStreamReader(inputStream);
    }

    /**
     * メッセージ解析
     */
    public boolean messageParser() {
        boolean result;

        try {
            xmlPullParser.setInput(isr);
            int eventType = xmlPullParser.getEventType();
            String localName;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        localName = xmlPullParser.getName();
                        // With the factory's default settings the parser is not namespace-aware,
                        // so getName returns the prefixed name. Stripping up to the first colon
                        // makes "pri:ColorSupported" match "ColorSupported" whatever prefix the
                        // device uses.
                        if (localName.indexOf(':') != -1) {
                            localName = localName.substring(localName.indexOf(':') + 1);
                        }
                        switch (localName) {
                            case "ColorSupported":
                                // nextText returns the element's text and leaves the parser on its
                                // end tag. If the element holds child elements, nextText throws
                                // and the method returns false. If the element appears more than
                                // once, the last value wins.
                                wsprColorSupportedValu = xmlPullParser.nextText();
                                break;
                            case "DuplexerInstalled":
                                wsprDuplexerInstalledValu = xmlPullParser.nextText();
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            result = true;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * カラー対応の有無を返す。
     */
    public String getWsprColorSupported() {
        return wsprColorSupportedValu;
    }

    /**
     * 両面の有無を返す。
     */
    public String getWsprDuplexerInstalled() {
        return wsprDuplexerInstalledValu;
    }
}
