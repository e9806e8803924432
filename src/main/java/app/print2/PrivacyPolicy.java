/*
 * Picks a privacy-policy URL from the language and country: US English and Japanese have their own
 * entries, and every other locale gets a fallback URL.
 */
package app.print2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PrivacyPolicy {
    private static final Map<String, String> urls = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("ja", "https://www.printmaker.example/jp/printing/privacy-policy/index.html");
            put("en_US", "https://www.printmaker.example/us/printing/privacy-policy/index.html");
        }
    });

    public static String getPrivacyPolicyUrl(String language, String country) {
        String url;
        // US English uses the "en_US" key. Every other case looks up the language alone, so "ja"
        // matches for any country, while "en" with another country finds no entry and gets the
        // fallback.
        if ("en".equals(language) && "US".equals(country)) {
            url = urls.get(language + "_" + country);
        } else {
            Map<String, String> map = urls;
            if (map.get(language) == null) {
                return "https://www.printmaker.example/eu/printing/privacy-policy/index.html";
            }
            url = map.get(language);
        }
        return url;
    }
}
