/*
 * Interprets a CreateScanJob reply held as a string. isFault and getStatus classify it by plain
 * substring search and never parse the XML. parseJobInfo pull-parses the text to collect JobId and
 * JobToken. The job getters return null until parseJobInfo has found those elements.
 */
package wsd.scan;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanResponseParser {

  private final String xml;
  /**
   * Set only by parseJobInfo and otherwise null.
   */
  private String jobId;
  private String jobToken;


  public enum CreateJobStatus {
    OK,
    SERVER_ERROR_NOT_ACCEPTING_JOBS,
    CLIENT_ERROR_FORMAT_NOT_SUPPORTED,
    CLIENT_ERROR_INVALID_SCAN_IDENTIFIER,
    CLIENT_ERROR_INVALID_DESTINATION_TOKEN,
    CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS,
    INVALID_ARGS,
    UNKNOWN;
  }

  public ScanResponseParser(String xml) {
    this.xml = xml;
  }

  public String getJobId() {
    return jobId;
  }

  public String getJobToken() {
    return jobToken;
  }

  /**
   * Any reply without a fault counts as OK, even one that lacks job information.
   */
  public CreateJobStatus getStatus() {
    if (!isFault()) {
      return CreateJobStatus.OK;
    }

    // No key here is a substring of another, so a reply carrying one code maps to one status. With
    // several codes, HashMap order decides the result.
    HashMap<String, CreateJobStatus> faultCodes = new HashMap<>();
    faultCodes.put("ServerErrorNotAcceptingJobs", CreateJobStatus.SERVER_ERROR_NOT_ACCEPTING_JOBS);
    faultCodes.put("ClientErrorFormatNotSupported", CreateJobStatus.CLIENT_ERROR_FORMAT_NOT_SUPPORTED);
    faultCodes.put("ClientErrorInvalidScanIdentifier", CreateJobStatus.CLIENT_ERROR_INVALID_SCAN_IDENTIFIER);
    faultCodes.put("ClientErrorInvalidDestinationToken", CreateJobStatus.CLIENT_ERROR_INVALID_DESTINATION_TOKEN);
    faultCodes.put("ClientErrorConflictingRequiredParameters", CreateJobStatus.CLIENT_ERROR_CONFLICTING_REQUIRED_PARAMETERS);
    faultCodes.put("InvalidArgs", CreateJobStatus.INVALID_ARGS);

    for (String key : faultCodes.keySet()) {
      if (xml.contains(key)) {
        return faultCodes.get(key);
      }
    }

    return CreateJobStatus.UNKNOWN;
  }

  /**
   * Check if the response contains a fault
   *
   * @return Fault status
   */
  public boolean isFault() {
    // A raw text check, so "/fault" appearing anywhere in the reply makes it a fault.
    return xml.contains("/fault");
  }

  public boolean parseJobInfo() {

    // A quick text check that skips parsing for replies that do not mention CreateScanJobResponse.
    if (!xml.contains("CreateScanJobResponse")) {
      return false;
    }

    try (StringReader reader = new StringReader(xml)) {

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setInput(reader);

      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {

        switch (eventType) {

          case XmlPullParser.START_TAG:

            String element = parser.getName();

            // Strip schema namespace
            if (element.indexOf(':') != -1) {
              // The prefix is removed, so "wscn:JobId" and "JobId" are treated the same.
              element = element.substring(element.indexOf(':') + 1);
            }

            switch (element) {
              case "JobId":
                // A repeated element overwrites the earlier value.
                jobId = parser.nextText();
                break;

              case "JobToken":
                jobToken = parser.nextText();
                break;
            }

            break;
        }

        eventType = parser.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

}
