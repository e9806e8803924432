/*
 * Shows a dialog for naming an NFC-discovered printer, either a new one (name plus Wi-Fi setting)
 * or an existing one (an NfcPrinter). One of the two factory methods must create the fragment,
 * because onCreateDialog and onClick read everything from its arguments. The dialog reuses the
 * direct-input printer layout with the address field turned into a read-only SSID display.
 * Pressing OK sends the edited name, the stored setting or printer, and the target request code to
 * the host activity, which must implement Listener to receive it.
 */
package com.velnofen.mobileprint.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.NfcPrinter;
import com.velnofen.mobileprint.model.network.WifiConnectionSetting;

public class NfcRegisterDialogFragment extends DialogFragment {

    private static final String VALUE_NAME_KEY = "name";
    private static final String VALUE_TYPE_KEY = "type";
    private static final String VALUE_PRINTER_KEY = "printer" ;
    private static final String VALUE_SETTING_KEY = "setting";
    private static final String TITLE_KEY = "title" ;

    /**
     * The stored Type decides which Listener callback onClick invokes; anything other than ADD,
     * including a missing value, takes the edit path.
     */
    protected enum Type { ADD, EDIT }

    /**
     * The host activity implements this; name is the text in the name field when OK was pressed,
     * and requestCode is the fragment's target request code.
     */
    public interface Listener {
        void onAddNfcPrinter(String name, WifiConnectionSetting setting, int requestCode);
        void onEditNfcPrinter(String name, NfcPrinter printer, int requestCode);
    }

    /**
     * Stores only the printer, type and title, so onCreateDialog takes its name and SSID from the
     * printer, and onClick hands that same printer back.
     */
    public static NfcRegisterDialogFragment newEditInstance(NfcPrinter printer) {
        Bundle args = new Bundle();
        args.putSerializable(VALUE_PRINTER_KEY, printer);
        args.putSerializable(VALUE_TYPE_KEY, Type.EDIT);
        args.putInt( TITLE_KEY , R.string.edit );

        NfcRegisterDialogFragment instance = new NfcRegisterDialogFragment();
        instance.setArguments(args);

        return instance;
    }
    /**
     * Stores no printer, which makes onCreateDialog take the add branch and read the name and
     * Wi-Fi setting straight from the arguments.
     */
    public static NfcRegisterDialogFragment newAddInstance( String device_name , WifiConnectionSetting wifi_setting ) {

        Bundle args = new Bundle();
        args.putString(VALUE_NAME_KEY, device_name );
        args.putSerializable( VALUE_SETTING_KEY, wifi_setting );
        args.putSerializable(VALUE_TYPE_KEY, Type.ADD);
        args.putInt( TITLE_KEY , R.string.dialog_printer_add );

        NfcRegisterDialogFragment instance = new NfcRegisterDialogFragment();
        instance.setArguments(args);

        return instance;
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that doesn't implement Listener leaves this null, and onClick then ignores OK.
        listener = (context instanceof Listener) ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so a detached fragment holds no reference to the old activity.
        listener = null;
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String device_name;
        final WifiConnectionSetting wifi_setting ;

        // The printer's presence, not the stored Type, selects where the initial name and SSID
        // come from.
        NfcPrinter printer =(NfcPrinter) getArguments().getSerializable(VALUE_PRINTER_KEY);
        if( printer == null ) {
            device_name = getArguments().getString(VALUE_NAME_KEY);
            wifi_setting = (WifiConnectionSetting)getArguments().getSerializable(VALUE_SETTING_KEY);
        }else{
            device_name = printer.getName();
            wifi_setting = printer.getWifiConnectionSetting();
        }

        // Create and initialize the content view.
        View contentView = View.inflate(getContext(), R.layout.dialog_printer_direct_input, null);
        EditText nameEditText = contentView.findViewById(R.id.dialog_printer_direct_input_printer_name_edit_text);
        nameEditText.setText(device_name);

        // Reuse the ip address field as a read-only SSID field.
        EditText ssidView = contentView.findViewById(R.id.dialog_printer_direct_input_printer_ip_edit_text);
        // An empty filter array replaces any input filters the layout put on the address field, so
        // the SSID text is shown unchanged.
        ssidView.setFilters(new InputFilter[0]);
        ssidView.setText(wifi_setting.getSsid());
        // Disabled so the user can see but not edit the SSID; only the name is editable.
        ssidView.setEnabled(false);

        TextView ssidLabelView = contentView.findViewById(R.id.dialog_printer_direct_input_printer_ip_label);
        ssidLabelView.setText(getString(R.string.device_SSID));

        int title = getArguments().getInt( TITLE_KEY );

        // The text is read when OK is pressed, so the callback receives the user's edits, not the
        // initial name.
        DialogInterface.OnClickListener positiveClickListener = (dialog, which) -> onClick( nameEditText.getText().toString() );

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();

        return dialog;
    }
    protected Listener getListener() {
        return listener;
    }

    protected void onClick(@NonNull String name) {
        Bundle args = getArguments();
        // Without a listener or arguments there is nowhere to send the result, so OK just closes
        // the dialog.
        if (getListener() == null || args == null) {
            return;
        }

        // This is 0 when no target fragment was set.
        int requestCode = getTargetRequestCode();
        Type type = (Type) args.getSerializable(VALUE_TYPE_KEY);

        // Any exception from the cast or the listener is printed and swallowed, so the dialog
        // still closes normally.
        try {
            if (type == Type.ADD) {

                WifiConnectionSetting connSetting = (WifiConnectionSetting)args.getSerializable(VALUE_SETTING_KEY);
                getListener().onAddNfcPrinter(
                        name,
                        connSetting,
                        requestCode);
            } else {

            NfcPrinter nfcPrinter = (NfcPrinter)args.getSerializable(VALUE_PRINTER_KEY);
                getListener().onEditNfcPrinter(
                        name,
                        nfcPrinter,
                        requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected View createView(@NonNull String name, @Nullable String ssid) {
        View contentView = View.inflate(getContext(), R.layout.dialog_printer_direct_input, null);
        EditText nameEditText = contentView.findViewById(R.id.dialog_printer_direct_input_printer_name_edit_text);
        EditText ssidEditView = contentView.findViewById(R.id.dialog_printer_direct_input_printer_ip_edit_text);

        nameEditText.setText(name);
        ssidEditView.setFilters(new InputFilter[0]);
        ssidEditView.setText(ssid);
        ssidEditView.setEnabled(false);

        TextView ssidLabelView = contentView.findViewById(R.id.dialog_printer_direct_input_printer_ip_label);
        ssidLabelView.setText(getString(R.string.device_SSID));

        return contentView;
    }

}
