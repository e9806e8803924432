/*
 * Reads a device description XML document in one pass and keeps the friendly name, plus one
 * address for a scanner service and one for a printer service. Each Address tag is remembered, and
 * the next Types tag assigns it by the text it contains. An Address must therefore come before its
 * Types for the pairing to work.
 */
package print.wsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceDescriptionParser {

    private XmlPullParser     parser;

    private final InputStreamReader  reader;
    /**
     * These stay empty strings until a matching Types tag is read; address holds the most recent
     * Address and starts as null.
     */
    private String            scannerAddress = "";
    private String            printerAddress = "";
    private String            address;
    private String            friendlyName   = "";

    public DeviceDescriptionParser(InputStream inputStream) {
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        reader = new InputStreamReader(inputStream);
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public String getScannerAddress() {
        return scannerAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Returns false on an XML or I/O error and keeps the fields read so far; the reader is closed
     * in every case.
     */
    public boolean parse() {

        try {
            parser.setInput(reader);

            int eventType = parser.getEventType();
            String tag;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                    if (tag.indexOf(':') != -1)
                        tag = tag.substring(tag.indexOf(':') + 1);

                    switch (tag) {
                        case "FriendlyName":
                            friendlyName = parser.nextText();
                            break;
                        // Scanner is tested first, so a Types value naming both kinds, such as
                        // ScannerServiceType PrinterServiceType, sets only scannerAddress; a Types
                        // tag read before any Address stores null.
                        case "Types":
                            String text = parser.nextText();

                            if (text.contains("Scanner"))
                                scannerAddress = address;
                            else if (text.contains("Printer"))
                                printerAddress = address;

                            break;

                        case "Address":
                            address = parser.nextText();

                            break;
                    }

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return true;
    }
}
