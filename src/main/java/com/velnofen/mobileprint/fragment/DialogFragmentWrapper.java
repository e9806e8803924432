package com.velnofen.mobileprint.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * {@link DialogFragment} のラッパークラス。
 */
public class DialogFragmentWrapper {

    /**
     * 対象の {@link DialogFragment}
     */
    private final DialogFragment dialogFragment;

    /**
     * @param dialogFragment 対象の {@link DialogFragment}
     */
    public DialogFragmentWrapper(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    /**
     * フラグメントタグの取得
     */
    public String getTag() {
        // Returns the tag the fragment was shown with, or null if it was added without one.
        return dialogFragment.getTag();
    }
}
