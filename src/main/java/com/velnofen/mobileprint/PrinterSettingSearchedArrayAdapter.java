/*
 * Builds the row views for the searched-printer list on top of the registered-printer adapter. A
 * recycled row has its text cleared through the holder stored in its tag. A new row is inflated
 * and given such a holder so it can be recycled later.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class PrinterSettingSearchedArrayAdapter extends PrinterSettingRegisteredArrayAdapter {

    public PrinterSettingSearchedArrayAdapter(Context context) {
        super(context);
    }

    @Override
    protected View setConvertView(View convertView) {
        if (convertView != null) {
            // The cast depends on every recycled row having come from the else branch, which
            // always stores a ViewHolder tag.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.textView.setText(null);
        } else {
            convertView = mLayoutInflater.inflate(R.layout.printer_setting_textview_for_listview, null);

            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        }
        return convertView;
    }
}
