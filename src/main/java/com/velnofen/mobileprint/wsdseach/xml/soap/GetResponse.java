/*
 * Parses a device response from a stream, keeping its friendly name and the service addresses it
 * lists for a printer and for a scanner. messageParser reads the stream once and closes the
 * reader. The three results start as empty strings, so the getters report an empty string when
 * nothing matched. Each address is paired with the Types element that follows it.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetResponse {
    private final InputStreamReader isr;
    private XmlPullParser xmlPullParser;
    private String wsdpFriendlyNameValu;
    private String wsaAddressPrinterValu;
    private String wsaAddressScannerValu;
    /**
     * Holds the most recent Address text until a following Types element decides which service it
     * belongs to.
     */
    private String wsaAddressTempValu;

    /**
     * コンストラクタ
     */
    public GetResponse(InputStream inputStream) {
        wsdpFriendlyNameValu = "";
        wsaAddressPrinterValu = "";
        wsaAddressScannerValu = "";
        // 読み込み用
        try {
            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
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
            String typesValu;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        localName = xmlPullParser.getName();
                        if (localName.indexOf(':') != -1) {
                            localName = localName.substring(localName.indexOf(':') + 1);
                        }
                        switch (localName) {
                            case "FriendlyName":
                                // Each FriendlyName overwrites the previous one, so the last one
                                // in the document is returned.
                                wsdpFriendlyNameValu = xmlPullParser.nextText();
                                break;
                            case "Address":
                                // Every Address, from any part of the message, replaces the
                                // pending value. Only the one read most recently before a Types
                                // element gets assigned.
                                wsaAddressTempValu = xmlPullParser.nextText();
                                break;
                            case "Types":
                                typesValu = xmlPullParser.nextText();
                                // Scanner is tested first, so a Types text containing both words,
                                // such as "Printer Scanner", is stored only as the scanner
                                // address. Text with neither word leaves the pending address
                                // unassigned. If Types comes before any Address, null is stored.
                                if (typesValu.contains("Scanner")) {
                                    wsaAddressScannerValu = wsaAddressTempValu;

                                } else if (typesValu.contains("Printer")) {
                                    wsaAddressPrinterValu = wsaAddressTempValu;
                                }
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
     * プリンタ名を返す。
     */
    public String getWsdpFriendlyName() {
        return wsdpFriendlyNameValu;
    }

    /**
     * Printerのアドレスを返す。
     */
    public String getWsaAddressPrinter() {
        return wsaAddressPrinterValu;
    }

    /**
     * Scannerのアドレスを返す。
     */
    public String getWsaAddressScanner() {
        return wsaAddressScannerValu;
    }
}
