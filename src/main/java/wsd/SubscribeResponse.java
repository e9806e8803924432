/*
 * Pulls through the reply once, in the constructor, and keeps the trimmed text of the last
 * Identifier and DestinationToken start tags seen under any prefix. The getters only read those
 * fields, which stay empty strings when the tags are absent.
 */
package wsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a WS-Eventing SubscribeResponse: the subscription Identifier and the scan
 * DestinationToken. The body is parsed when the object is made; isValid tells whether it held an
 * Identifier.
 */
public class SubscribeResponse {

  private String identifier = "";
  private String destinationToken = "";
  private boolean valid = false;

  public SubscribeResponse(InputStream inputStream) {
    // Closing the reader also closes the given stream.
    try (InputStreamReader reader = new InputStreamReader(inputStream)) {
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      parser.setInput(reader);

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String element = parser.getName();

          // Strip ns:
          if (element.indexOf(':') != -1) {
            // The parser reports prefixed names, so "wse:Identifier" becomes "Identifier".
            element = element.substring(element.indexOf(':') + 1);
          }

          if ("Identifier".equals(element)) {
            identifier = parser.nextText().trim();
          } else if ("DestinationToken".equals(element)) {
            destinationToken = parser.nextText().trim();
          }
        }
        eventType = parser.next();
      }
      // On a parse or read error this line is skipped, so valid stays false even if an Identifier
      // was already read.
      valid = !identifier.isEmpty();
    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();
    }
  }

  public boolean isValid() {
    return valid;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getDestinationToken() {
    return destinationToken;
  }
}
