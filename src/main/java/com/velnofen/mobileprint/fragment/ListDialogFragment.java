/*
 * Shows a list whose title and entries are resource IDs stored in the arguments, and reports the
 * tapped index to the hosting context's Listener. An optional current value is appended to the
 * title in parentheses.
 */
package com.velnofen.mobileprint.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.common.base.Strings;

public class ListDialogFragment extends DialogFragment {

    private static final String TAG = "ListDialogFragment";

    private static final String KEY_TITLE = "title";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_CURRENT = "current";

    private Listener listener;

    public interface Listener {
        void onListDialogClicked(DialogFragment dialog, int index);
    }

    public static ListDialogFragment newInstance(int title, int items){
        // Passing null for current leaves the title without a value in parentheses.
        return newInstance(title, items, null);
    }

    public static ListDialogFragment newInstance(int title, int items, String current){
        ListDialogFragment dialog = new ListDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, title);
        arguments.putInt(KEY_ITEMS, items);
        arguments.putString(KEY_CURRENT, current);

        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        int title = arguments.getInt(KEY_TITLE);
        int items = arguments.getInt(KEY_ITEMS);
        String current= arguments.getString(KEY_CURRENT);

        // A non-empty current value is appended, so a title string "Paper" with current "A4" gives
        // "Paper (A4)"; null or an empty string leaves the plain title.
        String dialogTitle = !Strings.isNullOrEmpty(current) ? String.format("%s (%s)" , getString(title), current) : getString(title);

        return new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setItems(items, (dialog, which) -> {
                    if(listener != null)
                        listener.onListDialogClicked(this, which);
                })
                .create();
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
        listener = null;
    }
}
