/*
 * Builds rows for the advanced settings screen, each a label above a Spinner backed by the item's
 * own adapter and preselected position. Rows are not selectable; instead a touch listener on each
 * spinner reports a completed tap to the OnSpinnerTouchListener given at construction. Outside PDF
 * preview, the "DataTypePDFSelectPaperType" row is hidden unless the saved "DataType" preference
 * equals the first entry of the print data type array.
 */
package com.velnofen.mobileprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

// アドバンスド画面用の独自ArrayAdapterクラス
public class CustomPrinterAdvancedAdapter extends ArrayAdapter<PrinterAdvanceSpinnerData> {

    private final LayoutInflater mLayoutInflater;
    private OnSpinnerTouchListener mSpinnerTouchListener;

    // SpinnerにSpinnnerTouchListenerを設定する
    private void setOnSpinnerTouchListener(OnSpinnerTouchListener spinnerTouchListener) {
        mSpinnerTouchListener = spinnerTouchListener;
    }

    // 全ての行を無効にする
    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position stops the list treating row taps as item clicks;
        // interaction goes only through the spinner touch listener.
        return false;
    }

    /**
     * One flag shared by every row's listener: set on press, cleared on release or when the finger
     * leaves the spinner.
     */
    private boolean mIsTouchEnabled = false;
    private final boolean mIsPDFPreview;

    public CustomPrinterAdvancedAdapter(Context context, int textViewResourceId, List<PrinterAdvanceSpinnerData> objects,
                                        OnSpinnerTouchListener spinnerTouchListener, boolean isPDFPreview) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOnSpinnerTouchListener(spinnerTouchListener);
        mIsPDFPreview = isPDFPreview;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final PrinterAdvanceSpinnerData item = getItem(position);

        // A new row is inflated on every call; convertView is not reused.
        View v = mLayoutInflater.inflate(R.layout.listview_custom_printer_advanced_setting, null);

        TextView labelTextView = v.findViewById(R.id.label_view);
        labelTextView.setText(item.getLabel());

        Spinner spinner = v.findViewById(R.id.spinner_view);
        spinner.setAdapter(item.getAdapter());
        spinner.setSelection(item.getSpinnerSelectedPosition());

        boolean enabled = true;

        if (!mIsPDFPreview && item.getPrefKey().equals("DataTypePDFSelectPaperType")) {
            Context context = getContext();
            SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            String defaultPrintDataType = context.getResources().getStringArray(R.array.setting_print_data_type)[0];
            // A missing preference falls back to the first array entry, so the row stays visible
            // until another data type is saved.
            String dataType = pref.getString("DataType", defaultPrintDataType);

            if(defaultPrintDataType.equals(dataType)){
                enabled = true;
            }else{
                enabled = false;
            }
        }

        spinner.setEnabled(enabled);

        // Disabled rows are removed from layout rather than shown greyed out, and they get no
        // touch listener.
        int visibility = enabled ? View.VISIBLE : View.GONE;
        labelTextView.setVisibility(visibility);
        spinner.setVisibility(visibility);

        if (enabled) {
            spinner.setOnTouchListener((oView, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsTouchEnabled = true;
                        oView.setPressed(true);
                        break;
                    // Returning true consumes the release so the Spinner's own handling of it does
                    // not run; the callback fires only if no move cancelled the press.
                    case MotionEvent.ACTION_UP:
                        if (mIsTouchEnabled) {
                            if (mSpinnerTouchListener != null) {
                                mSpinnerTouchListener.onSpinnerTouch(item);
                            }
                        }
                        mIsTouchEnabled = false;
                        oView.setPressed(false);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float spTouchX = event.getX();
                        float spTouchY = event.getY();
                        int[] spLocation = new int[2];
                        oView.getLocationOnScreen(spLocation);
                        int spLocX = spLocation[0];
                        int spLocY = spLocation[1];
                        float spMargin = 30;
                        final float spScale = oView.getResources().getDisplayMetrics().density;
                        // Extra vertical slack of 30 divided by density, rounded: density 2.0
                        // gives 15, density 3.0 gives 10.
                        final int spCustomAdd = (int) (spMargin / spScale + 0.5f);

                        // The screen location appears on both sides, so these checks reduce to 0 <
                        // x < width and 0 < y < height plus slack in the view's own coordinates.
                        boolean spTouchFlagX = (spLocX < spLocX + spTouchX && spLocX + spTouchX < spLocX + oView.getWidth());
                        boolean spTouchFlagY = (spLocY < spLocY + spTouchY && spLocY + spTouchY < spLocY + oView.getHeight() + spCustomAdd);
                        boolean spTouchFlag = spTouchFlagX && spTouchFlagY;
                        if (!spTouchFlag) {
                            mIsTouchEnabled = false;
                            oView.setPressed(false);
                        }
                        break;
                }
                // Down and move events return false so the Spinner still receives them.
                return false;
            });
        }
        return v;
    }

    public boolean isPDFPreview() {
        return mIsPDFPreview;
    }
}
