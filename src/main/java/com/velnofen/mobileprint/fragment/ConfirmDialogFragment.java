/*
 * Builds a non-cancelable alert whose title, message and button labels come from the arguments
 * Bundle filled by newInstance, and reports button taps to the hosting context through Listener.
 * onAttach takes the host as Listener only when it implements it, and onDetach drops it, so taps
 * after detaching are ignored. Subclasses can override onCreateDialog and use getListener to reach
 * the same host.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * OKボタンとキャンセルボタンが配置されるConfirmDialogFragment
 */
public class ConfirmDialogFragment extends DialogFragment {

    private static final String TAG = "ConfirmDialogFragment";

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSGAGE = "message";
    private static final String KEY_POSITIVE_BUTTON = "positive";
    private static final String KEY_NEGATIVE_BUTTON = "negative";

    /**
     * ダイアログ用のリスナー
     */
    private Listener listener;

    /**
     * Confirmダイアログを生成して返す。
     * こちらで返す場合、キャンセルボタンは表示されない。
     *
     * @param title タイトル
     * @param message メッセージ
     * @return インスタンスを格納したConfirmDialogFragment
     */
    public static ConfirmDialogFragment newInstance(String title, String message, String positive) {
        // Passing null as the negative label means onCreateDialog adds no negative button.
        return newInstance(title, message, positive, null);
    }

    /**
     * 引数に指定したパラメータを設定した ConfirmDialogFragment インスタンスを生成して返す
     *
     * @param title ダイアログのタイトル
     * @param message ダイアログに表示するメッセージ
     * @return 引数に指定したパラメータを設定した ConfirmDialogFragment インスタンス
     */
    public static ConfirmDialogFragment newInstance(String title, String message, String positive, String negative) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSGAGE, message);
        bundle.putString(KEY_POSITIVE_BUTTON, positive);
        bundle.putString(KEY_NEGATIVE_BUTTON, negative);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Returns listener
     *
     * @return listener
     */
    public Listener getListener() {
        // Lets subclasses that build their own dialog notify the same host; returns null when the
        // host does not implement Listener or the fragment is detached.
        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is null for an instance made without newInstance, so this method relies on
        // creation through newInstance.
        Bundle savedState = getArguments();
        String title = savedState.getString(KEY_TITLE);
        String message = savedState.getString(KEY_MESSGAGE);
        String positive = savedState.getString(KEY_POSITIVE_BUTTON);
        String negative = savedState.getString(KEY_NEGATIVE_BUTTON);

        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive,
                        (dialog, which) -> {
                            // The field is read when the button is tapped, not when the dialog is
                            // built, so the callback goes to whichever host is attached at that
                            // moment.
                            if(listener !=null)
                                listener.onConfirmDialogPositiveButtonClicked(this);
                        });
        // Only a non-null negative label adds a second button; the three-argument newInstance
        // leaves it null.
        if(negative != null ){
            builder.setNegativeButton(negative,
                    (dialog, which) -> {
                        if(listener !=null)
                            listener.onConfirmDialogNegativeButtonClicked(this);
                    });
        }
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // コンテキストがリスナーを実装しているかどうかを確認する
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * 画面から通知を受け取るリスナー
     */
    public interface Listener {
        /**
         * OKボタンタップ時の処理
         * @param dialogFragment 本画面のDialog
         */
        void onConfirmDialogPositiveButtonClicked(DialogFragment dialogFragment);

        /**
         * Cancelボタンタップ時の処理
         * @param dialogFragment 本画面のDialog
         */
        void onConfirmDialogNegativeButtonClicked(DialogFragment dialogFragment);
    }

}
