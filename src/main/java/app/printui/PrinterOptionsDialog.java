/*
 * Lets the user view and change one printer's color, duplex and page description language options.
 * newInstance stores the printer and its current capabilities as serializable arguments, and
 * onCreateDialog fills two check boxes and a spinner from them. OK reads the widgets back into a
 * new PrinterCapabilities and passes it, with the printer, to the host's Listener. The neutral
 * button instead asks the host to update the options for that printer, and Cancel only dismisses.
 * The listener exists only between onAttach and onDetach, and only when the host implements
 * Listener.
 */
package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.print2.FileType;
import app.print2.Printer2;
import app.print2.PrinterCapabilities;

import com.velnofen.mobileprint.R;

public class PrinterOptionsDialog extends DialogFragment {
    private PrinterOptionsDialog.Listener listener;

    private void onOkClicked(View view, Printer2 printer, DialogInterface dialog, int which) {
        notifyConfirm(view, printer);
    }

    private void onUpdateClicked(Printer2 printer, DialogInterface dialog, int which) {
        notifyUpdate(printer);
    }

    public static PrinterOptionsDialog newInstance(Printer2 printer, PrinterCapabilities deviceOption) {
        Bundle b = new Bundle();
        b.putSerializable("printer", printer);
        b.putSerializable("device option", deviceOption);
        PrinterOptionsDialog caller = new PrinterOptionsDialog();
        caller.setArguments(b);
        return caller;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both arguments are required; if the capabilities object is missing, the first setChecked
        // call fails.
        Printer2 printer = (Printer2) getArguments().getSerializable("printer");
        PrinterCapabilities deviceOption = (PrinterCapabilities) getArguments().getSerializable("device option");
        View Dialog = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_device_option, null);
        CheckBox Cbox = findColorCheckBox(Dialog);
        Cbox.setChecked(deviceOption.getCanColorPrint());
        CheckBox duplexCbox = findDuplexCheckBox(Dialog);
        duplexCbox.setChecked(deviceOption.getCanDuplexPrint());
        Spinner pdlSpinner = findPdlSpinner(Dialog);
        // The selection is made by enum position, so the spinner's entries must be listed in the
        // same order as FileType's constants. For example, the constant with ordinal 2 selects the
        // third entry.
        pdlSpinner.setSelection(deviceOption.getPdl().ordinal());
        // The inflated view is captured by the OK handler, so notifyConfirm can read the widgets
        // after the user has edited them.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.device_option)
                .setView(Dialog)
                .setPositiveButton(android.R.string.ok, (dialog, which)
                        -> onOkClicked(Dialog, printer, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.update_device_option, (dialog, which)
                        -> onUpdateClicked(printer, dialog, which))
                .create();
    }

    protected CheckBox findColorCheckBox(View dialog) {
        return dialog.findViewById(R.id.dialog_device_option_color);
    }

    protected Spinner findPdlSpinner(View dialog) {
        return dialog.findViewById(R.id.dialog_device_opion_pdl);
    }

    protected CheckBox findDuplexCheckBox(View dialog) {
        return dialog.findViewById(R.id.dialog_device_option_duplex);
    }

    protected void notifyUpdate(Printer2 printer) {
        if (listener != null) {
            listener.onOptionsUpdate(printer);
        }
    }

    protected void notifyConfirm(View dialogView, Printer2 printer) {
        boolean colorPrint = findColorCheckBox(dialogView).isChecked();
        boolean DuplexPrint = findDuplexCheckBox(dialogView).isChecked();
        // The spinner's displayed text must equal a FileType constant name exactly, or valueOf
        // throws IllegalArgumentException.
        FileType pdl = FileType.valueOf(findPdlSpinner(dialogView).getSelectedItem().toString());

        // The widgets are read even when no listener is attached; only the callback is skipped.
        if (listener != null) {
            listener.onOptionsConfirmed(printer, new PrinterCapabilities(colorPrint, DuplexPrint, pdl));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof Listener ? (Listener) context : null;
    }

    public interface Listener {
        void onOptionsConfirmed(Printer2 printer, PrinterCapabilities deviceOption);
        void onOptionsUpdate(Printer2 printer);
    }
}
