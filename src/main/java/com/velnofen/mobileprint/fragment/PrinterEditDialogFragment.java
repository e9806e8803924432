/*
 * Shows a dialog for adding or editing a network printer's name and description. It reuses the
 * direct-input layout, whose address field holds the description. newInstance stores the printer,
 * which may be null, and a title chosen by Type. onCreateDialog prefills the fields from that
 * printer or from defaults. On OK, the typed text and the original printer go to the host
 * activity's Listener.
 */
package com.velnofen.mobileprint.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.NetworkPrinter;

public class PrinterEditDialogFragment extends DialogFragment {
    public enum Type { ADD, EDIT }

    public interface Listener {
        void onClickAcceptButton(@NonNull String name, @NonNull String description, @Nullable NetworkPrinter printer, int requestCode);
    }

    private static final String VALUE_KEY = "value";
    private static final String TITLE_KEY = "title";

    public static PrinterEditDialogFragment newInstance(@Nullable NetworkPrinter printer, @NonNull Type type) {
        Bundle args = new Bundle();
        args.putSerializable(VALUE_KEY, printer);
        // Only the title depends on Type; whether the fields are prefilled depends only on whether
        // printer is null.
        args.putInt(TITLE_KEY, type == Type.EDIT ? R.string.edit : R.string.dialog_printer_add);

        PrinterEditDialogFragment instance = new PrinterEditDialogFragment();
        instance.setArguments(args);

        return instance;
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (context instanceof Listener) ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    protected Listener getListener() {
        return listener;
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create and initialize the content view.
        View contentView = View.inflate(getContext(), R.layout.dialog_printer_direct_input, null);
        EditText nameEditText = contentView.findViewById(R.id.dialog_printer_direct_input_printer_name_edit_text);
        EditText ipAddressView = contentView.findViewById(R.id.dialog_printer_direct_input_printer_ip_edit_text);

        // A null printer means a new entry: the name gets the default registered-printer string
        // and the description starts empty.
        NetworkPrinter printer = (NetworkPrinter) getArguments().getSerializable(VALUE_KEY);
        if (printer != null) {
            nameEditText.setText(printer.getName());
            ipAddressView.setText(printer.getDescription());
        } else {
            nameEditText.setText(R.string.printer_registered_default_name);
            ipAddressView.setText("");
        }

        // Create Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView)
                .setTitle(getArguments().getInt(TITLE_KEY))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveButtonClicked(nameEditText, ipAddressView, printer))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);

        return builder.create();
    }

    protected void onPositiveButtonClicked(@NonNull EditText nameEditText, @NonNull EditText ipAddressView, @Nullable NetworkPrinter printer) {
        // The fields are read when OK is pressed, and any exception from reading them or from the
        // callback is printed and swallowed, so the dialog still closes.
        try {
            String name = nameEditText.getText().toString();
            String description = ipAddressView.getText().toString();
            getListener().onClickAcceptButton(name, description, printer, getTargetRequestCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
