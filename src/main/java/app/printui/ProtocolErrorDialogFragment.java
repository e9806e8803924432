/*
 * Shows an alert with a message and three buttons and reports which one was pressed to the host
 * activity. newInstance and newInstanceWithButtons store string resource ids in the arguments, and
 * onCreateDialog reads them back through requireArguments. Each button maps to one ErrorEvent.
 * handleEvent forwards the event together with this fragment to an ErrorEventListener captured in
 * onAttach, and drops it when the host does not implement that interface.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

public class ProtocolErrorDialogFragment extends DialogFragment
{
    // ----------------------------------------
    // constants
    // ----------------------------------------
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_POSITIVE = "KEY_POSITIVE";
    private static final String KEY_NEGATIVE = "KEY_NEGATIVE";

    // ----------------------------------------
    // Public
    // ----------------------------------------
    public static ProtocolErrorDialogFragment newInstance(int messageid, int posString)
    {
        // The negative button defaults to the platform cancel label.
        return newInstanceWithButtons(messageid, posString, android.R.string.cancel);
    }

    public static ProtocolErrorDialogFragment newInstanceWithButtons(int messageid, int posString, int negString)
    {
        // All three values are string resource ids, resolved only when the dialog is built.
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MESSAGE, messageid);
        bundle.putInt(KEY_POSITIVE, posString);
        bundle.putInt(KEY_NEGATIVE, negString);

        ProtocolErrorDialogFragment fragment = new ProtocolErrorDialogFragment();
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
        // requireArguments throws IllegalStateException when the fragment was not created through
        // a factory method.
        Bundle bundle = requireArguments();

        // The positive and negative labels come from the arguments, while the neutral button
        // always shows the settings label; each button also dismisses the dialog after its handler
        // runs.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(bundle.getInt(KEY_MESSAGE))
                .setPositiveButton(bundle.getInt(KEY_POSITIVE), this::onPositiveClicked)
                .setNegativeButton(bundle.getInt(KEY_NEGATIVE), this::onNegativeClicked)
                .setNeutralButton(R.string.settings, this::onSettingClicked)
                .create();

        return dialog;
    }

    // リスナー(Activity)に通知
    protected void handleEvent(ErrorEvent eventCode)
    {
        Log.d(TAG, "handleEvent");
        Log.d(TAG, "eventCode = " + eventCode);
        // A null listener means the host does not implement ErrorEventListener or the fragment is
        // detached; the event is then only logged.
        if (null != listener) {
            listener.onErrorEvent(this, eventCode);
        }
    }

    protected void onNegativeClicked(DialogInterface dialog, int which)
    {
        handleEvent(ErrorEvent.NEGATIVE);
    }

    protected void onSettingClicked(DialogInterface dialog, int which)
    {
        handleEvent(ErrorEvent.SETTING);
    }

    protected void onPositiveClicked(DialogInterface dialog, int which)
    {
        handleEvent(ErrorEvent.POSITIVE);
    }

    // ----------------------------------------
    // Activity Listener (DialogFragment.onAttach)
    // ----------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof ErrorEventListener) {
            this.listener = (ErrorEventListener) context;
        }
        else {
            this.listener = null;
        }
    }

    // ----------------------------------------
    // Interface
    // ----------------------------------------
    public interface ErrorEventListener {
        /**
         * dialog is the sending fragment, so one host can tell several of these dialogs apart.
         */
        public void onErrorEvent(ProtocolErrorDialogFragment dialog, ErrorEvent code);
    }

    // ----------------------------------------
    // Enum
    // ----------------------------------------
    public static enum ErrorEvent
    {
        /**
         * POSITIVE, NEGATIVE and SETTING match the positive, negative and neutral buttons in that
         * order.
         */
        POSITIVE,
        NEGATIVE,
        SETTING
    }

    // ----------------------------------------
    // Members
    // ----------------------------------------
    static protected final String TAG = "PrintProtocolErrorDialogFragment";

    private ErrorEventListener listener;

}
