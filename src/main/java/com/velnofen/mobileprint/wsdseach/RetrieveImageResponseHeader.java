package com.velnofen.mobileprint.wsdseach;

import java.util.List;
import java.util.Map;

/**
 * Reads parameters such as boundary from the Content-Type header of a response.
 */
public class RetrieveImageResponseHeader {

    private  static  final String KEY_CONTENT_TYPE = "Content-Type";
    public static final String KEY_BOUNDARY = "boundary";

    private final Map<String, List<String>> headerFields;

    public RetrieveImageResponseHeader(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    /**
     * Content-Typeからキーに対応する値を取得する
     * @param key キー
     * @return 値（見つからなかったときはnull）
     */
    public String getContentTpyeValueForKey(String key) {
        // The key lookup is exact, so the header must be stored as "Content-Type" with this case.
        List<String> values = headerFields.get(KEY_CONTENT_TYPE);
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!value.contains(key)) {
                continue;
            }

            String[] contentTypes = value.split(";");

            for (String item : contentTypes) {
                // The key part of each item is trimmed: for "multipart/related; boundary=abc", the item is "
                // boundary=abc", and " boundary" is matched as "boundary".
                String[] keyValue = item.split("=");
                if ((keyValue.length == 2) && keyValue[0].trim().equals(key)) {
                    return keyValue[1];
                }
            }
        }

        return null;
    }
}
