/*
 * Shows a progress dialog that back presses and outside touches cannot close, with a cancel button
 * that tells the host activity through CancelListener. The listener is taken from the context in
 * onAttach when it implements that interface and cleared in onDetach.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

public class WaitDialogFragment extends DialogFragment
{
    // ----------------------------------------
    // Public
    //   static newInstance()
    // Protected
    //   onDetach()
    //   onCreateDialog(Bundle savedInstanceState)
    //   onCancelClicked(DialogInterface dialog, int which)
    //   onAttach(Context context)
    // ----------------------------------------
    public static WaitDialogFragment newInstance()
    {
        Bundle bundle = new Bundle();
        WaitDialogFragment fragment = new WaitDialogFragment();
        // An empty Bundle, so getArguments is never null for instances made here.
        fragment.setArguments(bundle);

        return fragment;
    }

    // ----------------------------------------
    // State (DialogFragment)
    // ----------------------------------------
    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
    }

    // ----------------------------------------
    // Event (Listener)
    // ----------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getContext();
        // Converts the large-margin dimension to pixels so the spinner gets equal padding on every
        // side.
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin_large);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.wait_message)
                .setView(progressBar)
                .setNegativeButton(android.R.string.cancel, this::onCancelClicked)
                .setCancelable(false)
                .create();
        // The fragment's own flag is set as well, because DialogFragment applies its cancelable
        // state to the dialog it shows; back presses and outside touches then do nothing.
        setCancelable(false);

        return dialog;
    }

    protected void onCancelClicked(DialogInterface dialog, int which)
    {
        // The dialog closes after the click either way; without a listener nobody learns of the
        // cancel.
        if (null != listener) {
            listener.onCancelled();
        }
    }

    // ----------------------------------------
    // Activity Listener (DialogFragment.onAttach)
    // ----------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof CancelListener) {
            this.listener = (CancelListener) context;
        }
        else {
            this.listener = null;
        }
    }

    // ----------------------------------------
    // Interface
    // ----------------------------------------
    public interface CancelListener {
        void onCancelled();
    }

    // ----------------------------------------
    // Members
    // ----------------------------------------
    private CancelListener listener;
}
