/*
 * Shows an edit box prefilled with the device name read from ScanSettingRepository and, when the
 * register button is tapped, passes the typed text to the hosting context's Listener. The listener
 * is taken from the context in onAttach and cleared in onDetach. The fragment does not store the
 * name itself; saving is left to the host.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.repository.ScanSettingRepository;

/**
 * デバイス名の設定画面Dialog
 */
public class DestinationNameSettingDialogFragment extends DialogFragment {

    private static final String TAG = "DestinationNameSettingDialogFragment";

    /**
     * ダイアログ用のリスナー。
     */
    private Listener listener;

    /**
     * リスナーのインターフェース定義
     */
    public interface Listener {
        /**
         * デバイス名が変更された時の処理
         * @param deviceName 設定するデバイス名
         */
        void onDestinationNameChanged(String deviceName);
    }

    public static DestinationNameSettingDialogFragment newInstance() {
        return new DestinationNameSettingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ScanSettingRepository scanSettingRepository = new ScanSettingRepository(getContext());
        // The stored name is read each time the dialog is built, so reopening it shows the latest
        // saved value.
        String deviceName = scanSettingRepository.getDeviceName();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View modelEditView = layoutInflater.inflate(R.layout.dialog_model, null);
        final EditText editText = modelEditView.findViewById(R.id.dialog_edit);
        editText.setText(deviceName);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_change_name)
                .setView(modelEditView)
                .setPositiveButton(R.string.job_register,
                        (dialogInterface, i) -> {
                            // The text is passed exactly as typed, so an empty string reaches the
                            // listener unchanged.
                            String inputString = editText.getText().toString();
                            onPositiveButtonClicked(inputString);
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onPositiveButtonClicked(String deviceName) {
        // With no host listener, the typed name is discarded.
        if (listener != null) {
            listener.onDestinationNameChanged(deviceName);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // コンテキストがリスナーを実装しているかどうかを確認する
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            // A host that does not implement Listener still gets the dialog, but the register
            // button then only closes it.
            listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
