/*
 * Reads a printer capability XML document and extracts color support, duplex support and a file
 * type taken from the device id string. parse matches element names by substring, so prefixed
 * names match too. deviceType stays null if no DeviceId element appears.
 */
package print.wsd;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.print2.FileType;

public class PrinterCapabilityParser {

    private FileType     deviceType;
    private boolean      colorSupported;
    private boolean      duplexerInstalled;

    private final InputStream inputStream;

    public PrinterCapabilityParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public FileType getDeviceType() {
        return deviceType;
    }

    public boolean isColorSupported() {
        return colorSupported;
    }

    public boolean isDuplexerInstalled() {
        return duplexerInstalled;
    }

    /**
     * Splits on semicolons and returns at the first CMD: entry whose comma-separated tokens
     * include PDF or PCL, checking PDF first; MFG:X;CMD:PCL,PDF gives PDF. Tokens must match
     * exactly, so PCL6 does not count, and with no match the result is OTHER.
     */
    protected FileType parseDeviceType(String deviceId) {
        String[] entries = deviceId.split(";");
        for (String entry : entries) {
            if (entry.startsWith("CMD:")) {
                String[] commands = entry.substring(4).split(",");
                List<String> commandList = new ArrayList<>(Arrays.asList(commands));
                if (commandList.contains("PDF"))
                    return FileType.PDF;
                if (commandList.contains("PCL"))
                    return FileType.PCL;
            }
        }
        return FileType.OTHER;
    }

    public boolean parse() {
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(inputStreamReader);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    // Only the exact texts 0 and false count as off; any other value, including
                    // FALSE or empty text, sets the flag to true.
                    Set<String> falseValues = new HashSet<>(Arrays.asList("0", "false"));

                    if (name.contains("ColorSupported"))
                        colorSupported = !falseValues.contains(xmlPullParser.nextText());
                    else if (name.contains("DuplexerInstalled"))
                        duplexerInstalled = !falseValues.contains(xmlPullParser.nextText());
                    else if (name.contains("DeviceId"))
                        deviceType = parseDeviceType(xmlPullParser.nextText());
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
