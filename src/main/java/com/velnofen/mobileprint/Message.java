/*
 * Builds user-facing notices: out-of-memory alert dialogs, short toasts, and the license text for
 * the device language. Both dialog methods go through makeDialog, whose OK button can also close
 * the hosting activity. getLicenseText picks an asset file name from the default locale and reads
 * it with Utility.getCodeChangeText.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public class Message {
	public static void errorOutOfMemoryDialog(final Context context) {
		makeDialog(context, context.getString(R.string.error_outofmemory), false).show();
	}

	public static void errorOutOfMemoryDialog(final Context context, final boolean finishContext) {
		makeDialog(context, context.getString(R.string.error_outofmemory), finishContext).show();
	}

	/**
	 * The OK button finishes the context only when finishContext is true and the context is an
	 * Activity; otherwise it just closes the dialog.
	 */
	private static AlertDialog makeDialog(Context context, String message, boolean finishContext) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(message);
		ad.setPositiveButton("OK", (dialog, id) -> {
            if (finishContext && context instanceof Activity) {
                ((Activity)context).finish();
            }
        });
		
		return ad.create();
	}

	public static void errorOutOfMemoryToast(Activity activity) {
		customToast(activity, activity.getString(R.string.error_outofmemory));
	}
	
	public static void customToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	public static String getLicenseText(Activity activity) throws IOException {
		String fileName = "License_enu.txt";
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		
		if (Locale.JAPAN.getLanguage().equals(lang)) {
			fileName = "License_jpn.txt";
		} else if (Locale.FRANCE.getLanguage().equals(lang)) {
			fileName = "License_fra.txt";
		} else if (Locale.KOREA.getLanguage().equals(lang)) {
			fileName = "License_kor.txt";
		} else if (Locale.TAIWAN.equals(locale)) {
			fileName = "License_cht.txt";
		} else if (Locale.CHINA.getLanguage().equals(lang)) {
			fileName = "License_chs.txt";
		} else if ("pt".equals(lang)) {
			fileName = "License_ptb.txt";
		} else if ("es".equals(lang)) {
			fileName = "License_esp.txt";
		} else if (Locale.GERMAN.getLanguage().equals(lang)) {
			// German uses the default English text
		} else if (Locale.ITALIAN.getLanguage().equals(lang)) {
			// Italian uses the default English text
		}
		// The asset path is "licenseTexts/" plus the chosen name, e.g.
		// "licenseTexts/License_fra.txt" for French. German, Italian and any unmatched language
		// keep License_enu.txt.
		return Utility.getCodeChangeText(activity.getResources().getAssets(), "licenseTexts/" + fileName);
	}
}
