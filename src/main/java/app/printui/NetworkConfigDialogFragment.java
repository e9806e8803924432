/*
 * Asks the user to agree to a network configuration change, with a checkbox and a text label below
 * the message. OK stores the checkbox state as the never-ask flag in CommonSettingsStore and then
 * calls the listener's onPositive; No only calls onNegative. Back and outside touches cannot
 * dismiss the dialog, so only these two buttons end it.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

import settings.CommonSettingsStore;

public class NetworkConfigDialogFragment extends ConfirmDialogFragment {
    /**
     * Listener for when they choose no.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        notifyCancel();
    }

    /**
     * Listener for when they agree.
     *
     * @param cbUseNeverAsk is the view that has a checkbox to specify whether to use this value
     */
    private void onAgreeClicked(CheckBox cbUseNeverAsk, DialogInterface dialog, int which) {
        // The checkbox is read at click time through the reference captured by the lambda in
        // onCreateDialog.
        saveAgreement(cbUseNeverAsk.isChecked());
    }

    private void notifyCancel() {
        if (getListener() != null) {
            getListener().onNegative(this);
        }
    }

    private void saveAgreement(boolean neverAskAgain) {
        // Save flag in settings
        new CommonSettingsStore(getContext()).setNeverAskChangeNetworkConfig(neverAskAgain);

        // Notify the listener of the agreement.
        if (getListener() != null) {
            getListener().onPositive(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is built in code. LinearLayout defaults to horizontal, so the checkbox sits
        // left of its label.
        LinearLayout view = new LinearLayout(getContext());
        CheckBox cb = new CheckBox(getContext());

        TextView textView = new TextView(getContext());
        textView.setText(getString(R.string.dialog_preview1_about_pdf_check_message));

        view.addView(cb);
        view.addView(textView);

        setCancelable(false);
        return new AlertDialog.Builder(getContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_agree_to_change_network_config)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> onAgreeClicked(cb, d, w))
                .setNegativeButton(android.R.string.no, this::onNegativeClicked)
                .create();
    }
}
