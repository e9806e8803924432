/*
 * Renders a list of printer-information rows. For each row, the item's getCount value is compared
 * with the CustomPrinterInfoData constants to pick one of three inflated layouts: a title row, a
 * plain label/value row, or a label/value row with a read-only SeekBar. Each layout's text views
 * and optional SeekBar are looked up once in setViewHoder and stored as the view's tag, which
 * getView and seekbarSetting then read back. Seekbar rows parse the value string as a number with
 * one trailing character. They color the bar through getSeekbarDrawble by matching the label
 * against toner and drum string resources.
 */
package app.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.velnofen.mobileprint.CustomPrinterInfoData;
import com.velnofen.mobileprint.R;

import java.util.List;

public class InfoAdapter extends ArrayAdapter<PrinterOption> {

    /**
     * Holder stored as a row view's tag; mSeekbar is set only for rows built with SEEKBAR_VIEW and
     * stays null otherwise.
     */
    private class ViewHoder {
        TextView mSettingListView = null;
        TextView mSettingDataView = null;
        SeekBar mSeekbar = null;
    }

    private final LayoutInflater mLayoutInflater;
    /**
     * Type flags passed to setViewHoder; the title and plain layouts both use INFO_VIEW, so only
     * the seekbar layout gets a SeekBar reference.
     */
    private final int INFO_VIEW = 0;
    private final int SEEKBAR_VIEW = 1;

    public InfoAdapter(Context context, int textViewResourceId, List<PrinterOption> objects) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final PrinterOption item = getItem(position);
        final int listOption = item.getCount();
        final String settingList = item.getSettingList();
        final String settingData = item.getSettingData();

        // convertViewの初期化
        if (convertView != null) {
            // A recycled row has its holder references and seekbar drawables cleared and its tag
            // removed, but it is not handed back, because a new row is always inflated below.
            ViewHoder vh = (ViewHoder) convertView.getTag();
            if (vh != null) {
                if (vh.mSeekbar != null) {
                    try {
                        vh.mSeekbar.setProgressDrawable(null);
                        vh.mSeekbar.setThumb(null);
                        vh.mSeekbar.setBackground(null);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                    vh.mSeekbar = null;
                }
                vh.mSettingDataView = null;
                vh.mSettingListView = null;
            }
            convertView.setTag(null);
        }

        View v;
        // Any value other than the seekbar and title constants, including LIST_CHILD, falls
        // through to the plain layout.
        if (listOption == CustomPrinterInfoData.LIST_CHILD_SEEKBAR) {
            v = createSeekbarView();
        } else if (listOption == CustomPrinterInfoData.LIST_ITEM_TOP) {
            v = createTitleView();
        } else {// 標準
            v = createInfoView();
        }

        ViewHoder vh = (ViewHoder) v.getTag();
        TextView settingListView = vh.mSettingListView;
        settingListView.setText(settingList);
        // Resets the color to the default of the view's own color state list, undoing any color
        // set on it earlier.
        settingListView.setTextColor(settingListView.getTextColors().getDefaultColor());

        // Title rows show only the label, so the value view is filled for the other two kinds
        // only.
        if (listOption != CustomPrinterInfoData.LIST_ITEM_TOP) {
            TextView settingDataView = vh.mSettingDataView;
            settingDataView.setText(settingData);
            settingDataView.setTextColor(settingDataView.getTextColors().getDefaultColor());
        }

        if (listOption != CustomPrinterInfoData.LIST_ITEM_TOP) {
            switch (listOption) {
                case CustomPrinterInfoData.LIST_CHILD_SEEKBAR:
                    seekbarSetting(settingList, settingData, v);
                    // setPadding takes pixels, so child rows get an 18-pixel left indent whatever
                    // the screen density.
                    settingListView.setPadding(18, 0, 0, 0);
                    break;
                case CustomPrinterInfoData.LIST_CHILD:
                    settingListView.setPadding(18, 0, 0, 0);
                    break;
                default:
                    break;
            }
        } else {
            Resources resources = getContext().getResources();
            // タイトル文字のプロパティ設定
            settingListView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.title_label_size));

            boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean isSupplies = false;
            if (isPortrait && item.getSettingList().equals(resources.getString(R.string.printer_info_supplies))) {
                isSupplies = true;
            }

