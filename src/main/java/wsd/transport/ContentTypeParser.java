package wsd.transport;

import java.util.List;
import java.util.Map;

public class ContentTypeParser {
    private final Map<String, List<String>> headers;

    public ContentTypeParser(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * Returns the value of the first key=value parameter in any Content-Type header whose name
     * equals key once trimmed, or null. Values containing '=' never match.
     */
    public String getParameter(String key) {
        List<String> values = headers.get("Content-Type");
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!value.contains(key)) {
                continue;
            }

            String[] parts = value.split(";");
            for (String part : parts) {
                String[] pair = part.split("=");
                if (pair.length == 2) {
                    if (pair[0].trim().equals(key)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }
}
