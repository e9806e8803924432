/*
 * Builds an HTTP error exception from a failed response and pulls a readable detail out of a JSON
 * body when there is one. fromResponse starts a Builder from the response's status code, status
 * message and headers, then reads the body. For a non-success response with a JSON UTF-8 content
 * type and content present, it moves the parser to the "error" key and takes either its string
 * value or the parsed JsonError object. For any other response it uses the response's own parsed
 * message. The detail is appended to the message from computeMessage and is also set as the
 * builder content, and the parsed JsonError travels with the exception.
 */
package jsonerror;

import util.NullChecks;
import util.Strings;
import util.UrlValidator;

import java.io.IOException;

import http.HttpResponse;
import http.HttpResponseException;
import http.MediaTypes;

import json.JsonFactory;
import json.JsonParser;
import json.JsonToken;

public class ErrorResponseException extends HttpResponseException {
    /**
     * Set only when the body's "error" member was an object; it stays null for a string error and
     * for a non-JSON body. Being transient, it is left out when the exception is serialized.
     */
    private final transient JsonError errorDetails;

    public ErrorResponseException(Builder builder, JsonError errorDetails) {
        super(builder);
        this.errorDetails = errorDetails;
    }

    public static ErrorResponseException fromResponse(JsonFactory jsonFactory, HttpResponse response) {
        String status = null;
        JsonParser parser = null;
        JsonError errors = null;
        Builder builder = new Builder(response.getStatusCode(), response.getStatusMessage(), response.getHeaders());
        NullChecks.requireNonNull(jsonFactory);

        try {
            JsonToken token;
            if (!response.isSuccessStatusCode() && MediaTypes.matches("application/json; charset=UTF-8", response.getContentType()) && response.getContent() != null) {
                try {
                    parser = jsonFactory.createJsonParser(response.getContent());
                    // A new parser may not sit on a token yet, so it is advanced once; a null
                    // after that means the body is empty and status stays null.
                    if ((token = parser.currentToken()) == null) {
                        token = parser.nextToken();
                    }

                    if (token != null) {
                        parser.skipToKey("error");
                        if (parser.currentToken() == JsonToken.VALUE_STRING) {
                            status = parser.getText();
                        } else if (parser.currentToken() == JsonToken.START_OBJECT) {
                            errors = parser.parseAs(JsonError.class);
                            // The whole error object, pretty-printed, becomes the detail text, so
                            // code, message and each ErrorInfo all appear in the exception
                            // message.
                            status = errors.toPrettyString();
                        } else {
                            status = null;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // the parser is closed whenever one was created; otherwise the response is ignored
                    if (parser == null) {
                        response.ignore();
                    } else {
                        parser.close();
                    }
                }
            } else {
                status = response.parseMessage();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder message = computeMessage(response);
        // When isNullOrEmpty rejects status, the message stays as computeMessage built it and no
        // content is set; otherwise the message becomes that text, then Strings.SEPARATOR, then
        // status.
        if (!UrlValidator.isNullOrEmpty(status)) {
            message.append(Strings.SEPARATOR);
            message.append(status);
            builder.setContent(status);
        }

        builder.setMessage(message.toString());
        return new ErrorResponseException(builder, errors);
    }
}
