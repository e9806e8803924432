/*
 * Parses two WS-Scan replies from in-memory streams. A SubscribeResponse is read for its
 * subscription identifier and destination token. A RetrieveImageResponse takes its multipart
 * boundary from the Content-Type header through ContentTypeParser. The image cases expect the last
 * part's bytes exactly as sent, and the fault case expects a status chosen from the fault's
 * subcode.
 */
package wsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wsd.scan.RetrieveImageResponse;
import wsd.transport.ContentTypeParser;

@RunWith(RobolectricTestRunner.class)
public class ScanMessagesTest {

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void subscribeResponseGivesIdentifierAndToken() {
        // The identifier sits in the SubscriptionManager's ReferenceParameters and the token in
        // the DestinationResponse.
        SubscribeResponse response = new SubscribeResponse(stream(
                "<soap:Envelope xmlns:soap=\"s\" xmlns:wse=\"e\" xmlns:wsa=\"a\" xmlns:sca=\"c\"><soap:Body>"
                        + "<wse:SubscribeResponse><wse:SubscriptionManager><wsa:Address>http://p/scan</wsa:Address>"
                        + "<wsa:ReferenceParameters><wse:Identifier>urn:uuid:42</wse:Identifier></wsa:ReferenceParameters>"
                        + "</wse:SubscriptionManager><sca:DestinationResponses><sca:DestinationResponse>"
                        + "<sca:ClientContext>Scan</sca:ClientContext><sca:DestinationToken>tok-7</sca:DestinationToken>"
                        + "</sca:DestinationResponse></sca:DestinationResponses></wse:SubscribeResponse></soap:Body></soap:Envelope>"));
        assertTrue(response.isValid());
        assertEquals("urn:uuid:42", response.getIdentifier());
        assertEquals("tok-7", response.getDestinationToken());

        // A document with no subscription elements at all must give an invalid response rather
        // than empty values.
        assertFalse(new SubscribeResponse(stream("<a><b>no subscription</b></a>")).isValid());
        // Unclosed XML with an undeclared prefix must also come out invalid instead of throwing
        // from the constructor.
        assertFalse(new SubscribeResponse(stream("<a><wse:Identifier>broken")).isValid());
    }

    @Test
    public void retrieveImageTakesTheLastPartOfAMultipartReply() throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
                Collections.singletonList("multipart/related; type=\"application/xop+xml\"; boundary=b0undary"));
        // The image holds CR, LF and a dash (13, 10, 45), so the split must not end the part at a
        // line break or hyphen inside the data.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0undary\r\nContent-Type: application/xop+xml\r\n\r\n<soap:Envelope/>\r\n"
                + "--b0undary\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(image);
        // The CRLF before the closing delimiter belongs to the delimiter, so getImageData must
        // return the 8 image bytes without it.
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));

        RetrieveImageResponse ok = new RetrieveImageResponse(new ContentTypeParser(headers),
                new ByteArrayInputStream(body.toByteArray()));
        assertEquals(RetrieveImageResponse.ResponseStatus.OK, ok.readResponse());
        assertArrayEquals(image, ok.getImageData());

        // A non-ASCII SOAP part and a closing boundary without its line end give the same image.
        body.reset();
        // é is two bytes in UTF-8, so the image starts one byte later than a character count would
        // put it.
        body.write(("--b0undary\r\nContent-Type: application/xop+xml\r\n\r\n<soap:Envelope>\u00e9</soap:Envelope>\r\n"
                + "--b0undary\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(image);
        body.write("\r\n--b0undary--".getBytes(StandardCharsets.US_ASCII));
        RetrieveImageResponse utf8 = new RetrieveImageResponse(new ContentTypeParser(headers),
                new ByteArrayInputStream(body.toByteArray()));
        assertEquals(RetrieveImageResponse.ResponseStatus.OK, utf8.readResponse());
        assertArrayEquals(image, utf8.getImageData());

        // The header still announces multipart, but the body is a plain SOAP fault whose subcode
        // picks the status.
        RetrieveImageResponse fault = new RetrieveImageResponse(new ContentTypeParser(headers), stream(
                "<s:Envelope><s:Header><wsa:Action>http://schemas.xmlsoap.org/ws/2004/08/addressing/fault</wsa:Action>"
                        + "</s:Header><s:Body><s:Fault><s:Subcode><s:Value>sca:ClientErrorNoImagesAvailable</s:Value>"
                        + "</s:Subcode></s:Fault></s:Body></s:Envelope>"));
        assertEquals(RetrieveImageResponse.ResponseStatus.CLIENT_ERROR_NO_IMAGES_AVAILABLE, fault.readResponse());
    }
}
