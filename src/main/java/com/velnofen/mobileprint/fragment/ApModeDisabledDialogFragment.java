/*
 * Shows a non-cancelable alert with a details button and a close button; the details button hands
 * a language ID, a region ID and a search keyword to the hosting context. newInstance stores those
 * three values in the arguments Bundle, onAttach takes the host as Listener, and onClick reads the
 * values back when the button is tapped.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;

/** AP Mode無効時に表示するダイアログクラス */
public class ApModeDisabledDialogFragment extends DialogFragment {
    /**
     * 画面から通知を受け取るリスナー
     */
    public interface Listener {

        /**
         * 詳細ボタンタップ時の処理
         * @param languageId 言語ID
         * @param regionId 地域ID
         * @param searchKeyword キーワード
         */
        void onViewFaqButtonClick(int languageId, int regionId, String searchKeyword);
    }

    /** 言語IDのキー*/
    private static final String LANGUAGE_ID_KEY = "language";

    /** 地域IDのキー*/
    private static final String REGION_ID_KEY = "region";

    /** 検索用キーワードのキー*/
    private static final String SEARCH_KEYWORD_KEY = "keyword";

    /** リスナー*/
    private Listener listener;

    /**
     * インスタンスを生成して返す
     * @param languageId 言語ID
     * @param regionId 地域ID
     * @param searchKeyword キーワード
     * @return ApModeDisabledDialogFragment
     */
    public static ApModeDisabledDialogFragment newInstance(int languageId, int regionId, String searchKeyword) {
        ApModeDisabledDialogFragment fragment = new ApModeDisabledDialogFragment();
        Bundle args = new Bundle();
        args.putInt(LANGUAGE_ID_KEY, languageId);
        args.putInt(REGION_ID_KEY, regionId);
        args.putString(SEARCH_KEYWORD_KEY, searchKeyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement Listener, the cast fails and is only printed, leaving
            // listener null so that onClick does nothing.
            listener = (Listener) context;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the builder are made non-cancelable, so back presses and outside
        // touches do not dismiss the dialog; only the two buttons close it.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_device_apmode_disabled)
                .setPositiveButton(R.string.dialog_button_details, (dialogInterface, i) -> onClick())
                .setNegativeButton(R.string.dialog_Close, null)
                .setCancelable(false);
        return builder.create();
    }

    /**
     * 詳細ボタンタップ時の処理
     */
    protected void onClick() {
        Bundle args = getArguments();
        // Without arguments or a listener there is nothing to forward, so the tap just closes the
        // dialog.
        if (args == null || listener == null) {
            return;
        }
        try {
            // Bundle.getInt returns 0 for a missing key, so absent IDs reach the listener as 0.
            int languageID = args.getInt(LANGUAGE_ID_KEY);
            int regionID = args.getInt(REGION_ID_KEY);
            String getSearchKeyword = args.getString(SEARCH_KEYWORD_KEY);

            listener.onViewFaqButtonClick(languageID, regionID, getSearchKeyword);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
