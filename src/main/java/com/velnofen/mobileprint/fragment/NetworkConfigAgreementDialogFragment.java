/*
 * Asks the user to agree to a network configuration change and offers a check box. On OK, the
 * check box state is saved through CommonSettingRepository, and then the host is notified through
 * the Listener inherited from ConfirmDialogFragment. The layout is built in code, and
 * onCreateDialog is overridden, so the parent's arguments are not used.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.repository.CommonSettingRepository;

/**
 * ネットワーク設定変更の同意ダイアログ
 */
public class NetworkConfigAgreementDialogFragment extends ConfirmDialogFragment {

    private static final String TAG = "NetworkConfigAgreementDialogFragment";

    public static NetworkConfigAgreementDialogFragment newInstance() {
        return new NetworkConfigAgreementDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The check box and its label sit side by side, since a new LinearLayout is horizontal by
        // default.
        LinearLayout layout = new LinearLayout(getContext());
        CheckBox warningCheckBox = new CheckBox(getContext());
        TextView warningMessage = new TextView(getContext());
        warningMessage.setText(getString(R.string.dialog_preview1_about_pdf_check_message));
        layout.addView(warningCheckBox);
        layout.addView(warningMessage);

        AlertDialog.Builder ab = new AlertDialog.Builder(getContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_agree_to_change_network_config)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveButtonClicked(warningCheckBox.isChecked()))
                .setNegativeButton(android.R.string.no, (dialog, which) -> onNegativeButtonClicked());
        return ab.create();
    }

    /**
     * OKボタンがタップされた時の処理
     * @param shouldNeverAskCheckBoxChecked 表示しないチェックボックス。ダイアログ表示の際は除外するか否か
     */
    private void onPositiveButtonClicked(boolean shouldNeverAskCheckBoxChecked) {
        CommonSettingRepository commonSettingRepository = new CommonSettingRepository(getContext());
        // The check box state is stored before the callback, so the host already sees the saved
        // preference when it reacts.
        commonSettingRepository.storeNeverAskChangeNetworkConfig(shouldNeverAskCheckBoxChecked);
        if (getListener() != null) {
            getListener().onConfirmDialogPositiveButtonClicked(this);
        }
    }

    private void onNegativeButtonClicked() {
        // Declining stores nothing, so the saved preference keeps its previous value.
        if (getListener() != null) {
            getListener().onConfirmDialogNegativeButtonClicked(this);
        }
    }
}
