/*
 * Lets the user edit the stored model name. The dialog pre-fills a text field with
 * ScanPreferences.getModelName and, on the positive button, passes the typed text to the host. The
 * host receives it only if its context implements ModelNameListener, linked in onAttach and
 * cleared in onDetach. The fragment itself writes nothing back to ScanPreferences.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import settings.ScanPreferences;

public class ModelNameDialogFragment extends DialogFragment {
    private ModelNameListener listener;

    public interface ModelNameListener {
        public void onNameChanged(String newName);
    }

    private void onPositiveClicked(EditText edit, DialogInterface dlg, int type) {
        // The text is sent exactly as typed, including an empty string; no trimming or validation
        // happens here.
        notifyNameChanged(edit.getText().toString());
    }

    public static ModelNameDialogFragment newInstance() {
        ModelNameDialogFragment dlg = new ModelNameDialogFragment();
        return dlg;
    }

    private void notifyNameChanged(String newName) {
        if (listener != null) {
            listener.onNameChanged(newName);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ScanPreferences pref = new ScanPreferences(getContext());
        String currentName = pref.getModelName();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_model, null);
        EditText edit = view.findViewById(R.id.dialog_edit);
        edit.setText(currentName);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_change_name)
                .setView(view)
                .setPositiveButton(R.string.job_register, (dialog, which) -> onPositiveClicked(edit, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.listener = (c instanceof ModelNameListener ? (ModelNameListener) c : null);
    }

}
