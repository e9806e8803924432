/*
 * Robolectric tests open PrintSettingActivity with the extras the preview sends and act on its
 * preference screen the way the list and text dialogs would. open builds the intent from a
 * document type and a PCL printer's capabilities. preference looks up a preference in the
 * PrintSettingFragment shown in the content view. choose and enter run the change listener first
 * and store the value only when the listener accepts it. One test follows accepted values into
 * CommonSettingsStore, into the result intent and back onto a new screen; the other checks which
 * options the document type enables.
 */
package com.velnofen.mobileprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.velnofen.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.print2.DocumentType;
import app.print2.FileType;
import app.print2.PrinterCapabilities;
import app.printui.PrintSettingFragment;
import settings.CommonSettingsStore;
import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class PrintSettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The intent PreviewActivity.openPrintSetting sends. */
    private ActivityController<PrintSettingActivity> open(DocumentType inputType) {
        // Both extras go under the string keys the activity reads, and the capabilities always
        // describe a colour and duplex printer using PCL.
        Intent intent = new Intent(context, PrintSettingActivity.class)
                .putExtra("KEY_INPUT_TYPE", inputType)
                .putExtra("KEY_DEVICE_OPTION", new PrinterCapabilities(true, true, FileType.PCL));
        return Robolectric.buildActivity(PrintSettingActivity.class, intent).setup();
    }

    /**
     * The cast to T is unchecked, so asking for the wrong preference type fails with
     * ClassCastException at the caller's assignment.
     */
    private static <T extends Preference> T preference(PrintSettingActivity activity, int keyId) {
        // The settings fragment is found by the content container id, not by a tag.
        PrintSettingFragment fragment = (PrintSettingFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreferenceByRes(keyId);
    }

    /** What the list dialog does when the user picks an entry. */
    private static boolean choose(ListPreference preference, String value) {
        // A listener that rejects the value returns false, and setValue is skipped so the stored
        // value stays as it was, as when a pick is refused.
        if (!preference.callChangeListener(value)) {
            return false;
        }
        preference.setValue(value);
        return true;
    }

    /**
     * Follows the same steps as choose, for text entries.
     */
    private static boolean enter(EditTextPreference preference, String text) {
        if (!preference.callChangeListener(text)) {
            return false;
        }
        preference.setText(text);
        return true;
    }

    @Test
    public void changedSettingsAreStoredReturnedAndShownAgain() {
        ActivityController<PrintSettingActivity> controller = open(DocumentType.UNKNOWN);
        PrintSettingActivity activity = controller.get();
        // Paper size is chosen as the entry value "3"; the store reads it back as the int 3, and
        // the reopened screen shows it as "A3".
        assertTrue(choose(preference(activity, R.string.preference_key_print_paper_size), "3"));
        assertTrue(choose(preference(activity, R.string.preference_key_print_color), "set_mono"));
        assertTrue(choose(preference(activity, R.string.preference_key_print_duplex), "longedge"));
        // A copy count of "0" is rejected by the listener, so only the following "3" is stored.
        assertFalse(enter(preference(activity, R.string.preference_key_print_copies), "0"));
        assertTrue(enter(preference(activity, R.string.preference_key_print_copies), "3"));

        SettingsStore store = new CommonSettingsStore(context);
        assertEquals(3, store.getPaperSize());
        assertEquals("set_mono", store.getColor());
        assertEquals("longedge", store.getDuplex());
        assertEquals("3", store.getCopy());

        // Going back finishes the screen with RESULT_OK and a result intent that SettingsIntent
        // unpacks into the old and current settings.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintSettingActivity.SettingsIntent result = new PrintSettingActivity.SettingsIntent(shadowOf(activity).getResultIntent());
        // The old settings carry quality 4 and the current ones 3, so the changes above are
        // reflected in the quality.
        assertEquals(4, result.getOld().getQuality());
        assertEquals(3, result.getCurrent().getQuality());
        // The first instance is taken all the way to destroy, so the second one can only show what
        // was stored.
        controller.pause().stop().destroy();

        PrintSettingActivity again = open(DocumentType.UNKNOWN).get();
        ListPreference paper = preference(again, R.string.preference_key_print_paper_size);
        assertEquals("A3", paper.getSummary().toString());
        assertEquals("set_mono", ((ListPreference) preference(again, R.string.preference_key_print_color)).getValue());
        assertEquals("longedge", ((ListPreference) preference(again, R.string.preference_key_print_duplex)).getValue());
        assertEquals("3", ((EditTextPreference) preference(again, R.string.preference_key_print_copies)).getText());
    }

    @Test
    public void optionsAreEnabledByDocumentAndPrinter() {
        // A text-image document enables font size and disables colour and fit-to; an UNKNOWN
        // document disables font size and enables colour.
        PrintSettingActivity activity = open(DocumentType.TXT_IMAGE).get();
        assertTrue(preference(activity, R.string.preference_key_print_font_size).isEnabled());
        assertFalse(preference(activity, R.string.preference_key_print_color).isEnabled());
        assertFalse(preference(activity, R.string.preference_key_print_fit_to).isEnabled());
        PrintSettingActivity image = open(DocumentType.UNKNOWN).get();
        assertFalse(preference(image, R.string.preference_key_print_font_size).isEnabled());
        assertTrue(preference(image, R.string.preference_key_print_color).isEnabled());
    }
}
