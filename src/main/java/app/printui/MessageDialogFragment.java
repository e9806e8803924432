/*
 * Shows a title and message, both string resources, with a single OK button. Both ids and a
 * cancelable flag are kept in the fragment arguments, so they survive recreation. When OK is
 * pressed, the hosting context is notified through MessageDialogListener if it implements that
 * interface, with the target request code passed along.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment
{

    public interface MessageDialogListener
    {
        void onMessageDismissed(int requestCode);
    }

    private MessageDialogListener listener;

    protected void onOkClicked(DialogInterface dialog, int which)
    {
        if (null != listener)
        {
            // getTargetRequestCode returns 0 when no target fragment was set.
            listener.onMessageDismissed(getTargetRequestCode());
        }
    }

    /**
     * Factory method to create a new, non-cancelable instance of the dialog fragment
     *
     * @param title   string resource id of the title
     * @param message string resource id of the message
     * @return a new dialog instance
     */
    public static MessageDialogFragment newInstance(int title, int message)
    {
        return newInstanceWithCancelable(title, message, false);
    }

    public static MessageDialogFragment newInstanceWithCancelable(int title, int message, boolean cancelable)
    {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putBoolean("KEY_CANCELABLE", cancelable);
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = requireArguments();
        // Two flags are set: the fragment's flag decides whether Back and outside touches dismiss
        // the DialogFragment, and the builder's flag covers the AlertDialog itself.
        setCancelable(args.getBoolean("KEY_CANCELABLE"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setCancelable(args.getBoolean("KEY_CANCELABLE"))
                .create();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only the attaching context is checked, so a parent fragment that implements the
        // interface gets no callback.
        listener = (context instanceof MessageDialogListener) ? (MessageDialogListener) context : null;
    }
}
