/*
 * Shows a blocking, buttonless spinner dialog that the user cannot dismiss; the code that shows it
 * must dismiss it.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getContext());
        // Top and bottom padding of 100 pixels give the spinner room inside the otherwise empty
        // dialog.
        progressBar.setPadding(0, 100, 0, 100);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(progressBar).setCancelable(false);
        // This is set on the fragment as well as the builder, so back presses and outside touches
        // don't dismiss it.
        setCancelable(false);

        return builder.create();
    }
}
