/*
 * Shows a modal confirm dialog whose title, message and button labels travel in the fragment
 * arguments, so they survive the fragment being recreated. Use newInstance or
 * newInstanceWithNegative rather than the bare constructor, because onCreateDialog reads every
 * label from getArguments. Button clicks are forwarded to the host context when it implements
 * ConfirmListener; the link is made in onAttach and dropped in onDetach.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    private ConfirmListener listener = null;

    public interface ConfirmListener {
        void onPositive(DialogFragment dialog);

        void onNegative(DialogFragment dialog);
    }

    private void onPositiveClicked(DialogInterface dlg, int type) {
        if (listener != null) {
            listener.onPositive(this);
        }
    }

    private void onNegativeClicked(DialogInterface dlg, int type) {
        if (listener != null) {
            listener.onNegative(this);
        }
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String positive) {
        // A null negative label means onCreateDialog adds no negative button, so the dialog offers
        // a single choice.
        return newInstanceWithNegative(title, message, positive, null);
    }

    public static ConfirmDialogFragment newInstanceWithNegative(String title, String message, String positive, String negative) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putString("message", message);
        arg.putString("positive", positive);
        arg.putString("negative", negative);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        String title = arg.getString("title");
        String message = arg.getString("message");
        String positive = arg.getString("positive");
        String negative = arg.getString("negative");

        // Both the fragment and the builder are made non-cancelable, so back presses and outside
        // touches do not dismiss it; only a button closes it.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, (dialog, which) -> onPositiveClicked(dialog, which));

        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> onNegativeClicked(dialog, which));
        }

        return builder.create();
    }

    public ConfirmListener getListener() {
        return listener;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // A host that does not implement ConfirmListener leaves the listener null, and clicks then
        // close the dialog without any callback.
        this.listener = (c instanceof ConfirmListener ? (ConfirmListener) c : null);
    }
}
