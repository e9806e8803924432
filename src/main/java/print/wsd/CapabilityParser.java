/*
 * Reads a scanner capability XML document in one forward pass into lists, size arrays and flags
 * that the getters expose. parse walks start tags with the namespace prefix removed and uses the
 * in* flags as section state: a section tag such as PlatenResolutions or ADFMaximumSize sets a
 * flag, Width and Height are routed by whichever flag is set, and Height clears it. Call parse
 * after construction; the getters hold defaults until then, and the reader is closed when parse
 * ends.
 */
package print.wsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CapabilityParser {

    private final InputStreamReader reader;
    private XmlPullParser    parser;

    private final ArrayList<String> formats                      = new ArrayList<>();
    /**
     * Index 0 holds the Width and index 1 the Height read inside PlatenMaximumSize; both stay 0 if
     * that section is absent.
     */
    private final int[]             platenMaxSize                = new int[2];
    private final ArrayList<String> platenResolutions            = new ArrayList<>();
    private final ArrayList<String> colorEntries                 = new ArrayList<>();
    private final int[]             adfMaxSize                   = new int[2];
    private final ArrayList<String> adfResolutions               = new ArrayList<>();
    private final ArrayList<String> adfColorEntries              = new ArrayList<>();
    private boolean                 brightnessSupported;
    private boolean                 contrastSupported;
    private boolean                 autoDetectSupported;
    /**
     * The resolution and size flags are set by their section tag and cleared by the first Height
     * after it; the two color flags switch each other off.
     */
    private boolean                 inPlatenResolutions          = false;
    private boolean                 inPlatenMaxSize              = false;
    private boolean                 inPlatenColor                = false;
    private boolean                 inAdfResolutions             = false;
    /**
     * Set by ADFBack and never cleared inside the loop, so ADF widths and ADF color entries after
     * the back-side section are not collected.
     */
    private boolean                 inAdfBack                    = false;
    private boolean                 inAdfMaxSize                 = false;
    private boolean                 inAdfColor                   = false;
    private boolean                 adfBackSeen                  = false;

    /**
     * If the pull parser cannot be created, the exception is only printed and parser stays null;
     * the reader decodes with the platform default charset.
     */
    public CapabilityParser(InputStream inputStream) {
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        reader = new InputStreamReader(inputStream);
    }

    /**
     * Returns the internal array itself, not a copy, so callers share the parser's state.
     */
    public int[] getAdfMaxSize() {
        return adfMaxSize;
    }

    public ArrayList<String> getFormats() {
        return formats;
    }

    public ArrayList<String> getColorEntries() {
        return colorEntries;
    }

    public int[] getPlatenMaxSize() {
        return platenMaxSize;
    }

    public ArrayList<String> getPlatenResolutions() {
        return platenResolutions;
    }

    public boolean isBrightnessSupported() {
        return brightnessSupported;
    }

    public boolean isContrastSupported() {
        return contrastSupported;
    }

    public boolean isAutoDetectSupported() {
        return autoDetectSupported;
    }

    /**
     * Returns false on an XML or I/O error and true otherwise; values gathered before an error
     * stay in the fields, and the reader is closed either way.
     */
    public boolean parse() {

        try {
            parser.setInput(reader);

            int eventType = parser.getEventType();
            String tag;

            // advance through the document
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                    // Keeps only the text after the first colon, so wscn:Width and Width both
                    // match the cases below.
                    if (tag.indexOf(':') != -1)
                        tag = tag.substring(tag.indexOf(':') + 1);

                    switch (tag) {
                        case "ADFBack":
                            inAdfBack = true;
                            adfBackSeen = true;
                            break;

                        case "ADFColor":
                            inPlatenColor = false;
                            inAdfColor    = true;
                            break;

                        case "ADFMaximumSize":
                            inAdfMaxSize = true;
                            break;

                        case "ADFResolutions":
                            inAdfResolutions = true;
                            break;

                        // Both XML boolean forms, "true" (any case) and "1", read as true.
                        case "BrightnessSupported":
                            brightnessSupported = parseXmlBoolean(parser.nextText());
                            break;

                        // PlatenColor and ADFColor switch each other off, so each entry lands in
                        // at most one list.
                        case "ColorEntry":
                            if (inPlatenColor)
                                colorEntries.add(parser.nextText());
                            else if (inAdfColor && !adfBackSeen)
                                adfColorEntries.add(parser.nextText());
                            break;

                        case "ContrastSupported":
                            contrastSupported = parseXmlBoolean(parser.nextText());
                            break;

                        case "DocumentSizeAutoDetectSupported":
                            autoDetectSupported = parseXmlBoolean(parser.nextText());
                            break;

                        case "FormatValue":
                            formats.add(parser.nextText());
                            break;

                        // In a resolutions section, Height only ends Width collection, because all
                        // widths come before it; in a size section, Height supplies index 1. For
                        // example, PlatenMaximumSize with Width 8500 and Height 11690 gives
                        // platenMaxSize {8500, 11690}.
                        case "Height":
                            if (inPlatenResolutions)
                                inPlatenResolutions = false;
                            else if (inAdfResolutions)
                                inAdfResolutions = false;
                            else if (inPlatenMaxSize) {
                                // A non-numeric value throws NumberFormatException, which this
                                // catch does not handle, so it leaves parse after the finally
                                // closes the reader.
                                platenMaxSize[1] = Integer.parseInt(parser.nextText());
                                inPlatenMaxSize  = false;
                            } else if (inAdfMaxSize) {
                                adfMaxSize[1]    = Integer.parseInt(parser.nextText());
                                inAdfMaxSize     = false;
                            }
                            break;

                        case "PlatenColor":
                            inPlatenColor = true;
                            inAdfColor    = false;
                            break;

                        case "PlatenMaximumSize":
                            inPlatenMaxSize = true;
                            break;

                        case "PlatenResolutions":
                            inPlatenResolutions = true;
                            break;

                        // The checks run in a fixed order, so resolution lists take precedence
                        // over size arrays if both kinds of flag are set. nextText moves the
                        // parser onto the end tag, and the loop's next call continues from there.
                        case "Width":
                            if (inPlatenResolutions)
                                platenResolutions.add(parser.nextText());
                            else if (inAdfResolutions && !inAdfBack)
                                adfResolutions.add(parser.nextText());
                            else if (inPlatenMaxSize)
                                platenMaxSize[0] = Integer.parseInt(parser.nextText());
                            else if (inAdfMaxSize)
                                adfMaxSize[0]    = Integer.parseInt(parser.nextText());
                            break;
                    }

                }

                eventType = parser.next();
            }
            // Only the ADF back and color flags are cleared, here and in the catch; the other
            // section flags keep their last values.
            inAdfBack = false;
            inAdfColor = false;
            adfBackSeen = false;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            inAdfBack = false;
            inAdfColor = false;
            adfBackSeen = false;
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

    /**
     * Trims first, so " 1 " and "TRUE" both give true; any other text, such as "yes" or "0", gives
     * false.
     */
    private static boolean parseXmlBoolean(String text) {
        String value = text.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
