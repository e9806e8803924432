package util;

/**
 * Text checks used before a URL, an identifier or a reply body is used: null or empty counts as
 * missing.
 */
public class UrlValidator {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isInvalid(String value) {
        return isEmpty(value);
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }
}
