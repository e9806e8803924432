/*
 * Builds FAQ web addresses from a list of message words, choosing the host either from a printer
 * language id and destination id, from a language and country code, or from a fixed test host. The
 * words are joined with single spaces by join, and buildMessage inserts that text into a search
 * path followed by a page segment and a query suffix. An empty, null or partly null word list
 * yields a host-only address instead. The lookup tables and the destination enum are read-only, so
 * every method is static and shares no changing state.
 */
package app.print2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NdefMessageBuilder {

    /**
     * Fallback region used for printer language ids missing from the id table and for every getUrl
     * case that finds no better key.
     */
    private static final String DEFAULT_FAQ_REGION = "en_GB";
    /**
     * Region forced when the destination is ODA and the printer language id is 0, overriding the
     * en_GB that id 0 otherwise maps to.
     */
    private static final String FAQ_ODA_REGION = "en_US";

    private static final String FAQ_URL_PAGE_NUMBER = "/page/1";
    private static final String URL_SUFFIX = "?mapp=1";
    private static final String FAQ_TEST_SERVER_URL = "https://faq-ja--tst.example";
    private static final String FAQ_URL_ANSWER_DIRECTORY = "/app/answers/list/st/5/kw/";

    /**
     * Keys are either a bare language code or language_country; getUrl tries the bare code first
     * and the combined key second.
     */
    private static final Map<String, String> FAQ_URL_MAP = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("ja", "https://faq-ja.example");
                put("it", "https://faq-it.example");
                put("nl", "https://faq-nl.example");
                put("sv", "https://faq-sv.example");
                put("es", "https://faq-es.example");
                put("cs", "https://faq-cs.example");
                put("da", "https://faq-da.example");
                put("de", "https://faq-de.example");
                put("tr", "https://faq-tr.example");
                put("nb", "https://faq-no.example");
                put("hu", "https://faq-hu.example");
                put("fi", "https://faq-fi.example");
                put("fr", "https://faq-fr.example");
                put("pl", "https://faq-pl.example");
                put("sk", "https://faq-sk.example");
                put("ru", "https://faq-ru.example");
                put("ko", "https://faq-ko.example");
                put("pt_BR", "https://faq-pt-br.example");
                put("pt_PT", "https://faq-pt-pt.example");
                put("en_US", "https://faq-en-us.example");
                put("en_GB", "https://faq-en-gb.example");
                put("zh_CN", "https://faq-zh-cn.example");
            }});

    private static final String SEPARATOR = " ";

    /**
     * Every value here is also a key of FAQ_URL_MAP, so a region taken from this table always
     * resolves to a host. Many ids share en_GB, and ids outside 0 to 30 fall back to
     * DEFAULT_FAQ_REGION in buildMessage.
     */
    private static final Map<Integer, String> PRINTER_LANGUAGE_MAP = Collections.unmodifiableMap(
            new HashMap<Integer, String>() {{
                put(0, "en_GB");
                put(1, "de");
                put(2, "fr");
                put(3, "it");
                put(4, "es");
                put(5, "sv");
                put(6, "nb");
                put(7, "da");
                put(8, "nl");
                put(9, "tr");
                put(10, "pt_PT");
                put(11, "pl");
                put(12, "ru");
                put(13, "ja");
                put(14, "fi");
                put(15, "cs");
                put(16, "hu");
                put(17, "pt_BR");
                put(18, "en_GB");
                put(19, "zh_CN");
                put(20, "en_GB");
                put(21, "ko");
                put(22, "en_GB");
                put(23, "en_GB");
                put(24, "en_GB");
                put(25, "en_GB");
                put(26, "en_GB");
                put(27, "en_GB");
                put(28, "en_GB");
                put(29, "en_GB");
                put(30, "en_GB");
            }});

    private NdefMessageBuilder() {
    }

    /**
     * For example, language id 1, destination id 1 and words {"E1","23"} give the de host +
     * "/app/answers/list/st/5/kw/E1 23/page/1?mapp=1". The space is not encoded.
     */
    public static String buildMessage(int printerLanguageId,
                                                     int destinationId,
                                                     String[] messageList) {
        String message = join(messageList);
        String region = PRINTER_LANGUAGE_MAP.containsKey(printerLanguageId) ?
                PRINTER_LANGUAGE_MAP.get(printerLanguageId) :
                DEFAULT_FAQ_REGION;

        // With no usable words this returns the bare host, with no path and no "?mapp=1" suffix.
        if (message.isEmpty()) {
            return DestinationId.valueOf(destinationId) == DestinationId.ODA &&
                    printerLanguageId == 0 ?
                    FAQ_URL_MAP.get(FAQ_ODA_REGION) : FAQ_URL_MAP.get(region);
        }

        // The ODA override applies only together with language id 0; ODA with any other id uses
        // the mapped region, like every other destination.
        if (DestinationId.valueOf(destinationId) == DestinationId.ODA &&
                printerLanguageId == 0) {
            return FAQ_URL_MAP.get(FAQ_ODA_REGION) +
                    FAQ_URL_ANSWER_DIRECTORY +
                    message +
                    FAQ_URL_PAGE_NUMBER +
                    URL_SUFFIX;
        } else {
            return FAQ_URL_MAP.get(region) +
                    FAQ_URL_ANSWER_DIRECTORY +
                    message +
                    FAQ_URL_PAGE_NUMBER +
                    URL_SUFFIX;
        }
    }

    /**
     * Ignores language and destination and always targets the test host; unlike the other
     * overload, an empty message still gets the query suffix.
     */
    public static String buildMessage(String[] messageList) {
        String message = join(messageList);

        if (message.isEmpty()) {
            return FAQ_TEST_SERVER_URL + URL_SUFFIX;
        }

        return FAQ_TEST_SERVER_URL + FAQ_URL_ANSWER_DIRECTORY + message +
                FAQ_URL_PAGE_NUMBER + URL_SUFFIX;
    }

    /**
     * Examples: ("de","AT") matches "de" directly; ("pt","BR") misses "pt", then matches "pt_BR";
     * ("en","AU") misses both "en" and "en_AU" and falls back to en_GB. A null in either argument
     * goes straight to en_GB. The result always ends with the query suffix.
     */
    public static String getUrl(String languageCode,
                                                    String countryCode) {

        String url = null;
        if (languageCode == null || countryCode == null) {
            url = FAQ_URL_MAP.get(DEFAULT_FAQ_REGION);
        } else if (FAQ_URL_MAP.containsKey(languageCode)) {
            url = FAQ_URL_MAP.get(languageCode);
        } else {
            String key = languageCode + "_" + countryCode;
            url = FAQ_URL_MAP.containsKey(key) ?
                    FAQ_URL_MAP.get(key) :
                    FAQ_URL_MAP.get(DEFAULT_FAQ_REGION);
        }

        return url + URL_SUFFIX;
    }

    /**
     * If any element is null, the whole result is "" rather than a partial message, so callers
     * fall into their host-only branch. {"a","b","c"} becomes "a b c", and {""} also becomes "".
     */
    private static String join(String[] array) {
        if (array == null || array.length == 0 ||
                Arrays.asList(array).contains(null)) {
            return "";
        }

        StringBuilder result = new StringBuilder(array[0]);
        for (int i = 1; i < array.length; i++) {
            result.append(SEPARATOR).append(array[i]);
        }

        return result.toString();
    }

    /**
     * valueOf(int) overloads the enum's built-in valueOf(String) with a linear scan over the ids.
     * An unmatched id returns UNKNOWN, which never equals ODA, so the mapped region is used.
     */
    private enum DestinationId {
        ODA(0), OEL(1), APS(2), JP1(3), UNKNOWN(-1);

        private final int id;

        DestinationId(int id) {
            this.id = id;
        }

        static DestinationId valueOf(int id) {
            for (DestinationId destinationId : DestinationId.values()) {
                if (destinationId.getId() == id) {
                    return destinationId;
                }
            }

            return UNKNOWN;
        }

        int getId(){
            return id;
        }
    }
}
