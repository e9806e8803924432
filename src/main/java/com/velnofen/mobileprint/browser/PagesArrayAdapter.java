/*
 * Supplies ListView rows for BrowserListItem entries, each showing a title and a URL from an
 * inflated list_pages layout. getView reuses recycled rows through a ViewHolder kept in the view
 * tag. When deletion is enabled, it hooks the delete button to the OnDeleteClickListener with that
 * row's item.
 */
package com.velnofen.mobileprint.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnofen.mobileprint.OnDeleteClickListener;
import com.velnofen.mobileprint.R;

/**
 * URL検索画面で使用するArrayAdapterクラス。
 */
public class PagesArrayAdapter extends ArrayAdapter<BrowserListItem> {

    /**
     * TextViewのColor属性
     */
    private final int mTextColor;

    /**
     * 画面で使用するLayoutInflater
     */
    private final LayoutInflater mLayoutInflater;

    /**
     * 削除可否フラグ
     */
    private boolean mIsDeletable;

    /**
     * 削除アイコンクリック時に呼び出されるリスナー
     */
    public final OnDeleteClickListener mOnDeleteClickListener;

    /**
     * PagesArrayAdapter クラスのコンストラクタ
     *
     * @param context PagesArrayAdapter クラスを配置している Activity
     * @param textViewResourceId 使用する TextView のList属性 ID
     * @param isDeletable 削除可否フラグ
     * @param onDeleteClickListener 削除アイコンクリック時に呼び出されるリスナー
     */
    public PagesArrayAdapter(Context context, int textViewResourceId,
            boolean isDeletable, OnDeleteClickListener onDeleteClickListener) {
        super(context, textViewResourceId);
        int color = 0xFFFFFFFF;
        this.mTextColor = color;

        this.mLayoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mOnDeleteClickListener = onDeleteClickListener;
        // Set only here, so the delete button's state is the same for every row of this adapter.
        this.mIsDeletable = isDeletable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final BrowserListItem item = getItem(position);

        // Recycled rows keep their ViewHolder in the tag, so the view lookups run only when a row
        // is first inflated.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.list_pages, null);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.text_title);
            holder.urlView = convertView.findViewById(R.id.text_url);
            holder.deleteView = convertView.findViewById(R.id.deleteView);
            convertView.setTag(holder);
        }

        holder.titleView.setText(item.getTitle());
        holder.urlView.setText(item.getUrl());
        if (mIsDeletable) {
            // A fresh listener bound to this row's item is set on every call, because the row may
            // have shown a different item before it was recycled.
            holder.deleteView.setOnClickListener(v -> {
                if(mOnDeleteClickListener != null){
                    mOnDeleteClickListener.onDeleteClick(item);
                }
            });
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            // The listener is cleared as well as hidden, so a reused row keeps no old item bound
            // to its delete button.
            holder.deleteView.setOnClickListener(null);
            holder.deleteView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView urlView;
        FrameLayout deleteView;
    }

}
