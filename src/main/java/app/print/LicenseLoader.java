/*
 * Picks a license text file from the device's default locale and reads it from the assets folder
 * licenseTexts through PjlWriter.readText.
 */
package app.print;

import android.app.Activity;

import java.io.IOException;
import java.util.Locale;

public class LicenseLoader {
    public static String loadLicenseText(Activity activity) throws IOException {
        Locale defaultLocale = Locale.getDefault();
        String locale = defaultLocale.getLanguage();
        String fileName = null;
        if (Locale.JAPAN.getLanguage().equals(locale)) {
            fileName = "License_jpn.txt";
        } else if (Locale.FRANCE.getLanguage().equals(locale)) {
            fileName = "License_fra.txt";
        } else if (Locale.KOREA.getLanguage().equals(locale)) {
            fileName = "License_kor.txt";
        } else if (Locale.TAIWAN.equals(defaultLocale)) {
            fileName = "License_cht.txt";
        } else if (Locale.CHINA.getLanguage().equals(locale)) {
            fileName = "License_chs.txt";
        } else if ("pt".equals(locale)) {
            fileName = "License_ptb.txt";
        } else if ("es".equals(locale)) {
            fileName = "License_esp.txt";
        } else if (Locale.GERMAN.getLanguage().equals(locale)) {
            fileName = "License_enu.txt";
        } else if (Locale.ITALIAN.getLanguage().equals(locale)) {
            fileName = "License_enu.txt";
        } else {
            fileName = "License_enu.txt";
        }

        return PjlWriter.readText(activity.getResources().getAssets(), "licenseTexts/" + fileName);
    }
}
