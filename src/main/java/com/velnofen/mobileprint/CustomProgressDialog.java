/*
 * Customizes how a ProgressDialog shows its number and percent text, according to a display type
 * fixed at construction. onCreate lets the superclass build its views first. It then reaches the
 * superclass's private mProgressNumber and mProgressPercent fields by reflection and hides,
 * resizes or moves those text views, adding a unit label where the number is kept. Type 0 leaves
 * the dialog untouched. An exception during the rewrite is logged and later fields are skipped,
 * while edits already made stay in place.
 */
package com.velnofen.mobileprint;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Objects;

public class CustomProgressDialog extends ProgressDialog {

    /**
     * Display types: 0 unchanged, 1 both texts invisible, 2 both shown with a unit label after the
     * number, 3 percent only, 4 number only moved under the bar with a unit label.
     */
    private static final int PROGRESS_DEFAULT_UNITS = 0;
    private static final int PROGRESS_INVISIBLE_IN_UNITS_OF_BOTH = 1;
    private static final int PROGRESS_VISIBLE_IN_UNITS_OF_BOTH = 2;
    public static final int PROGRESS_VISIBLE_IN_UNIT_OF_PERCENT = 3;
    private static final int PROGRESS_VISIBLE_IN_UNIT_OF_NUMBER = 4;

    private int mProgressDisplayUnitType = PROGRESS_DEFAULT_UNITS;
    private String mNumberUnit;

    /**
     * The unit text always comes from the string resource, because null is passed as numberUnit.
     */
    public CustomProgressDialog(Context context, int progressDisplayUnitType) {
        super(context);
        init(progressDisplayUnitType, null);
    }

    private void init(int progressDisplayUnitType, String numberUnit) {
        // 表示設定を受け取る
        if (progressDisplayUnitType >= PROGRESS_DEFAULT_UNITS && progressDisplayUnitType <= PROGRESS_VISIBLE_IN_UNIT_OF_NUMBER) {
            mProgressDisplayUnitType = progressDisplayUnitType;
        }
        // 単位の文言を受け取る
        if (numberUnit == null) {
            mNumberUnit = getContext().getString(R.string.dialog_printing_progress_number_unit);
        } else {
            mNumberUnit = numberUnit;
        }
    }

