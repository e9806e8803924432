/*
 * Parses a GetScannerElements response in one streaming pass. It keeps the supported formats,
 * auto-size, brightness and contrast support, and the platen and ADF resolutions, colors and
 * maximum sizes. Width, Height and ColorEntry names repeat across several sections, so boolean
 * flags set by section start tags decide where each value goes. These flags are cleared by the
 * first Height of a section, not by end tags. messageParser closes the reader whatever happens, so
 * one instance parses one message.
 */
package com.velnofen.mobileprint.wsdseach.xml.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetScannerElementsResponse {
    /**
     * Formats are appended in document order, and duplicates are kept.
     */
    private final ArrayList<String> mFormatValue = new ArrayList<>();
    private final InputStreamReader isr;
    /**
     * Index 0 holds the width and index 1 the height; both stay 0 if the section is absent.
     */
    private final int[] mPlatenMaximumSize = new int[2];
    private final ArrayList<String> mPlatenResolution = new ArrayList<>();
    private final ArrayList<String> mPlatenColor = new ArrayList<>();
    private final int[] mADFMaximumSize = new int[2];
    private final ArrayList<String> mADFResolution = new ArrayList<>();
    private final ArrayList<String> mADFColor = new ArrayList<>();
    private XmlPullParser xmlPullParser;
    private boolean mDocumentSizeAutoDetectSupported;
    private boolean mBrightness;
    private boolean mContrast;
    private boolean mPlatenResolutionFlag = false;
    private boolean mPlatenMaximumSizeFlag = false;
    private boolean mPlatenColorFlag = false;
    private boolean mADFResolutionFlag = false;
    /**
     * Once ADFBack is seen, these two flags stay set for the rest of the pass, so any later ADF
     * Width or ColorEntry is ignored. They are cleared only after the loop.
     */
    private boolean mADFBackResolutionFlag = false;
    private boolean mADFMaximumSizeFlag = false;
    private boolean mADFColorFlag = false;
    private boolean mADFBackColornFlag = false;

    /**
     * コンストラクタ
     */
    public GetScannerElementsResponse(InputStream inputStream) {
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
                        // Names are compared without their prefix, so "sca:Width" and "x:Width"
                        // both match "Width".
                        if (localName.indexOf(':') != -1) {
                            localName = localName.substring(localName.indexOf(':') + 1);
                        }
                        switch (localName) {
                            case "FormatValue":
                                // 対応可能なフォーマットを配列に保持
                                mFormatValue.add(xmlPullParser.nextText());
                                break;
                            case "DocumentSizeAutoDetectSupported":
                                // Both XML boolean forms, "true" (ignoring case) and "1", read as
                                // true.
                                mDocumentSizeAutoDetectSupported = parseXmlBoolean(xmlPullParser.nextText());
                                break;
                            case "BrightnessSupported":
                                mBrightness = parseXmlBoolean(xmlPullParser.nextText());
                                break;
                            case "ContrastSupported":
                                mContrast = parseXmlBoolean(xmlPullParser.nextText());
                                break;
                            case "PlatenResolutions":
                                // 対応可能な解像度を配列に保持
                                mPlatenResolutionFlag = true;
                                break;
                            case "ADFResolutions":
                                mADFResolutionFlag = true;
                                break;
                            case "PlatenColor":
                                mPlatenColorFlag = true;
                                // PlatenColor and ADFColor switch each other off, so ColorEntry
                                // values go only to the section opened most recently.
                                mADFColorFlag = false;
                                break;
                            case "ADFColor":
                                mPlatenColorFlag = false;
                                mADFColorFlag = true;
                                break;
                            case "ColorEntry":
                                // A ColorEntry seen while neither color section is open is
                                // skipped, and the loop passes over its text.
                                if (mPlatenColorFlag) {
                                    // 対応可能なカラーを配列に保持
                                    mPlatenColor.add(xmlPullParser.nextText());

                                } else if (mADFColorFlag && !mADFBackColornFlag) {
                                    // 対応可能なカラーを配列に保持
                                    mADFColor.add(xmlPullParser.nextText());
                                }
                                break;
                            case "PlatenMaximumSize":
                                // プラテン読取可能な最大サイズを配列に保持
                                mPlatenMaximumSizeFlag = true;
                                break;
                            case "ADFMaximumSize":
                                mADFMaximumSizeFlag = true;
                                break;
                            case "Width":
                                // The resolution flags are tested before the size flags, so a
                                // Width is stored as a resolution whenever either resolution
                                // section is still open.
                                if (mPlatenResolutionFlag) {
                                    // プラテン解像度
                                    mPlatenResolution.add(xmlPullParser.nextText());

                                } else if (mADFResolutionFlag && !mADFBackResolutionFlag) {
                                    // ADF解像度
                                    mADFResolution.add(xmlPullParser.nextText());

                                } else if (mPlatenMaximumSizeFlag) {
                                    // The text is parsed without trimming. A NumberFormatException
                                    // is not among the exceptions caught, so it propagates out of
                                    // messageParser, though the finally block still closes the
                                    // reader.
                                    mPlatenMaximumSize[0] = Integer.parseInt(xmlPullParser.nextText());

                                } else if (mADFMaximumSizeFlag) {
                                    mADFMaximumSize[0] = Integer.parseInt(xmlPullParser.nextText());
                                }
                                break;
                            case "Height":
                                // For resolutions, the first Height ends the section without its
                                // text being read, so every Width listed before it is collected
                                // and no Height value is kept. For example, Widths 300 and 600
                                // followed by Heights give ["300", "600"].
                                if (mPlatenResolutionFlag) {
                                    mPlatenResolutionFlag = false;

                                } else if (mADFResolutionFlag) {
                                    mADFResolutionFlag = false;

                                } else if (mPlatenMaximumSizeFlag) {
                                    // With Width "8500" and then Height "11000" inside
                                    // PlatenMaximumSize, the array becomes {8500, 11000} and the
                                    // flag is cleared.
                                    mPlatenMaximumSize[1] = Integer.parseInt(xmlPullParser.nextText());
                                    mPlatenMaximumSizeFlag = false;

                                } else if (mADFMaximumSizeFlag) {
                                    mADFMaximumSize[1] = Integer.parseInt(xmlPullParser.nextText());
                                    mADFMaximumSizeFlag = false;
                                }
                                break;
                            case "ADFBack":
                                mADFBackResolutionFlag = true;
                                mADFBackColornFlag = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // Only the ADF back and ADF color flags are reset, on both success and failure; the
            // platen and remaining flags keep their last value.
            mADFBackResolutionFlag = false;
            mADFColorFlag = false;
            mADFBackColornFlag = false;
            result = true;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            mADFBackResolutionFlag = false;
            mADFColorFlag = false;
            mADFBackColornFlag = false;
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
     * 対応フォーマットを取得。
     */
    public ArrayList<String> getFormatValue() {
        // The list itself is returned, so a caller's changes alter this object's state.
        return mFormatValue;
    }

    /**
     * 自動原稿サイズの有無を返す。
     */
    public boolean isDocumentSizeAutoDetectSupported() {
        return mDocumentSizeAutoDetectSupported;
    }

    /**
     * 明るさの対応有無を返す。
     */
    public boolean isBrightness() {
        return mBrightness;
    }

    /**
     * コントラストの対応有無を返す。
     */
    public boolean isContrast() {
        return mContrast;
    }

    /**
     * プラテン読取可能な最大サイズを取得。
     */
    public int[] getPlatenMaximumSize() {
        return mPlatenMaximumSize;
    }

    /**
     * ADF読取可能な最大サイズを取得。
     */
    public int[] getADFMaximumSize() {
        return mADFMaximumSize;
    }

    /**
     * 対応可能な解像度を取得。
     */
    public ArrayList<String> getPlatenResolution() {
        return mPlatenResolution;
    }

    /**
     * プラテン対応可能なカラーを取得。
     */
    public ArrayList<String> getPlatenColor() {
        return mPlatenColor;
    }

    /**
     * Surrounding whitespace is trimmed first, so " 1 " and "TRUE" give true, while any other
     * text, such as "0" or "yes", gives false.
     */
    private static boolean parseXmlBoolean(String text) {
        String value = text.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
