/*
 * Shows a non-cancelable printing dialog with a progress bar and a percentage text, which the
 * caller updates as a print job advances. The Cancel button reports the request to the host
 * activity if the host implements Listener. The listener is held only between onAttach and
 * onDetach.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.print.PrintJobRunner;

import com.velnofen.mobileprint.R;

import java.util.Optional;

public class ProgressDialog2 extends DialogFragment {
    private ProgressDialog2.Listener listener;
    /**
     * These views are set in onCreateDialog, so updateProgress must not be called before the
     * dialog has been created.
     */
    private ProgressBar progressBar;
    private TextView progressText;

    public static ProgressDialog2 newInstance() {
        Bundle bundle = new Bundle();
        ProgressDialog2 fragment = new ProgressDialog2();

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress_job, null);
        progressBar = view.findViewById(R.id.dialog_progress_job_bar);
        progressText = view.findViewById(R.id.dialog_progress_job_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                                .setTitle(R.string.dialog_printing)
                                .setMessage(R.string.send_message)
                                .setView(view)
                                .setNegativeButton(android.R.string.cancel, this::onClick);
        // Back presses and outside touches cannot dismiss the dialog; only the Cancel button
        // closes it.
        setCancelable(false);
        return builder.create();
    }

    public void updateProgress(PrintJobRunner.PrintProgress progress) {
        int value = progress.getPercent();

        // The bar is scaled from 0 to 100 so the percent maps directly onto it. For example, 42
        // sets the bar to 42 of 100 and the text to 42%.
        progressBar.setMax(100);
        progressBar.setProgress(value);
        progressText.setText(value + "%");
    }

    protected void onClick(DialogInterface dialog, int which) {
        /*
         * Acknowledge the cancel request.
         */
        Optional.ofNullable(listener).ifPresent(
                ProgressDialog2.Listener::onCancelled
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (context instanceof ProgressDialog2.Listener)
                ? (ProgressDialog2.Listener) context : null;
    }

    public interface Listener {
        void onCancelled();
    }
}
