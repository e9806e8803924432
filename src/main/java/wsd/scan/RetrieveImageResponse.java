/*
 * Reads a multipart RetrieveImage HTTP response and extracts the image bytes from its last MIME
 * part. readResponse drains the whole input stream into memory first. It maps a SOAP fault to a
 * status through parseStatus. Otherwise it locates the last part using the boundary parameter from
 * the ContentTypeParser headers, then copies the bytes between that part's header end and the
 * closing delimiter into imageData. getImageData is meaningful only after readResponse has
 * returned OK.
 */
package wsd.scan;

import android.util.Log;

import wsd.transport.ContentTypeParser;
import util.UrlValidator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class RetrieveImageResponse {

  /**
   * Supplies the multipart boundary parameter that readResponse uses to find the parts.
   */
  private final ContentTypeParser headers;
  private final InputStream stream;
  /**
   * Null until readResponse succeeds, and left untouched on every non-OK return.
   */
  private byte[] imageData;

  public enum ResponseStatus {
    OK,
    UNKNOWN,
    FAULT,

    CLIENT_ERROR_NO_IMAGES_AVAILABLE,
    CLIENT_ERROR_JOB_ID_NOT_FOUND,
    CLIENT_ERROR_INVALID_JOB_TOKEN,
    CLIENT_ERROR_JOB_CANCELLED
  }

  public RetrieveImageResponse(ContentTypeParser contentTypeParser, InputStream inputStream) {
    this.headers = contentTypeParser;
    this.stream = inputStream;
  }

  /**
   * Parses fault code from HTTP response.
   *
   * @param response HTTP response string
   * @return Status
   */
  protected ResponseStatus parseStatus(String response) {

    // HashMap iteration order is unspecified. If a response contained several of these codes,
    // which one is returned is not fixed.
    HashMap<String, ResponseStatus> faultCodes = new HashMap<>();
    faultCodes.put("ClientErrorNoImagesAvailable", ResponseStatus.CLIENT_ERROR_NO_IMAGES_AVAILABLE);
    faultCodes.put("ClientErrorJobIdNotFound", ResponseStatus.CLIENT_ERROR_JOB_ID_NOT_FOUND);
    faultCodes.put("ClientErrorInvalidJobToken", ResponseStatus.CLIENT_ERROR_INVALID_JOB_TOKEN);
    faultCodes.put("ClientErrorJobCancelled", ResponseStatus.CLIENT_ERROR_JOB_CANCELLED);

    for (String key : faultCodes.keySet()) {
      if (response.contains(key)) {
        return faultCodes.get(key);
      }
    }

    return ResponseStatus.UNKNOWN;
  }

  public byte[] getImageData() {
    return imageData;
  }

  /**
   * Reads the server response from the stream.
   *
   * @return Status
   */
  public ResponseStatus readResponse() {

    byte[] byteResponse;
    // Closing the buffered wrapper also closes the supplied stream, so each response object can be
    // read only once.
    try (BufferedInputStream bis = new BufferedInputStream(stream)) {

      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

        byte[] byteBuffer = new byte[1024];
        int dataSize;

        while ((dataSize = bis.read(byteBuffer)) != -1) {
          baos.write(byteBuffer, 0, dataSize);
        }

        byteResponse = baos.toByteArray();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return ResponseStatus.UNKNOWN;
    }

    // ISO-8859-1 maps each byte to exactly one char, so indices found in this string are also byte
    // offsets into byteResponse. The copy below depends on that.
    String response = new String(byteResponse, StandardCharsets.ISO_8859_1);

    // Any occurrence of "/fault", such as in the SOAP fault action URI, routes the response to
    // fault-code matching.
    if (response.contains("/fault")) {
      return parseStatus(response);
    }

    String boundary = headers.getParameter("boundary");

    // A missing or empty boundary, or a boundary that never appears in the body, cannot locate the
    // image, so UNKNOWN is returned.
    if (UrlValidator.isEmpty(boundary) || !response.contains(boundary)) {
      return ResponseStatus.UNKNOWN;
    }

    // Find the start of the last MIME part
    int fromIndex = response.lastIndexOf("--" + boundary + "\r\n");
    Log.d("RetrieveImageResponse", "fromIndex = " + fromIndex);
    if (fromIndex == -1) {
      return ResponseStatus.UNKNOWN;
    }

    // Strip image data from response body

    // Strip MIME header for image data (4 = \r\n\r\n)
    int index = response.indexOf("\r\n\r\n", fromIndex);
    Log.d("RetrieveImageResponse", "index = " + index);
    if (index == -1) {
      return ResponseStatus.UNKNOWN;
    }

    // Worked example: if the blank line after the part headers starts at 200, the image starts at
    // 204.
    index += 4;

    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      String boundaryIndex = "\r\n--" + boundary + "--";
      // The image ends where the closing delimiter begins; anything after it is ignored.
      int end = response.indexOf(boundaryIndex, index);
      if (end == -1) {
        return ResponseStatus.UNKNOWN;
      }
      int length = end - index;
      baos.write(byteResponse, index, length);

      imageData = baos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      return ResponseStatus.UNKNOWN;
    }

    // OK is returned only after imageData has been assigned.
    return ResponseStatus.OK;
  }
}
