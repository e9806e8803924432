/*
 * Data model for a JSON error object: a numeric code, a message and a list of ErrorInfo entries,
 * each with domain, location, locationType, message and reason. The @JsonKey fields are what
 * JsonParser.parseAs fills in. clone and set are overridden to narrow their return types to these
 * classes, so callers can chain them without casts.
 */
package jsonerror;

import util.ClassInfo;
import util.JsonKey;

import java.util.List;

import json.JsonModel;

public class JsonError extends JsonModel {
    static {
        // Runs once when JsonError is initialised, so ErrorInfo is loaded before any errors list
        // is parsed into it.
        ClassInfo.ensureLoaded(JsonError.ErrorInfo.class);
    }

    @JsonKey
    private int code;
    @JsonKey
    private List<ErrorInfo> errors;
    @JsonKey
    private String message;

    @Override
    public JsonError clone() {
        return (JsonError) super.clone();
    }

    @Override
    public JsonError set(String fieldName, Object value) {
        return (JsonError) super.set(fieldName, value);
    }

    public static class ErrorInfo extends JsonModel {
        @JsonKey
        private String domain;
        @JsonKey
        private String location;
        @JsonKey
        private String locationType;
        @JsonKey
        private String message;
        @JsonKey
        private String reason;

        @Override
        public ErrorInfo clone() {
            return (ErrorInfo) super.clone();
        }

        @Override
        public ErrorInfo set(String fieldName, Object value) {
            return (ErrorInfo) super.set(fieldName, value);
        }
    }
}