    // 表示設定に応じて、親クラスの進捗表示用Viewをリフレクションで取得して表示を変更する
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so its text views exist when read below; a field still null
        // makes requireNonNull throw into the catch.
        super.onCreate(savedInstanceState);
        if (mProgressDisplayUnitType != PROGRESS_DEFAULT_UNITS) {
            try {
                // The superclass is taken from the runtime class, so for a CustomProgressDialog
                // instance it is ProgressDialog; a further subclass would search
                // CustomProgressDialog's fields instead.
                Class<?> mSuperClassType = getClass().getSuperclass();
                Objects.requireNonNull(mSuperClassType);
                Field[] declaredFields = mSuperClassType.getDeclaredFields();
                // Field names are matched case-insensitively, and each field is edited when the
                // loop reaches it, so the declared field order decides the order of edits.
                for (Field f : declaredFields) {
                    if(mProgressDisplayUnitType == PROGRESS_INVISIBLE_IN_UNITS_OF_BOTH) {
                        if (f.getName().equalsIgnoreCase("mProgressNumber")) {
                            f.setAccessible(true);
                            TextView mProgressNumber = (TextView) f.get(this);
                            // INVISIBLE rather than GONE keeps the space the text occupied.
                            Objects.requireNonNull(mProgressNumber).setVisibility(View.INVISIBLE);
                        } else if (f.getName().equalsIgnoreCase("mProgressPercent")) {
                            f.setAccessible(true);
                            TextView mProgressPercent = (TextView) f.get(this);
                            Objects.requireNonNull(mProgressPercent).setVisibility(View.INVISIBLE);
                        }
                    } else if(mProgressDisplayUnitType == PROGRESS_VISIBLE_IN_UNITS_OF_BOTH) {
                        if (f.getName().equalsIgnoreCase("mProgressNumber")) {
                            f.setAccessible(true);
                            TextView mProgressNumber = (TextView) f.get(this);
                            Objects.requireNonNull(mProgressNumber);
                            // The unit is added only when the number sits in a RelativeLayout;
                            // otherwise this type changes nothing.
                            if(mProgressNumber.getParent() instanceof RelativeLayout) {
                                // Numberを含むLayoutParamsのオブジェクトを取得
                                RelativeLayout.LayoutParams numberParams = (RelativeLayout.LayoutParams) mProgressNumber.getLayoutParams();
                                // Zeroing the right margin lets the unit label sit directly
                                // against the number.
                                numberParams.rightMargin = 0;

                                // 親のRelativeLayoutを取得
                                RelativeLayout parentLayout = (RelativeLayout) mProgressNumber.getParent();

                                TextView unit = new TextView(getContext());
                                unit.setText(mNumberUnit);
                                // Unit側にLayoutParamsの独自設定
                                RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The unit label is anchored right of the number and aligned with
                                // its top, using the number's id.
                                unitParams.addRule(RelativeLayout.RIGHT_OF,mProgressNumber.getId());
                                unitParams.addRule(RelativeLayout.ALIGN_TOP,mProgressNumber.getId());

                                // UnitをRelativeLayoutに組み込む
                                parentLayout.addView(unit, unitParams);
                            }
                        }
                    } else if(mProgressDisplayUnitType == PROGRESS_VISIBLE_IN_UNIT_OF_PERCENT){
                        if (f.getName().equalsIgnoreCase("mProgressNumber")) {
                            f.setAccessible(true);
                            TextView mProgressNumber = (TextView) f.get(this);
                            Objects.requireNonNull(mProgressNumber).setVisibility(View.GONE);
                        }
                        if(f.getName().equalsIgnoreCase("mProgressPercent")){
                            f.setAccessible(true);
                            TextView mProgressPercent = (TextView) f.get(this);
                            // progressPercentの幅を全体に広げて先頭寄せに変更する
                            Objects.requireNonNull(mProgressPercent).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            mProgressPercent.setGravity(Gravity.START);
                        }
                    } else if(mProgressDisplayUnitType == PROGRESS_VISIBLE_IN_UNIT_OF_NUMBER) {
                        if(f.getName().equalsIgnoreCase("mProgressPercent")){
                            f.setAccessible(true);
                            TextView mProgressPercent = (TextView) f.get(this);
                            Objects.requireNonNull(mProgressPercent).setVisibility(View.GONE);
                        }
                        if (f.getName().equalsIgnoreCase("mProgressNumber")) {
                            f.setAccessible(true);
                            TextView mProgressNumber = (TextView) f.get(this);
                            Objects.requireNonNull(mProgressNumber);
                            if(mProgressNumber.getParent() instanceof RelativeLayout) {
                                RelativeLayout.LayoutParams numberParams = (RelativeLayout.LayoutParams) mProgressNumber.getLayoutParams();
                                // All margins are cleared because the number is moved into a new
                                // wrapper layout below the bar.
                                numberParams.setMargins(0, 0, 0, 0);

                                // 親のRelativeLayoutを取得
                                RelativeLayout parentLayout = (RelativeLayout) mProgressNumber.getParent();

                                // どこに追加すべきかを判断するためにParentLayoutから参照を求めたいViewを検索する
                                ProgressBar progressBar = null;
                                // The first ProgressBar child is the anchor; without one the
                                // number stays where it is.
                                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                                    View child = parentLayout.getChildAt(i);
                                    if (child instanceof ProgressBar) {
                                        // ProgressBarの参照を取得
                                        progressBar = (ProgressBar) child;
                                        break;
                                    }
                                }

                                // ProgressBarが見つからなかったらnullになっているので、見つからなかった場合は何もしない
                                if (progressBar != null) {
                                    // The number is detached first because a view can have only
                                    // one parent, and addView would otherwise throw
                                    // IllegalStateException.
                                    parentLayout.removeView(mProgressNumber);

                                    RelativeLayout mProgressNumberLayout = new RelativeLayout(getContext());
                                    mProgressNumberLayout.addView(mProgressNumber);

                                    TextView unit = new TextView(getContext());
                                    unit.setText(mNumberUnit);
                                    // Unit側にLayoutParamsの独自設定
                                    RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // These rules use the number's id, which resolves inside the
                                    // wrapper holding both the number and the unit.
                                    unitParams.addRule(RelativeLayout.RIGHT_OF, mProgressNumber.getId());
                                    unitParams.addRule(RelativeLayout.ALIGN_TOP, mProgressNumber.getId());

                                    mProgressNumberLayout.addView(unit, unitParams);

                                    RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The wrapper is pinned to the parent's left edge, directly
                                    // under the bar.
                                    parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    parentLayoutParams.addRule(RelativeLayout.BELOW, progressBar.getId());
                                    // 親のRelativeLayoutにSubLayoutを追加
                                    parentLayout.addView(mProgressNumberLayout, parentLayoutParams);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reflection, cast and null failures all land here; the dialog still shows, with
                // whatever edits were made before the failure.
                Log.e("errorLog", "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.", e);
            }
        }
    }
}
