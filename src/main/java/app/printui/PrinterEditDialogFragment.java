/*
 * Shows an add-or-edit dialog with name and IP fields for a Printer and hands the typed text to
 * the host activity. newInstance stores the printer, which is null when adding, and a title
 * resource chosen by EditMode, and onCreateDialog fills the fields from them. The host becomes the
 * listener in onAttach only if it implements PrinterSaveListener, and onDetach drops it. OK runs
 * submitInput, which passes both strings, the original printer and the target request code to
 * onSave.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import app.print2.Printer;

public class PrinterEditDialogFragment extends DialogFragment
{
    // ----------------------------------------
    // constants
    // ----------------------------------------
    private static final String KEY_VALUE = "value";
    private static final String KEY_TITLE = "title";

    // ----------------------------------------
    // Public
    // ----------------------------------------
    public static PrinterEditDialogFragment newInstance(Printer printer, EditMode mode)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_VALUE, printer);
        // EDIT picks the edit title and ADD picks the add title.
        bundle.putInt(KEY_TITLE,
                (mode == EditMode.EDIT) ? R.string.edit : R.string.dialog_printer_add);

        PrinterEditDialogFragment fragment = new PrinterEditDialogFragment();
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
        // Cleared so the fragment holds no reference to an activity it has left.
        this.listener = null;
    }

    // ----------------------------------------
    // Event (Listener)
    // ----------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getContext();
        final View dialogLayout = View.inflate(
                context,
                R.layout.dialog_printer_direct_input,
                null);

        // widget
        final EditText identity = (EditText)dialogLayout.findViewById(R.id.dialog_printer_direct_input_printer_name_edit_text);
        final EditText host = (EditText)dialogLayout.findViewById(R.id.dialog_printer_direct_input_printer_ip_edit_text);

        // initial values
        String ip = "";
        // A null printer means a new entry: the name field gets the default registered name and
        // the IP field stays empty.
        Printer printer = (Printer) getArguments().getSerializable(KEY_VALUE);
        if (printer != null) {
            identity.setText(printer.getName());
            ip = printer.getIpAddress();
        }
        else {
            identity.setText(R.string.printer_registered_default_name);
        }
        host.setText(ip);

        // alert build
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Cancel has no handler and only closes the dialog; the OK lambda captures the fields and
        // the printer, so onSave receives the field contents as they are at click time.
        dialogBuilder
                .setView(dialogLayout)
                .setTitle(getArguments().getInt(KEY_TITLE))
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> onPositiveClicked(identity, host, printer, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);
        return dialogBuilder.create();
    }

    private void onPositiveClicked(EditText name, EditText host, Printer printer, DialogInterface dialog, int which)
    {
        submitInput(name, host, printer);
    }

    protected PrinterSaveListener getListener()
    {
        return this.listener;
    }

    protected void submitInput(EditText name, EditText host, Printer printer)
    {
        try {
            // Any exception, including the NullPointerException when no listener is attached, is
            // printed and swallowed; getTargetRequestCode is 0 unless the caller set a target
            // fragment.
            getListener().onSave(
                    name.getText().toString(),
                    host.getText().toString(),
                    printer,
                    getTargetRequestCode()
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ----------------------------------------
    // Activity Listener (DialogFragment.onAttach)
    // ----------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an activity implementing PrinterSaveListener receives saves; any other host leaves
        // listener null.
        if (context instanceof PrinterSaveListener) {
            this.listener = (PrinterSaveListener) context;
        }
        else {
            this.listener = null;
        }
    }

    // ----------------------------------------
    // Enum
    // ----------------------------------------
    public enum EditMode
    {
        ADD,
        EDIT
    }

    // ----------------------------------------
    // Interface
    // ----------------------------------------
    public interface PrinterSaveListener
    {
        /**
         * name and ip are the raw field text, untrimmed and possibly empty; printer is the
         * instance passed to newInstance, null when adding.
         */
        public void onSave(String name, String ip, Printer printer, int requestCode);

    }

    // ----------------------------------------
    // Members
    // ----------------------------------------
    private PrinterSaveListener listener;

}
