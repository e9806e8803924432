/*
 * Shows the license text in a dialog that the user can leave only by agreeing or disagreeing. Each
 * button reports the choice to the listener from the ConfirmDialogFragment base and passes this
 * dialog, so the receiver can tell which dialog answered. The text comes from LicenseLoader when
 * the dialog is built.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.print.LicenseLoader;

import com.velnofen.mobileprint.R;

import java.io.IOException;

public class LicenseDialog extends ConfirmDialogFragment {

    private void onPositiveClicked(final DialogInterface dialog, final int i) {
        notifyAgree();
    }

    private void onNegativeClicked(final DialogInterface dialog, final int i) {
        notifyDisagree();
    }

    public static LicenseDialog newInstance() {
        return new LicenseDialog();
    }

    private void notifyDisagree() {
        // Without a listener, the button only dismisses the dialog and the choice is lost.
        if (getListener() != null) {
            getListener().onNegative(LicenseDialog.this);
        }
    }

    private void notifyAgree() {
        if (getListener() != null) {
            getListener().onPositive(LicenseDialog.this);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_licensing, null);
        final TextView licenseTextView = (TextView) view.findViewById(R.id.licenseTextView);

        try {
            // A failed read is printed and leaves the text empty, so the dialog still opens and
            // both buttons still work.
            licenseTextView.setText(LicenseLoader.loadLicenseText(getActivity()));
        } catch (final IOException e) {
            e.printStackTrace();
            licenseTextView.setText("");
        }

        // Not cancelable, so the user must pick agree or disagree to dismiss it. Set on the
        // fragment too, which otherwise makes the dialog cancelable again.
        setCancelable(false);
        return new AlertDialog.Builder(getContext())
                .setTitle("")
                .setView(view)
                .setPositiveButton(R.string.license_agree, this::onPositiveClicked)
                .setNegativeButton(R.string.license_disagree, this::onNegativeClicked)
                .setCancelable(false)
                .create();
    }
}