            // Both branches give the title a 5-pixel left padding, so the portrait and supplies
            // checks do not change the result.
            if (isPortrait && isSupplies) {
                settingListView.setPadding(5, 0, 0, 0);
            } else {
                settingListView.setPadding(5, 0, 0, 0);
            }
            // Opaque light gray (red, green and blue all 216) marks the title row background.
            settingListView.setBackgroundColor(Color.argb(255, 216, 216, 216));
        }
        // Drops any click listener and focus so the row view itself stays inert.
        v.setOnClickListener(null);
        v.clearFocus();
        return v;
    }

    private View createSeekbarView() {
        View v = mLayoutInflater.inflate(R.layout.listview_custom_printer_info_with_seekbar, null);
        setViewHoder(v, SEEKBAR_VIEW);
        return v;
    }

    private View createInfoView() {
        View v = mLayoutInflater.inflate(R.layout.listview_custom_printer_info, null);
        setViewHoder(v, INFO_VIEW);
        return v;
    }

    private View createTitleView() {
        View v = mLayoutInflater.inflate(R.layout.listview_custom_printer_info_title, null);
        setViewHoder(v, INFO_VIEW);
        return v;
    }

    // ViewHolderを作成してViewのタグに登録する
    private void setViewHoder(View v, int type) {
        // 仮装JView（要素）の構造体を作成し、当構造体にフィールドを設ける
        ViewHoder vh = new ViewHoder();
        // そして、構造体に値を保持させる
        vh.mSettingListView = v.findViewById(R.id.custom_list_printer_info_list_textView);
        // findViewById returns null when a layout lacks this id; getView never touches the value
        // view of a title row.
        vh.mSettingDataView = v.findViewById(R.id.custom_list_printer_info_data_textView);
        if (type == SEEKBAR_VIEW) {
            vh.mSeekbar = v.findViewById(R.id.custom_list_printer_info_seekbar);
        } else {
            vh.mSeekbar = null;
        }
        // フィールドに値が保持された構造体をViewのタグに登録する
        v.setTag(vh);
    }

    /**
     * Makes the row's SeekBar display-only and shows the level parsed from data in a color chosen
     * by settingList; rows without a SeekBar return before any parsing.
     */
    private void seekbarSetting(String settingList, String data, View v) {
        // タグからフィールドに保持した値を取得して使用する
        ViewHoder vh = (ViewHoder) v.getTag();
        SeekBar seekbar = vh.mSeekbar;

        if (seekbar != null) {
            // SeekBarTouch無効化
            seekbar.requestFocus();
            seekbar.requestFocusFromTouch();
            // The listener consumes every touch event, so the user cannot drag the thumb.
            View.OnTouchListener seekBarTouch = (oView, event) -> true;
            seekbar.setOnTouchListener(seekBarTouch);
        } else {
            return;
        }

        // Precondition: data is a number followed by exactly one character, e.g. "75%" becomes
        // "75" and level 75; an empty string throws StringIndexOutOfBoundsException and a
        // non-numeric prefix throws NumberFormatException.
        String strData = data.substring(0, data.length() - 1);// 後ろの%記号をカットする
        int level = Integer.parseInt(strData);
        boolean isUpdate = level != 0;

        Drawable drawable = getSeekbarDrawble(settingList);

        seekbar.setProgressDrawable(drawable);

        // Setting a different value first makes the final setProgress(level) always a change:
        // level 40 goes 0 then 40, level 0 goes 1 then 0, so the bar redraws even if it already
        // held that level.
        if (isUpdate) {
            seekbar.setProgress(0);
        } else {
            seekbar.setProgress(1);
        }
        seekbar.setProgress(level);
    }

    // 各色に該当するドローアブルを取得
    private Drawable getSeekbarDrawble(String settingName) {
        // Labels are compared with string resources, so matching follows the current locale's
        // strings; a null or unmatched label gets the gray drawable, and white and clear supplies
        // share the white one.
        Resources resources = getContext().getResources();
        if (settingName == null) {
            // Gray
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_gray, null);
        } else if (getContext().getString(R.string.printer_info_toner_black).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_black).equals(settingName)) {
            // K
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_black, null);
        } else if (getContext().getString(R.string.printer_info_toner_cyan).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_cyan).equals(settingName)) {
            // C
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_cyan, null);
        } else if (getContext().getString(R.string.printer_info_toner_magenta).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_magenta).equals(settingName)) {
            // M
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_magenta, null);
        } else if (getContext().getString(R.string.printer_info_toner_yellow).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_yellow).equals(settingName)) {
            // Y
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_yellow, null);
        } else if (getContext().getString(R.string.printer_info_toner_white).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_white).equals(settingName)
                || getContext().getString(R.string.printer_info_toner_clear).equals(settingName)
                || getContext().getString(R.string.printer_info_drum_clear).equals(settingName)) {
            // White
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_white, null);
        } else {
            // GrayTone
            return ResourcesCompat.getDrawable(resources, R.drawable.seekbarcolor_gray, null);
        }
    }
}
