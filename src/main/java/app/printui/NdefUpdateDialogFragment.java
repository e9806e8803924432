/*
 * Asks the user to confirm a tag update and, on OK, hands the NdefProvider given to newInstance
 * back to the host. The provider travels as a Parcelable in the fragment arguments, so
 * notifyProviderSelected reads it back from there rather than from a field. onAttach casts the
 * host context to UpdateListener.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import app.print2.NdefProvider;

public class NdefUpdateDialogFragment extends DialogFragment {
    private UpdateListener listener;

    private void onPositiveClicked(DialogInterface dlg, int type) {
        notifyProviderSelected();
    }

    public interface UpdateListener {
        void onProviderSelected(NdefProvider provider);
    }

    public static NdefUpdateDialogFragment newInstance(NdefProvider provider) {
        NdefUpdateDialogFragment dlg = new NdefUpdateDialogFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("ndefprovider", provider);
        dlg.setArguments(arg);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_tag_update)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    onPositiveClicked(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();

        return alert;
    }

    protected void notifyProviderSelected() {
        try {
            // Any exception here is printed and swallowed, including a NullPointerException when
            // onAttach set no listener, so OK then just closes the dialog.
            listener.onProviderSelected(getArguments().getParcelable("ndefprovider"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        try {
            // A context that is not an UpdateListener throws ClassCastException, which is printed
            // and leaves listener null.
            listener = (UpdateListener) c;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

}
