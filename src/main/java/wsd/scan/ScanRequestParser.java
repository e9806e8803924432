/*
 * Pulls the ClientContext, ScanIdentifier and InputSource values out of an incoming scan request
 * body. The constructor only prepares a pull parser and a reader. parse walks every start tag,
 * matches local names after any prefix, and closes the reader on both success and failure. The
 * getters return the results, or the empty string for elements that were absent.
 */
package wsd.scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanRequestParser {

  /**
   * Stays null when the factory throws, and parse then cannot set its input.
   */
  private XmlPullParser parser;
  private final InputStreamReader reader;

  /**
   * Empty defaults mean an absent element reads back as "" rather than null.
   */
  private String clientContext = "";
  private String scanIdentifier = "";
  private String inputSource = "";

  /**
   * Parse incoming Scan-request.
   *
   * @param inputStream Raw data
   */
  public ScanRequestParser(InputStream inputStream) {

    try {
      parser = XmlPullParserFactory.newInstance().newPullParser();
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    }

    // No charset is given, so bytes are decoded with the platform default charset.
    reader = new InputStreamReader(inputStream);
  }

  public String getClientContext() {
    return clientContext;
  }

  public String getInputSource() {
    return inputSource;
  }

  public String getScanIdentifier() {
    return scanIdentifier;
  }

  /**
   * Parses raw WSD body which is then available via getter methods.
   *
   * @return Parsing status
   */
  public boolean parse() {

    try {

      // parse closes the reader when it ends, so a second call has nothing left to read.
      parser.setInput(reader);

      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {

        switch (eventType) {

          case XmlPullParser.START_TAG:

            String element = parser.getName();

            // Strip ns:
            if (element.indexOf(':') != -1) {
              // Prefixes are removed by hand, so for example "sca:InputSource" matches as
              // "InputSource" whatever prefix the sender used.
              element = element.substring(element.indexOf(':') + 1);
            }

            switch (element) {

              case "ClientContext":
                // If an element appears more than once, the last occurrence wins.
                clientContext = parser.nextText();
                break;

              case "ScanIdentifier":
                scanIdentifier = parser.nextText();
                break;

              case "InputSource":
                inputSource = parser.nextText();
                break;

              default:
                break;
            }

            break;
        }

        eventType = parser.next();
      }

    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();

      // Closing the reader also closes the input stream it wraps.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ie) {
          ie.printStackTrace();
        }
      }

      return false;
    }

    if (reader != null) {
      try {
        reader.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    return true;
  }
}
