package com.velnofen.mobileprint.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Test helper: answers the dialogs that a click on a preference opens, as a user does.
 */
final class SettingsScreens {
    private SettingsScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PreferenceFragmentCompat shown(FragmentActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static AlertDialog open(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    /** Types the text into the preference's field and presses OK; returns the field. */
    static EditText type(PreferenceFragmentCompat screen, String key, String text) {
        AlertDialog dialog = open(screen, key);
        EditText field = dialog.findViewById(android.R.id.edit);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return field;
    }

    /** Picks the entry at index in the list preference's dialog. */
    static void choose(PreferenceFragmentCompat screen, String key, int index) {
        ListView list = open(screen, key).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    static void click(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        idle();
    }
}
