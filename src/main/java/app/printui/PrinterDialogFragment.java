package app.printui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

import app.network.WifiCredentials;
import app.print2.AuthPrinter;

/**
 * The PrinterDialogFragment is used to add or edit a printer item.
 */
public class PrinterDialogFragment extends DialogFragment
{

    /**
     * Callback listener for the add / edit operation
     */
    public interface PrinterDialogListener
    {

        /**
         * Called when the user selects OK on the AddPrinter dialog.
         *
         * @param name    printer name
         * @param setting printer Wi-Fi credentials
         */
        void onPrinterAdded(String name, WifiCredentials setting, int requestCode);

        /**
         * Called when the user selects OK on the EditPrinter dialog.
         *
         * @param name         modified Printer-Name
         * @param authPrinter original printer
         */
        void onPrinterEdited(String name, AuthPrinter authPrinter, int requestCode);
    }

    /**
     * Set in onAttach and cleared in onDetach. It is null when the host does not implement the
     * interface.
     */
    private PrinterDialogListener listener;

    /**
     * Whether this is an AddPrinter or EditPrinter dialog
     */
    protected enum PrinterDialogType
    {
        ADD, EDIT
    }

    /**
     * Handles the callback from the OK button click to dispatch to the listener
     * (owner of the dialog)
     */
    private void onPositiveClicked(EditText nameField, DialogInterface dialog, int which)
    {
        String name = nameField.getText().toString();
        submit(name);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    /**
     * Creates a new AddPrinter dialog instance
     *
     * @param printerName The name of the SSID / Printer name
     * @param setting      The Wi-Fi credentials
     * @return A new Dialog instance
     */
    public static PrinterDialogFragment newAddInstance(String printerName, WifiCredentials setting)
    {
        Bundle args = new Bundle();
        args.putString("name", printerName);
        args.putSerializable("setting", setting);
        // An ADD dialog carries a name and credentials, while EDIT carries the printer. "type"
        // decides which of them submit reads.
        args.putSerializable("type", PrinterDialogType.ADD);
        args.putInt("title", R.string.dialog_printer_add);

        PrinterDialogFragment dialog = new PrinterDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Creates a new EditPrinter dialog instance.
     *
     * @param authPrinter Printer to edit
     * @return A new Dialog instance
     */
    public static PrinterDialogFragment newEditInstance(AuthPrinter authPrinter)
    {
        Bundle args = new Bundle();
        args.putSerializable("printer", authPrinter);
        args.putSerializable("type", PrinterDialogType.EDIT);
        args.putInt("title", R.string.edit);

        PrinterDialogFragment dialog = new PrinterDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Either an existing printer or a name and credentials are passed
        AuthPrinter authPrinter = (AuthPrinter) getArguments().getSerializable("printer");

        // If a printer argument is present, the name and credentials come from it. Otherwise they
        // come from the separate arguments.
        String name = (null == authPrinter) ? getArguments().getString("name") : authPrinter.getName();
        WifiCredentials credentials = (null == authPrinter) ? (WifiCredentials) getArguments().getSerializable("setting")
                : authPrinter.getCredentials();

        View dialogView = View.inflate(getContext(), R.layout.dialog_printer_direct_input,null);

        final EditText nameField = dialogView.findViewById(R.id.dialog_printer_direct_input_printer_name_edit_text);
        nameField.setText(name);

        final EditText ipField = dialogView.findViewById(R.id.dialog_printer_direct_input_printer_ip_edit_text);
        // An empty array removes any input filters set in the layout.
        ipField.setFilters(new InputFilter[]{});
        // credentials must be non-null here, whether they come from the printer or from "setting".
        ipField.setText(credentials.getSsid());
        ipField.setEnabled(false);

        TextView label = dialogView.findViewById(R.id.dialog_printer_direct_input_printer_ip_label);
        // The IP field is reused to show the SSID read-only, so its label is replaced.
        label.setText(getString(R.string.device_SSID));

        int title = getArguments().getInt("title");

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(nameField, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
    }

    protected PrinterDialogListener getListener()
    {
        return listener;
    }

    protected void submit(String name)
    {
        Bundle args = getArguments();

        if (getListener() != null && args != null)
        {
            // This stays 0 unless a target was set on the fragment.
            int requestCode = getTargetRequestCode();
            PrinterDialogType dialogType = (PrinterDialogType) args.getSerializable("type");

            try
            {
                // Any type other than ADD, including null, is handled as EDIT.
                if (dialogType == PrinterDialogType.ADD)
                {

                    WifiCredentials setting = (WifiCredentials) args.getSerializable("setting");
                    getListener().onPrinterAdded(name, setting, requestCode);
                }
                else
                { // EDIT

                    AuthPrinter authPrinter = (AuthPrinter) args.getSerializable("printer");
                    getListener().onPrinterEdited(name, authPrinter, requestCode);
                }
            }
            catch (Exception e)
            {
                // Exceptions from the listener are caught and printed, so the dialog still closes.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        listener = (context instanceof PrinterDialogListener) ? (PrinterDialogListener) context : null;
    }
}
