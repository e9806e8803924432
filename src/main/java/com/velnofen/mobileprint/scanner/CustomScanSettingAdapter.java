/*
 * Shows scan settings as list rows, each with a title and a value. It greys out the row at
 * position 7 while the setting at position 2 holds the second InputSource string, and getView asks
 * isEnabled for each row so that state follows the current values.
 */
package com.velnofen.mobileprint.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

import java.util.List;

class CustomScanSettingAdapter extends ArrayAdapter<ScanSettingListItem> {
    private final LayoutInflater layoutInflater;
    private final Context mContext;

    public CustomScanSettingAdapter(Context context, int resourceId, List<ScanSettingListItem> settingList) {
        super(context, resourceId, settingList);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ScanSettingListItem item = getItem(i);

        // A recycled row is reused as it is; only a missing row is inflated, and it is inflated
        // without a parent.
        if(view == null) {
            view = layoutInflater.inflate(R.layout.listview_custom_scan_setting, null);
        }

        ((TextView) view.findViewById(R.id.custom_list1)).setText(item.getTitle());

        ((TextView) view.findViewById(R.id.custom_list2)).setText(item.getValue());

        // Set on every call because a recycled row keeps the enabled state of the item it showed
        // before.
        view.setEnabled(isEnabled(i));

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Item 7 is disabled while the input source (item 2) is the second InputSource entry
        if (position == 7) {
            ScanSettingListItem sourceSetting = getItem(2);
            return !mContext.getResources().getStringArray(R.array.InputSource)[1].equals(sourceSetting.getValue());
        } else {
            return true;
        }
    }
}
