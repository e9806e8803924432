/*
 * Bundles one option picker: a label, a preference key, the current position, and two string
 * arrays loaded from resources, one for display and one for saved values. The adapter is built
 * from the same display resource as mDisplayList, so adapter positions line up with the display
 * entries. The selected position is only stored and returned here.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.widget.ArrayAdapter;

public class PrinterAdvanceSpinnerData {
    private final String[] mDisplayList;
    private final String[] mSavedList;
    private final String mLabel;
    private final String mPrefKey;
    private final ArrayAdapter<CharSequence> mSpinnerAdapter;
    private int mSpinnerSelectedPosition;

    public PrinterAdvanceSpinnerData(Context context, String label, String mPrefKey, int mSpinnerSelectedPosition, int resourceDisplay, int resourceSave) {
        this.mLabel = label;
        this.mPrefKey = mPrefKey;
        this.mSpinnerSelectedPosition = mSpinnerSelectedPosition;

        mDisplayList = context.getResources().getStringArray(resourceDisplay);
        mSavedList = context.getResources().getStringArray(resourceSave);
        // simple_spinner_item draws the closed picker, and the drop-down resource set on the next
        // line draws the opened list.
        mSpinnerAdapter = ArrayAdapter.createFromResource(
                context, resourceDisplay, android.R.layout.simple_spinner_item);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPrefKey() {
        return mPrefKey;
    }

    public int getSpinnerSelectedPosition() {
        return mSpinnerSelectedPosition;
    }

    public void setSpinnerSelectedPosition(int spinnerSelectedPosition) {
        this.mSpinnerSelectedPosition = spinnerSelectedPosition;
    }

    public String[] getDisplayList() {
        return mDisplayList;
    }

    public String[] getSavedList() {
        return mSavedList;
    }

    public ArrayAdapter<CharSequence> getAdapter() {
        return mSpinnerAdapter;
    }
}
