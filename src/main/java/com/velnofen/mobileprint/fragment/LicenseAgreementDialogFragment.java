/*
 * Shows the license text in a non-cancelable dialog with agree and disagree buttons, and forwards
 * the choice to the host through the Listener inherited from ConfirmDialogFragment. It overrides
 * onCreateDialog completely, so it needs none of the parent's arguments.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnofen.mobileprint.Message;
import com.velnofen.mobileprint.R;

import java.io.IOException;

/**
 * ライセンス契約書のダイアログフラグメント
 */
public class LicenseAgreementDialogFragment extends ConfirmDialogFragment {

    private static final String TAG = "LicenseAgreementDialogFragment";

    public static LicenseAgreementDialogFragment newInstance() {
        return new LicenseAgreementDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // レイアウトの設定
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View licenseView = layoutInflater.inflate(R.layout.dialog_licensing, null);
        TextView licenseTextView = licenseView.findViewById(R.id.licenseTextView);
        try {
            // If the text cannot be read, the error is printed and the view is left empty, so the
            // dialog still opens.
            String licenseText = Message.getLicenseText(getActivity());
            licenseTextView.setText(licenseText);
        } catch (IOException e) {
            e.printStackTrace();
            licenseTextView.setText("");
        }

        // ダイアログの作成
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext())
                .setTitle("")
                .setView(licenseView)
                .setPositiveButton(R.string.license_agree, (dialogInterface, i) -> onPositiveButtonClicked())
                .setNegativeButton(R.string.license_disagree, (dialogInterface, i) -> onNegativeButtonClicked())
                .setCancelable(false);
        return ab.create();
    }

    /**
     * 同意ボタンがタップされた時の処理
     */
    private void onPositiveButtonClicked() {
        // getListener is null when the host does not implement the parent's Listener, and the tap
        // then only closes the dialog.
        if (getListener() != null) {
            getListener().onConfirmDialogPositiveButtonClicked(this);
        }
    }

    private void onNegativeButtonClicked(){
        // Disagreeing goes to the same host as agreeing, through the negative callback, so the
        // host decides what refusal means.
        if (getListener() != null) {
            getListener().onConfirmDialogNegativeButtonClicked(this);
        }
    }
}
