/*
 * Feeds a ListView with HistoryListItem rows of two kinds that share one layout: items whose
 * isEnabled() is true show a title, a URL and an optional delete button, and the rest show only a
 * date header. getView builds or reuses a row, picks the section by isEnabled(), and wires the
 * delete button to the listener passed to the constructor. isEnabled(int) reports the same flag,
 * so date headers cannot be selected.
 */
package com.velnofen.mobileprint.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnofen.mobileprint.OnHistoryDeleteClickListener;
import com.velnofen.mobileprint.R;

public class HistoryArrayAdapter extends ArrayAdapter<HistoryListItem> {

    private final int mTextColor;
    private final LayoutInflater mLayoutInflater;
    private boolean mIsDeletable;
    /**
     * Called with the tapped HistoryListItem; if it is null, the delete button does nothing.
     */
    public final OnHistoryDeleteClickListener mOnDeleteClickListener;

    public HistoryArrayAdapter(Context context, int textViewResourceId,
            boolean isDeletable, OnHistoryDeleteClickListener onDeleteClickListener) {
        super(context, textViewResourceId);
        this.mTextColor = -1;
        this.mLayoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mOnDeleteClickListener = onDeleteClickListener;
        // Set only here, so every history row of this adapter gets the same delete button state.
        this.mIsDeletable = isDeletable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        HistoryListItem item = getItem(position);

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.history_list_pages, null);

            holder = new ViewHolder();
            holder.mHistoryLayout = convertView.findViewById(R.id.historyLayout);
            holder.titleView = convertView.findViewById(R.id.text_title);
            holder.urlView = convertView.findViewById(R.id.text_url);
            holder.deleteView = convertView.findViewById(R.id.deleteView);

            holder.mDateLayout = convertView.findViewById(R.id.dateLayout);
            holder.dateView = convertView.findViewById(R.id.dateTextView);

            convertView.setTag(holder);
        }
        // A recycled row may have shown the other kind of item, so both layouts get their
        // visibility set on every call.
        if (item.isEnabled()){
            // History row
            holder.mHistoryLayout.setVisibility(View.VISIBLE);
            holder.mDateLayout.setVisibility(View.GONE);
            holder.titleView.setText(item.getTitle());
            holder.urlView.setText(item.getUrl());
            if (mIsDeletable) {
                // The lambda captures this position's item, and a new listener replaces the old
                // one on each call, so a reused row never deletes the item it showed before.
                holder.deleteView.setOnClickListener(v -> {
                    if(mOnDeleteClickListener != null){
                        mOnDeleteClickListener.onDeleteClick(item);
                    }
                });
                holder.deleteView.setVisibility(View.VISIBLE);
            } else {
                holder.deleteView.setOnClickListener(null);
                // INVISIBLE rather than GONE keeps the button's space, so row layout stays the
                // same whether or not deletion is allowed.
                holder.deleteView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Date row
            holder.mHistoryLayout.setVisibility(View.GONE);
            holder.mDateLayout.setVisibility(View.VISIBLE);
            holder.dateView.setText(getDisplayDate(item.getDate()));
            // Clearing the click listener keeps a recycled history row from firing a delete for
            // its old item while it shows a date.
            holder.deleteView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Splits the first eight characters into groups of 4, 2 and 2 joined by slashes, so "abcdefgh"
     * becomes "abcd/ef/gh"; a string shorter than eight characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getDisplayDate(String date){
        return date.substring(0,4) + "/" + date.substring(4,6) + "/" + date.substring(6,8);
    }

    @Override
    public boolean isEnabled(int position) {
        // ListView asks this for each position, so date header rows come back as not enabled and
        // take no clicks or selection.
        return getItem(position).isEnabled();
    }

    class ViewHolder {
        //history layout
        RelativeLayout mHistoryLayout;
        TextView titleView;
        TextView urlView;
        FrameLayout deleteView;

        // date layout
        RelativeLayout mDateLayout;
        TextView dateView;
    }
}
