/*
 * Lets the user edit a printer's color and duplex support with two check boxes, and reports the
 * result to the hosting context. newInstance puts the Printer and the current DeviceOption into
 * the arguments as Serializable values, and onCreateDialog reads them back to preset the boxes. OK
 * builds a new DeviceOption from the boxes, the neutral button asks the host to refresh that
 * printer's option, and Cancel only closes the dialog.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.DeviceOption;
import com.velnofen.mobileprint.model.Printer;

/**
 * デバイスオプション選択ダイアログフラグメント
 * デバイスがカラー印刷か、両面印刷かを切り替える。
 */
public class DeviceOptionDialogFragment extends DialogFragment {

    /**
     * 画面から通知を受け取るリスナー
     */
    public interface Listener {

        /**
         * デバイスオプション変更時の処理
         * @param printer デバイス
         * @param deviceOption 設定するデバイスオプション
         */
        void onDeviceOptionChanged(Printer printer, DeviceOption deviceOption);

        /**
         * デバイスオプションの更新を要求された際の処理
         * @param printer デバイス
         */
        void onRequestUpdateDeviceOption(Printer printer);
    }

    private static final String KEY_PRINTER = "printer";

    private static final String KEY_OPTION = "device option";

    private Listener listener;

    /**
     * DeviceOptionダイアログを生成して返す。
     *
     * @param printer デバイス
     * @param deviceOption デバイスオプション
     * @return インスタンスを格納したDeviceOptionDialogFragment
     */
    public static DeviceOptionDialogFragment newInstance(Printer printer, DeviceOption deviceOption) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_PRINTER, printer);
        args.putSerializable(KEY_OPTION, deviceOption);

        DeviceOptionDialogFragment fragment = new DeviceOptionDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both values come from the arguments set in newInstance, and the printer is carried
        // unchanged into both button callbacks.
        Printer printer = (Printer) getArguments().getSerializable(KEY_PRINTER);
        DeviceOption option = (DeviceOption) getArguments().getSerializable(KEY_OPTION);

        // レイアウトの作成
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_option, null);
        CheckBox colorBox = view.findViewById(R.id.dialog_device_option_color);
        // The boxes start from the current option, so pressing OK without changes reports the same
        // flags back.
        colorBox.setChecked(option.canColorPrint());
        CheckBox duplexBox = view.findViewById(R.id.dialog_device_option_duplex);
        duplexBox.setChecked(option.canDuplexPrint());

        // Dialogの作成
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.device_option)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int i) -> {
                    onPositiveButtonClick(view, printer);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.update_device_option, (DialogInterface dialogInterface, int i) -> {
                    onNeutralButtonClick(printer);
                });

        return dialog.create();
    }

    protected void onPositiveButtonClick(View view, Printer printer) {
        // The boxes are read again from the view at tap time, so the result reflects whatever the
        // user toggled.
        boolean isColorSupport = ((CheckBox) view.findViewById(R.id.dialog_device_option_color)).isChecked();
        boolean isDuplexSupport = ((CheckBox) view.findViewById(R.id.dialog_device_option_duplex)).isChecked();

        // A new DeviceOption is built instead of changing the one held in the arguments.
        DeviceOption deviceOption = new DeviceOption(isColorSupport, isDuplexSupport);

        if (listener != null) {
            listener.onDeviceOptionChanged(printer, deviceOption);
        }
    }

    /**
     * Only forwards the printer; the dialog itself changes no option here.
     */
    protected void onNeutralButtonClick(Printer printer) {
        if (listener != null) {
            listener.onRequestUpdateDeviceOption(printer);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // コンテキストがリスナーを実装しているかどうかを確認する
        listener = (context instanceof Listener) ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach stops callbacks to a host that is no longer attached.
        listener = null;
    }
}
