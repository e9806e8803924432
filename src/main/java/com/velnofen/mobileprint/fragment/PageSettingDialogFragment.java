/*
 * Wraps a PageSettingView in a non-cancelable alert dialog for choosing which pages to print. The
 * initial PageScope comes in through the arguments from newInstance. On OK, the host activity gets
 * the fragment, whether the view's text matches its scope, and the scope as edited. The host must
 * implement Listener to receive it.
 */
package com.velnofen.mobileprint.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.model.setting.print.PageScope;

public class PageSettingDialogFragment extends DialogFragment {
    public interface Listener {
        void onPageSettingDialogFragmentClicked(DialogFragment fragment, boolean positive, PageScope pageScope);
    }

    private static final String KEY_PAGE_SCOPE = "pageScope";
    private Listener listener;

    public static PageSettingDialogFragment newInstance(PageScope pageScope) {
        PageSettingDialogFragment fragment = new PageSettingDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_PAGE_SCOPE, pageScope);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view keeps its own copy of the scope and replaces it on every change, so the result
        // is read back from the view rather than from the arguments.
        PageScope pageScope = (PageScope) getArguments().getSerializable(KEY_PAGE_SCOPE);
        PageSettingView contentView = new PageSettingView(getContext(), pageScope);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_copy_scope_title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOKClicked(contentView))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements Listener gets the result; otherwise OK does nothing.
        listener = (context instanceof Listener) ? (Listener) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void onOKClicked(PageSettingView contentView) {
        // The positive flag carries isValid(), not just the button pressed, so a false value means
        // the typed numbers didn't match the scope.
        if (listener != null) {
            listener.onPageSettingDialogFragmentClicked(this, contentView.isValid(), contentView.getPageScope());
        }
    }
}
