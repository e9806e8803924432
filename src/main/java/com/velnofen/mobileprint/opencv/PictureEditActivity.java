/*
 * Lets the user edit a loaded photo in two modes. Cut mode lets them pick four vertices on the
 * surface view and warp the photo to a rectangle. Correction mode offers colour (contrast and
 * saturation), grayscale (contrast) and binarization, with either a manual threshold or an
 * automatic pattern. State is shared through mSrc (the source Mat), mBitmap (the shown pixels),
 * mBackupBitmap, the per-mode slider values in mSeekBarDates and mIsPerspective. Buttons and
 * sliders update that state and then call tabMenuUpdate, which either rewrites mBitmap from mSrc
 * or sets a ColorMatrix filter on the view. Save bakes any filter into the pixels and writes them
 * on a background task; clear reloads the image on a background task and then resets the widgets
 * on the UI thread.
 */
package com.velnofen.mobileprint.opencv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnofen.mobileprint.CustomListener;
import com.velnofen.mobileprint.PopupMenuWindow;
import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.Utility;
import com.velnofen.mobileprint.help.HelpTopActivity;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * 写真編集画面Activity
 *
 */
public class PictureEditActivity extends OpenCVSurfaceViewActivity {
    /** Class TAG */
    private static final String TAG = "ActivityPictureEdit";

    /** Menu[ヘルプ] */
    private static final int MENU_HELP = 1;
    /** Binary pattern Manual */
    private static final int BINARY_PATTERN_MANUAL = 5;
    /** Binary pattern Default */
    private static final int BINARY_PATTERN_DEFAULT = 3;
    /** 二値化自動選択パターン */
    private int mBinaryAutoPattern = BINARY_PATTERN_DEFAULT;

    /** モード[カラー] */
    private static final int MODE_COLOR = 0;
    /** モード[グレースケール] */
    private static final int MODE_GRAYSCALE = 1;
    /** モード[二値化] */
    private static final int MODE_BINARY = 2;
    /** メニュー選択中のモードID(初期値[カラー]) */
    private int mMenuMode = MODE_COLOR;

    /**
     * Slider values per correction mode, indexed by MODE_COLOR (0), MODE_GRAYSCALE (1) and
     * MODE_BINARY (2). Each mode therefore keeps its own positions when the user switches between
     * modes.
     */
    private SeekBarDate[] mSeekBarDates = {
            new SeekBarDate(), new SeekBarDate(), new SeekBarDate()
            };

    /** カラーフィルター用マトリクス[コントラスト] */
    private ColorMatrix mMatrixContrast;
    /** カラーフィルター用マトリクス[彩度] */
    private ColorMatrix mMatrixSaturation;
    /** カラーフィルター用マトリクス */
    private ColorMatrix mMatrixColorFilter;
    /** 歪み補正済みフラグ */
    private boolean mIsPerspective = false;

    /**
     * Labels above the first and second sliders; their text is set by setMenuIdProcess for the
     * current mode.
     */
    private TextView mModeMenuTextViewFirst;
    private TextView mModeMenuTextViewSecond;

    /**
     * Containers for the first slider, the second slider and the binarization pattern spinner;
     * setMenuIdProcess decides which of them are visible.
     */
    private LinearLayout mSeekBarLayoutFirst;
    private LinearLayout mSeekBarLayoutSecond;
    private LinearLayout mBinarySettingLayout;

    /**
     * The first slider is contrast in colour and grayscale modes and the threshold in manual
     * binary mode; the second is saturation and is used only in colour mode.
     */
    private SeekBar mMultiSeekBarFirst;
    private SeekBar mMultiSeekBarSecond;

    private Spinner mBinarySettingSpinner;

    /**
     * Footer holding the cancel (clear all) and save buttons.
     */
    private LinearLayout mFooterLayout;
    private Button mButtonCancel;
    private Button mButtonSave;

    /**
     * Mode buttons for correction; the one for the current mMenuMode is kept selected.
     */
    private Button mButtonBinary;
    private Button mButtonGrayScale;
    private Button mButtonColor;
    private Button mButtonPerspective;
    private Button mButtonPerspectiveSave;
    private Button mButtonPerspectiveCancel;
    private Button mButtonVertexClear;

    /**
     * Before a warp, mPerspectiveBefore is visible; after a warp, mPerspectiveAfter is visible.
     * updatePerspectiveLayout toggles them from mIsPerspective.
     */
    private LinearLayout mPerspectiveBefore;
    private LinearLayout mPerspectiveAfter;
    private LinearLayout mLayoutPerspective;

    /** GUI[切り抜きモードボタン] */
    private Button   mButtonCutMode;
    /** GUI[補正モードボタン] */
    private Button   mButtonCorrectionMode;

    /** 現在のモード(切り抜き/補正) */
    private ModeEnum mMode = ModeEnum.CorrectionMode;
    /** 切り抜きモードメニューGroup */
    private LinearLayout mCutMenuGroup;
    /** 補正モードメニューGroup */
    private LinearLayout mCorrectionMenuGroup;
    
    /**
     * Copy of mBitmap taken before grayscale or binary processing overwrites its pixels.
     * colorStart swaps it back in, so a non-null value means mBitmap currently holds processed
     * pixels.
     */
    private Bitmap mBackupBitmap;
    
    /**
     * Popup shown by the menu key; it is recreated on each open and dismissed in onPause.
     */
    private PopupMenuWindow mPopupMenuWindow;
    
    /** メニュー Layout */
    private LinearLayout mMenuLayout;

    /**
     * Builds the matrices and the layout. The image is processed later, when onResume calls
     * tabMenuUpdate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit);
        Log.i(TAG, "onCreate");

        // Limits passed on to the superclass image loader; loadImage sets the same values again.
        mMaxSize = 3000;
        mColorType = Imgproc.COLOR_BGR2RGB;

        // The matrices must exist before makeContrastFilter and makeSaturationFilter, because both
        // write into them with set().
        mMatrixContrast = new ColorMatrix();
        mMatrixSaturation = new ColorMatrix();
        mMatrixColorFilter = new ColorMatrix();
        makeContrastFilter();
        makeSaturationFilter();

        // ビューレイアウトの設定
        setViewLayout(false);
    }

    /**
     * ビューレイアウト設定
     * @param isLandscape Landscapeレイアウトフラグ
     * @param isConfigurationChanged 画面回転フラグ
     */
    private void loadInterface(boolean isLandscape, boolean isConfigurationChanged) {
        // 既存のメニューを破棄
        if (mMenuLayout != null) {
            // Clears the previous orientation's menu so inflating again does not add a second copy
            // of the views.
            mMenuLayout.removeAllViews();
        }

        LayoutInflater inflater = getLayoutInflater();

        // Landscape and portrait use different host layouts and menu layouts. Every later lookup
        // goes through mMenuLayout, so it must be assigned first.
        if (isLandscape) {
            mMenuLayout = (LinearLayout)findViewById(R.id.picture_edit_menu_landscape);

            // LandscapeのLayout
            inflater.inflate(R.layout.layout_picture_edit_menu_landscape, mMenuLayout);
        } else {
            mMenuLayout = (LinearLayout)findViewById(R.id.picture_edit_menu_portlait);

            // PortraitのLayout
            inflater.inflate(R.layout.layout_picture_edit_menu_portlait, mMenuLayout);
        }

        // Both groups live in the same inflated menu; menuLayoutChange shows one group and hides
        // the other.
        mCutMenuGroup       = (LinearLayout)mMenuLayout.findViewById(R.id.cut_mode_menu_group);
        mCorrectionMenuGroup = (LinearLayout)mMenuLayout.findViewById(R.id.correction_mode_menu_group);

        // The surface view sits outside the menu, so it is looked up on the whole activity.
        mSurfaceView = (PictureEditSurfaceView)findViewById(R.id.picture_edit_surfaceview);

        mButtonColor = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_color);
        mButtonColor.setOnClickListener(menuClickListerner);

        mButtonBinary = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_binary);
        mButtonBinary.setOnClickListener(menuClickListerner);

        mButtonGrayScale = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_gray_scale);
        mButtonGrayScale.setOnClickListener(menuClickListerner);


        mPerspectiveBefore = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_menu_layout_perspective_before);
        mPerspectiveAfter = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_menu_layout_perspective_after);

        mButtonPerspective = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_perspective);
        // A warp needs exactly four vertices, so the button stays disabled until the view holds
        // four points.
        if (((PictureEditSurfaceView)mSurfaceView).getPoints().size() != 4) {
            mButtonPerspective.setEnabled(false);
        } else {
            mButtonPerspective.setEnabled(true);
        }
        mButtonPerspective.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                perspectiveStart();
            }
        });

        mButtonPerspectiveCancel = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_perspective_cancel);
        mButtonPerspectiveCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                perspectiveCancel();
            }
        });
        // Syncs the before/after panels with mIsPerspective, which survives a rotation.
        updatePerspectiveLayout();

        // Removes the placed vertices and drops the warped state, but leaves mBitmap as it is.
        mButtonVertexClear = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_vertex_clear);
        mButtonVertexClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((PictureEditSurfaceView)mSurfaceView).resetPoints();
                mIsPerspective = false;
                mSurfaceView.updateView();
            }
        });

        // Passes isSave=true so that, when leaving cut mode with a warp applied, startModeChange
        // skips the confirmation dialog and keeps the warped image.
        mButtonPerspectiveSave = (Button)mMenuLayout.findViewById(R.id.picture_edit_button_perspective_save);
        mButtonPerspectiveSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startModeChange(true);
            }
        });

        mFooterLayout = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_menu_footer);

        // Cancel resets every edit on a background task instead of leaving the screen.
        mButtonCancel = (Button)mFooterLayout.findViewById(R.id.footer_cancel_btn);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAllClear();
            }
        });

        mButtonSave = (Button)mFooterLayout.findViewById(R.id.footer_ok_btn);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSave();
            }
        });

        // Each mode button only acts when the other mode is active; startModeChange toggles
        // between the two modes.
        mButtonCutMode = (Button)findViewById(R.id.layout_picture_edit_cut_mode_btn);
        mButtonCutMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMode != ModeEnum.CutMode) {
                    startModeChange(false);
                }
            }
        });
        
        mButtonCorrectionMode = (Button)findViewById(R.id.layout_picture_edit_correction_mode_btn);
        mButtonCorrectionMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMode != ModeEnum.CorrectionMode) {
                    startModeChange(false);
                }
            }
        });


        // 第一SeekBar
        mSeekBarLayoutFirst = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_seekbar_layout_first);

        // 第一SeekBar
        mMultiSeekBarFirst = (SeekBar)mMenuLayout.findViewById(R.id.picture_edit_seekbar_first);
        mMultiSeekBarFirst.setMax(SeekBarDate.SEEK_BAR_MAX_VALUE);
        // Order matters. With the listener attached first, setProgress can fire onProgressChanged
        // and reprocess the image; on rotation the value is set first, so the already-processed
        // image is not computed again.
        if (isConfigurationChanged) {
            mMultiSeekBarFirst.setProgress(mSeekBarDates[mMenuMode].getFirstSeekBarValue());
            mMultiSeekBarFirst.setOnSeekBarChangeListener(seekBarChangeListener);
        } else {

            mMultiSeekBarFirst.setOnSeekBarChangeListener(seekBarChangeListener);
            mMultiSeekBarFirst.setProgress(mSeekBarDates[mMenuMode].getFirstSeekBarValue());
        }

        // 第二SeekBar
        mSeekBarLayoutSecond = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_seekbar_layout_second);

        // 第二SeekBar
        mMultiSeekBarSecond = (SeekBar)mMenuLayout.findViewById(R.id.picture_edit_seekbar_second);
        // Same ordering rule as the first slider, but for the saturation value.
        mMultiSeekBarSecond.setMax(SeekBarDate.SEEK_BAR_MAX_VALUE);
        if (isConfigurationChanged) {
            mMultiSeekBarSecond.setProgress(mSeekBarDates[mMenuMode].getSecondSeekBarValue());
            mMultiSeekBarSecond.setOnSeekBarChangeListener(seekBarChangeListener);
        } else {
            mMultiSeekBarSecond.setOnSeekBarChangeListener(seekBarChangeListener);
            mMultiSeekBarSecond.setProgress(mSeekBarDates[mMenuMode].getSecondSeekBarValue());
        }

        mBinarySettingLayout = (LinearLayout)mMenuLayout.findViewById(R.id.picture_edit_binary_setting);

        mBinarySettingSpinner = (Spinner)mMenuLayout.findViewById(R.id.spinner_view);
        // Spinner positions are zero-based and patterns start at 1, so the default pattern 3
        // selects position 2 and BINARY_PATTERN_MANUAL (5) selects position 4.
        mBinarySettingSpinner.setSelection(mBinaryAutoPattern - 1);
        mBinarySettingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reprocesses only when the pattern actually changes, so a selection callback that
                // repeats the current pattern costs nothing.
                if (mBinaryAutoPattern != position + 1) {
                    mBinaryAutoPattern =  position + 1;
                    tabMenuUpdate();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        mModeMenuTextViewFirst = (TextView)mMenuLayout.findViewById(R.id.picture_edit_menu_textview_first);
        mModeMenuTextViewSecond = (TextView)mMenuLayout.findViewById(R.id.picture_edit_menu_textview_second);

        // Applies the current mode's visibility, label text and selected button to the freshly
        // inflated views.
        setMenuIdProcess(mMenuMode);

        // Found on the activity rather than the menu; setViewLayout resizes it after this method
        // returns.
        mLayoutPerspective = (LinearLayout)findViewById(R.id.picture_edit_perspective_layout);

        ((PictureEditSurfaceView) mSurfaceView).initSurfaceView(this.mActivity, mButtonPerspective); 
    }

    /**
     * ビューレイアウト設定
     * @param isConfiguration 画面回転フラグ
     */
    private void setViewLayout(boolean isConfiguration) {
        // 画面サイズ設定
        Display display = getWindowManager().getDefaultDisplay();
        // Dip-to-pixel rounding. For example, at density 2.0 a 4dp margin becomes (int)(8 + 0.5) =
        // 8 px.
        float scale = getResources().getDisplayMetrics().density;
        int marginPixel = (int) (4 * scale + 0.5f);

        int viewMaxWidth;
        int viewMaxHeight;

        // Landscape gives the picture 70% of the width, with the menu beside it. Portrait gives it
        // the full width minus padding, with the menu below it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "landscape");

            // 画面幅の70%
            viewMaxWidth = (int)(display.getWidth() * 0.7);

            // 処理時間Layout + Footer + Margin(4*2)

            int otherTotalHeightDip = 84;
            // For example, at density 2.0 this is (int)(168 + 0.5) = 168 px, so on a display 1080
            // px high the picture gets 912 px.
            int otherTotalHeightPixel = (int) (otherTotalHeightDip * scale + 0.5f);
            viewMaxHeight = display.getHeight() - otherTotalHeightPixel;

            // Must run before mLayoutPerspective is used, because loadInterface is what looks it
            // up.
            loadInterface(true, isConfiguration);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mLayoutPerspective.getLayoutParams();
            param.width = viewMaxWidth;
            param.height = viewMaxHeight;
            param.setMargins(marginPixel, marginPixel, marginPixel, marginPixel);
            mLayoutPerspective.setLayoutParams(param);

        } else {
            Log.i(TAG, "portrait");

            // LeftPadding + RightPadding + Margin(4*2)
            int otherTotalWidthPixel = (int) (12 * scale + 0.5f);
            // For example, at density 2.0 the 12dp of padding and margin become 24 px, leaving
            // 1056 px on a 1080 px wide display.
            viewMaxWidth = display.getWidth() - otherTotalWidthPixel;

            int otherTotalHeightDip = 240;
            int otherTotalHeightPixel = (int) (otherTotalHeightDip * scale + 0.5f);
            // 240dp is reserved for the menu below the picture: 480 px at density 2.0.
            viewMaxHeight = display.getHeight() - otherTotalHeightPixel;

            loadInterface(false, isConfiguration);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mLayoutPerspective.getLayoutParams();
            param.width = display.getWidth();
            param.height = viewMaxHeight;
            param.setMargins(0, marginPixel, 0, marginPixel);
            mLayoutPerspective.setLayoutParams(param);
        }
        ((PictureEditSurfaceView)mSurfaceView).setMaxSize(viewMaxWidth, viewMaxHeight);
        // Rescaling is done only once OpenCV is loaded; before that only the maximum size is
        // recorded.
        if (mIsOpenCvLoaded) {
            ((PictureEditSurfaceView)mSurfaceView).updateScale(viewMaxWidth, viewMaxHeight);
        }
        
        // Re-applies cut/correction group visibility and touch mode to the newly inflated menu.
        menuLayoutChange();
    }

    /**
     * UIの更新
     */
    private void tabMenuUpdate() {
        // Rebuilds the displayed result for the current correction mode from mSrc. Colour mode
        // only changes the view's filter; the other modes overwrite mBitmap's pixels. Binary mode
        // hides the threshold slider when an automatic pattern is chosen.
        switch (mMenuMode) {
        case MODE_COLOR:
            mMultiSeekBarFirst.setVisibility(View.VISIBLE);
            colorStart();
            break;
            
        case MODE_GRAYSCALE:
            mMultiSeekBarFirst.setVisibility(View.VISIBLE);
            grayScaleStart();
            break;

        case MODE_BINARY:
            if (mBinaryAutoPattern == BINARY_PATTERN_MANUAL) {
                mMultiSeekBarFirst.setVisibility(View.VISIBLE);
                binaryStart();
            } else {
                mMultiSeekBarFirst.setVisibility(View.INVISIBLE);
                binaryStartAuto();
            }
            break;

        default:
            break;
        }
        // Redraws the view after the bitmap or the filter has changed.
        mSurfaceView.updateView();
        System.gc();
        
    }

    /**
     * Runs on AllClearTask's worker thread and touches no widgets. It resets slider values,
     * reloads the image, drops the warp and backup, and rebuilds neutral matrices. Touch mode
     * follows mMode: vertices can be placed only in cut mode.
     */
    private void initSettingBackground() {
        for (int i = 0; i < mSeekBarDates.length; i++) {
            mSeekBarDates[i].initSettingValue();
        }
        // メイン画像再読み込み
        loadImage();
        mIsPerspective = false;
        mBackupBitmap = null;

        // All values are back at 50 here, so both matrices become identity.
        makeContrastFilter();
        makeSaturationFilter();
        ((PictureEditSurfaceView)mSurfaceView).setColorFilter(null);

        if (mMode == ModeEnum.CorrectionMode) {
            ((PictureEditSurfaceView)mSurfaceView).setTouchMode(false);
        } else {
            ((PictureEditSurfaceView)mSurfaceView).setTouchMode(true);
        }
    }

    /**
     * Runs on the UI thread after initSettingBackground. It resets the spinner, mode buttons,
     * sliders, panels, view matrix and vertices to their defaults.
     */
    private void initSettingForeground() {
        mBinaryAutoPattern = BINARY_PATTERN_DEFAULT;
        // Detached while the selection is reset, so the old listener does not react to the
        // programmatic change.
        mBinarySettingSpinner.setOnItemSelectedListener(null);
        mBinarySettingSpinner.setSelection(mBinaryAutoPattern - 1);
        mBinarySettingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mBinaryAutoPattern != position + 1) {
                    mBinaryAutoPattern =  position + 1;
                    tabMenuUpdate();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        // Must run while mMenuMode still holds the old mode, so that mode's button is the one
        // deselected.
        resetSelectedButton();
        mMenuMode = MODE_COLOR;
        setMenuIdProcess(mMenuMode);
        // The listener is attached here, so these calls can fire onProgressChanged and reprocess
        // the image with the default values.
        mMultiSeekBarFirst.setProgress(mSeekBarDates[mMenuMode].getFirstSeekBarValue());
        mMultiSeekBarSecond.setProgress(mSeekBarDates[mMenuMode].getSecondSeekBarValue());

        updatePerspectiveLayout();

        // Resets the view's transform and redraws, then clears any placed vertices.
        mSurfaceView.initMatrix();
        mSurfaceView.updateView();
        ((PictureEditSurfaceView)mSurfaceView).resetPoints();
    }

    /**
     * Deselects the button of the current mMenuMode. Callers change mMenuMode only after this
     * call.
     */
    private void resetSelectedButton() {
        switch (mMenuMode) {
        case MODE_COLOR:
            mButtonColor.setSelected(false);
            break;

        case MODE_GRAYSCALE:
            mButtonGrayScale.setSelected(false);
            break;

        case MODE_BINARY:
            mButtonBinary.setSelected(false);
            break;

        default:
            break;
        }
    }

    /**
     * Shows the widgets and labels for one correction mode. Colour shows both sliders, grayscale
     * only the first, and binary the first plus the pattern spinner, with no label. The default
     * branch clears both labels; for the three known modes the label of a hidden slider is set to
     * null.
     */
    private void setMenuIdProcess(int menuId) {
        String firstText = null;
        String secondText = null;

        // モード変更
        switch (menuId) {
        case MODE_COLOR:
            mMultiSeekBarFirst.setVisibility(View.VISIBLE);
            mButtonColor.setSelected(true);

            mSeekBarLayoutFirst.setVisibility(View.VISIBLE);
            mSeekBarLayoutSecond.setVisibility(View.VISIBLE);
            mBinarySettingLayout.setVisibility(View.GONE);

            mModeMenuTextViewFirst.setVisibility(View.VISIBLE);
            firstText = getString(R.string.seekbar_text_con);
            secondText = getString(R.string.seekbar_text_sat);
            break;

        case MODE_GRAYSCALE:
            mMultiSeekBarFirst.setVisibility(View.VISIBLE);
            mButtonGrayScale.setSelected(true);

            mSeekBarLayoutFirst.setVisibility(View.VISIBLE);
            mSeekBarLayoutSecond.setVisibility(View.GONE);
            mBinarySettingLayout.setVisibility(View.GONE);

            mModeMenuTextViewFirst.setVisibility(View.VISIBLE);
            firstText = getString(R.string.seekbar_text_con);
            break;
            
        case MODE_BINARY:
            // The threshold slider is only meaningful for the manual pattern. INVISIBLE keeps its
            // space, so the layout does not jump.
            if (mBinaryAutoPattern == BINARY_PATTERN_MANUAL) {
                mMultiSeekBarFirst.setVisibility(View.VISIBLE);
            } else {
                mMultiSeekBarFirst.setVisibility(View.INVISIBLE);
            }
            mButtonBinary.setSelected(true);

            mSeekBarLayoutFirst.setVisibility(View.VISIBLE);
            mSeekBarLayoutSecond.setVisibility(View.GONE);
            mBinarySettingLayout.setVisibility(View.VISIBLE);

            mModeMenuTextViewFirst.setVisibility(View.INVISIBLE);
            break;

        default:
            firstText = "";
            secondText = "";
            break;
        }
        mModeMenuTextViewFirst.setText(firstText);
        mModeMenuTextViewSecond.setText(secondText);
    }

    /**
     * The value is read from the current mode's slot. It maps 0..100 to a gain of 0..2 and keeps
     * the mid level 127.5 fixed. At 50: gain 1, offset 0, so the matrix is identity. At 100: gain
     * 2, offset (-1 + 0.5) × 255 = -127.5. At 0: gain 0, offset 127.5, so every pixel becomes flat
     * mid grey.
     */
    private void makeContrastFilter() {
        float contrast = mSeekBarDates[mMenuMode].getFirstSeekBarValue() / 50f;
        float t = (-0.5f * contrast + 0.5f) * 255.0f;

        mMatrixContrast.set(new float[] {
                contrast, 0, 0, 0, t,
                0, contrast, 0, 0, t,
                0, 0, contrast, 0, t,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Blends each pixel between its weighted grey value and its original colour. The three weights
     * add up to 1.000000. At 50, s = 1 and slum = 0, so the matrix is identity. At 0, s = 0 and
     * every row equals the weights, giving grey. At 100, s = 2 and slum = -1, pushing colours away
     * from grey.
     */
    private void makeSaturationFilter() {
        final float rwgt = 0.212671f;
        final float rLum = 0.71516f;
        final float rLwgt = 0.072169f;

        // Read from the current mode's slot, like the contrast value.
        float saturation = mSeekBarDates[mMenuMode].getSecondSeekBarValue() / 50f;

        float slum = (1.0f - saturation);
        float srwgt = slum * rwgt;
        float srLum = slum * rLum;
        float srLwgt = slum * rLwgt;

        mMatrixSaturation.set(new float[] {
                srwgt + saturation, srLum, srLwgt, 0, 0,
                srwgt, srLum + saturation, srLwgt, 0, 0,
                srwgt, srLum, srLwgt + saturation, 0, 0,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Combines the two matrices into mMatrixColorFilter. postConcat places each new matrix after
     * the existing one, so saturation is applied first and contrast second. startSave reuses the
     * combined matrix to bake the effect into the pixels.
     */
    private void setColorFilter() {
        mMatrixColorFilter.reset();
        mMatrixColorFilter.postConcat(mMatrixSaturation);
        mMatrixColorFilter.postConcat(mMatrixContrast);
        ((PictureEditSurfaceView)mSurfaceView).setColorFilter(new ColorMatrixColorFilter(mMatrixColorFilter));
    }

    /**
     * Colour mode works on the original pixels with only a view filter. Any grayscale or binary
     * output is therefore discarded by restoring the backup taken before that processing.
     */
    private void colorStart() {
        if (mBackupBitmap != null) {
            mBitmap.recycle();
            System.gc();
            mBitmap = mBackupBitmap;
            mBackupBitmap = null;

            mSurfaceView.setBitmap(mBitmap);
        }
        makeContrastFilter();
        makeSaturationFilter();
        setColorFilter();
    }

    /**
     * Takes the backup once, before the first overwrite. Later grayscale/binary switches reuse it,
     * so it always holds the pre-processing pixels.
     */
    private void binaryStart() {
        if (mBackupBitmap == null) {
            mBackupBitmap = mBitmap.copy(mBitmap.getConfig(), true);
        }
        // 二値化処理
        mProcessMat = ((PictureEditSurfaceView)mSurfaceView).binaryChannel(mSrc,
                                                                           mSeekBarDates[MODE_BINARY].getFirstSeekBarValue());
        Utils.matToBitmap(mProcessMat, mBitmap);
        ((PictureEditSurfaceView)mSurfaceView).setColorFilter(null);
    }

    /**
     * Same flow as binaryStart, but the surface view gets the selected pattern number (1..4)
     * instead of a threshold.
     */
    private void binaryStartAuto() {
        if (mBackupBitmap == null) {
            mBackupBitmap = mBitmap.copy(mBitmap.getConfig(), true);
        }
        // 二値化(auto)処理
        mProcessMat = ((PictureEditSurfaceView)mSurfaceView).binaryChannelAuto(mSrc,
                                                                               mBinaryAutoPattern);

        Utils.matToBitmap(mProcessMat, mBitmap);
        ((PictureEditSurfaceView)mSurfaceView).setColorFilter(null);
    }

    /**
     * Reprocesses on every resume, so the view reflects the current mode and slider values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tabMenuUpdate();
    }

    /**
     * Writes the grayscale of mSrc into mBitmap, then applies contrast through the view filter.
     * The saturation matrix uses the grayscale slot's second value; at its default of 50 that
     * matrix is identity.
     */
    private void grayScaleStart() {
        if (mBackupBitmap == null) {
            mBackupBitmap = mBitmap.copy(mBitmap.getConfig(), true);
        }
        // GrayScale処理
        mProcessMat = ((PictureEditSurfaceView)mSurfaceView).grayScale(mSrc);
        Utils.matToBitmap(mProcessMat, mBitmap);

        makeContrastFilter();
        makeSaturationFilter();
        setColorFilter();
    }

    /**
     * Requires a bitmap and exactly four vertices; otherwise nothing happens. The vertices are
     * sorted and mapped into mSrc's pixel size, then warped to the corners (0,0), (0,h), (w,h),
     * (w,0). On success the view shows the result, the transform is reset, and touch is disabled
     * so the vertices can no longer be moved.
     */
    private void perspectiveStart() {
        try {
            // BitmapがNullじゃない
            if (mBitmap != null) {
                Utility.checkMemory(mActivity);
                ArrayList<Point> points = ((PictureEditSurfaceView)mSurfaceView).getPoints();
                // 4頂点選択済み
                if (points.size() == 4) {

                    // Target corners in mSrc's full size, so the warped image covers the whole
                    // source area.
                    Point[] after = {
                            new Point(0, 0),
                            new Point(0, mSrc.height()),
                            new Point(mSrc.width(), mSrc.height()),
                            new Point(mSrc.width(), 0)
                    };

                    Point[] before = OpenCVUtility.sortPointArray(points);
                    // Vertices are touched in view coordinates, so they are rescaled with the
                    // view's scale and left/top values before use.
                    before = OpenCVUtility.scalePointArray(before,
                                                           ((PictureEditSurfaceView)mSurfaceView).getScale(),
                                                           ((PictureEditSurfaceView)mSurfaceView).getLeftX(),
                                                           ((PictureEditSurfaceView)mSurfaceView).getTopY());

                    // 歪み補正処理
                    mBitmap = ((PictureEditSurfaceView)mSurfaceView).perspcetive(mBitmap, before, after);

                    // The warp can return null; the view and flags are updated only when a bitmap
                    // came back.
                    if (mBitmap != null) {
                        mSurfaceView.setBitmap(mBitmap);
                        mIsPerspective = true;

                        mSurfaceView.initMatrix();

                        ((PictureEditSurfaceView)mSurfaceView).setTouchMode(false);

                        updatePerspectiveLayout();
                        mMenuLayout.invalidate();

                        mSurfaceView.updateView();
                    }
                }
            }
        } catch (OutOfMemoryError ome) {
            // Any OutOfMemoryError during the warp goes to the shared low-memory handler instead
            // of crashing.
            lowMemoryError();
        }
    }

    /**
     * Undoes a warp by rebuilding mBitmap from mSrc, which a warp in cut mode leaves unchanged.
     * The old bitmap is recycled first to free memory for the new one.
     */
    private void perspectiveCancel() {
        try {
            Utility.checkMemory(mActivity);
            Utility.recycleBitmap(mBitmap);
            mBitmap = OpenCVUtility.convertMatToBitmap(mSrc, Imgproc.COLOR_BGR2RGB);
            mSurfaceView.setBitmap(mBitmap);
            ((PictureEditSurfaceView)mSurfaceView).matrixCancel(true);
            mIsPerspective = false;
            updatePerspectiveLayout();
            mSurfaceView.updateView();
        } catch (OutOfMemoryError ome) {
            lowMemoryError();
        }
    }

    /**
     * Shows the warp button panel before a warp and the save/cancel panel after it.
     */
    private void updatePerspectiveLayout() {
        if (mIsPerspective) {
            mPerspectiveBefore.setVisibility(View.GONE);
            mPerspectiveAfter.setVisibility(View.VISIBLE);
        } else {
            mPerspectiveBefore.setVisibility(View.VISIBLE);
            mPerspectiveAfter.setVisibility(View.GONE);
        }
    }

    /**
     * 画像読み込み処理
     */
    @Override
    protected void loadImage() {
        // Resets the same limits as onCreate, so every reload uses a 3000 size limit and the same
        // colour conversion.
        mMaxSize = 3000;
        mColorType = Imgproc.COLOR_BGR2RGB;

        super.loadImage(mColorType, mMaxSize);
    }

    @Override
    protected void onDestroy() {
        // The backup is owned by this activity, so it is recycled here.
        super.onDestroy();
        Utility.recycleBitmap(mBackupBitmap);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Android calls this instead of recreating the activity, so the menu is rebuilt for the
        // new orientation. isConfiguration=true restores slider positions without reprocessing.
        Log.d(TAG, "onConfigrationChanged()");
        super.onConfigurationChanged(newConfig);
        // ビューレイアウトの設定
        setViewLayout(true);
    }

    /**
     * Switches the correction mode. The old button is deselected before mMenuMode changes, then
     * the image is reprocessed and the new mode's widgets are shown.
     */
    private View.OnClickListener menuClickListerner = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                Utility.checkMemory(mActivity);
                resetSelectedButton();
                if (v == mButtonColor) {
                    mMenuMode = MODE_COLOR;
                } else if (v == mButtonBinary) {
                    mMenuMode = MODE_BINARY;
                } else if (v == mButtonGrayScale) {
                    mMenuMode = MODE_GRAYSCALE;
                }
                tabMenuUpdate();
                setMenuIdProcess(mMenuMode);

                // The listener is detached while the slider is moved to the new mode's stored
                // value. Otherwise onProgressChanged would store that same value again and process
                // the image a second time.
                mMultiSeekBarFirst.setOnSeekBarChangeListener(null);
                mMultiSeekBarFirst.setProgress(mSeekBarDates[mMenuMode].getFirstSeekBarValue());
                mMultiSeekBarFirst.setOnSeekBarChangeListener(seekBarChangeListener);

                // Only colour mode shows the second slider, so it is synced only then.
                if (mMenuMode == MODE_COLOR) {
                    mMultiSeekBarSecond.setOnSeekBarChangeListener(null);
                    mMultiSeekBarSecond.setProgress(mSeekBarDates[mMenuMode].getSecondSeekBarValue());
                    mMultiSeekBarSecond.setOnSeekBarChangeListener(seekBarChangeListener);
                }

                mSurfaceView.updateView();

            } catch(OutOfMemoryError ome) {
                lowMemoryError();
            }
        }
    };

    /**
     * SeekBar変化時の処理
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {}
        public void onStartTrackingTouch(SeekBar seekBar) {}
        // Acts only in correction mode, with a source image, OpenCV loaded and no low-memory
        // state. The value is stored in the current mode's slot, then the whole mode is
        // reprocessed, so stored values and the image stay in step.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if ((mSrc != null) && (mMode == ModeEnum.CorrectionMode) && !mIsLowMemory && mIsOpenCvLoaded) {
                    Utility.checkMemory(mActivity);
                    // Any slider other than the first one is treated as the saturation slider.
                    if (seekBar.equals(mMultiSeekBarFirst)) {
                        mSeekBarDates[mMenuMode].setFirstSeekBarValue(progress);
                    } else {
                        mSeekBarDates[mMenuMode].setSecondSeekBarValue(progress);
                    }

                    tabMenuUpdate();
                }
            } catch (OutOfMemoryError ome) {
                lowMemoryError();
            }
        }
    };

    /**
     * 切り抜き、補正のModeEnum定義
     */
    private enum ModeEnum { CorrectionMode, CutMode };

    /**
     * Toggles between modes. From correction it always goes to cut, which may ask first when a
     * warp exists. From cut with a warp, a non-save switch asks whether to keep the warp: OK keeps
     * it, Cancel undoes it. The trailing menuLayoutChange and updateView run at once, before any
     * dialog is answered, so the dialog callbacks repeat them.
     */
    private void startModeChange(boolean isSave) {
        if (mMode == ModeEnum.CorrectionMode) {
            changeCutMode();
        } else if (mIsPerspective && !isSave) {
            DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    changeCorrectionMode();
                    menuLayoutChange();
                    mSurfaceView.updateView();
                }
            };

            DialogInterface.OnClickListener negativeBtnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel discards the warp: the flag is cleared and the view's transform is
                    // reset before the mode change rebuilds mBitmap from mSrc.
                    mIsPerspective = false;
                    ((PictureEditSurfaceView)mSurfaceView).matrixCancel(false);
                    changeCorrectionMode();
                    menuLayoutChange();
                    mSurfaceView.updateView();
                }
            };

            DialogItem dialogItem = new DialogItem(3);
            dialogItem.setTitle(getText(R.string.dialog_confirmation).toString() );
            dialogItem.setMsg(getText(R.string.dialog_change_correction).toString());
            dialogItem.setCancelable(true);
            dialogItem.setPositiveBtn(getText(R.string.dialog_OK).toString(), positiveBtnClickListener);
            dialogItem.setNegativeBtn(getText(R.string.dialog_Cancel).toString(), negativeBtnClickListener);
            showDialog(mActivity, dialogItem);

        } else {
            changeCorrectionMode();
        }

        // Refreshes the UI for whatever mMode is now. When a dialog is showing, mMode has not
        // changed yet.
        menuLayoutChange();
        mSurfaceView.updateView();

        System.gc();
    }

    /**
     * Entering cut mode starts from unprocessed pixels. With a warp applied, the user must
     * confirm: OK reloads the original image, clears the vertices and the warp, and Cancel stays
     * in correction mode. Without a warp, mBitmap is rebuilt from mSrc at once. In both paths the
     * backup and the view filter are dropped, because correction results are not carried into cut
     * mode.
     */
    private void changeCutMode() {
        if (mIsPerspective) {
            DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mMode = ModeEnum.CutMode;
                    Utility.recycleBitmap(mBitmap);
                    // loadImage replaces mSrc and the displayed image, so the warped pixels are
                    // discarded.
                    loadImage();
                    ((PictureEditSurfaceView)mSurfaceView).resetPoints();
                    mIsPerspective = false;
                    updatePerspectiveLayout();
                    mSurfaceView.initMatrix();

                    menuLayoutChange();
                    mBackupBitmap = null;

                    ((PictureEditSurfaceView)mSurfaceView).setColorFilter(null);
                    mSurfaceView.updateView();
                }
            };

            DialogItem dialogItem = new DialogItem(3);
            dialogItem.setTitle(getText(R.string.dialog_confirmation).toString() );
            dialogItem.setMsg(getText(R.string.dialog_cut_retry).toString());
            dialogItem.setCancelable(true);
            dialogItem.setPositiveBtn(getText(R.string.dialog_OK).toString(), positiveBtnClickListener);
            dialogItem.setNegativeBtn(getText(R.string.dialog_Cancel).toString(), null);
            showDialog(mActivity, dialogItem);
        } else {
            // mMode changes before the menu refresh in startModeChange, so cut mode's group and
            // touch mode are shown.
            mMode = ModeEnum.CutMode;
            Utility.recycleBitmap(mBitmap);
            mBitmap = OpenCVUtility.convertMatToBitmap(mSrc, Imgproc.COLOR_BGR2RGB);
            
            mSurfaceView.setBitmap(mBitmap);
            mBackupBitmap = null;
            ((PictureEditSurfaceView)mSurfaceView).setColorFilter(null);
        }
    }

    /**
     * With a warp applied, the warped bitmap becomes the new mSrc, so later corrections work on
     * the warped image. Otherwise mBitmap is rebuilt from the unchanged mSrc. The current
     * correction mode is then applied again.
     */
    private void changeCorrectionMode() {
        mMode = ModeEnum.CorrectionMode;
        if (mIsPerspective) {
            Mat tmpMat = new Mat();
            Utils.bitmapToMat(mBitmap, tmpMat);
            // COLOR_BGR2RGB swaps the first and third channels. It is the same code passed when
            // building bitmaps from mSrc, so the order of mSrc is preserved.
            Imgproc.cvtColor(tmpMat, mSrc, Imgproc.COLOR_BGR2RGB);
            tmpMat.release();
        } else {
            Utility.recycleBitmap(mBitmap);
            mBitmap = OpenCVUtility.convertMatToBitmap(mSrc, Imgproc.COLOR_BGR2RGB);
            mSurfaceView.setBitmap(mBitmap);
            mSurfaceView.initMatrix();
        }
        tabMenuUpdate();
        setMenuIdProcess(mMenuMode);
        updatePerspectiveLayout();
    }

    /**
     * Shows the menu group of the current mode. Vertices can be touched only in cut mode before a
     * warp, so they stay fixed after a warp and in correction mode.
     */
    private void menuLayoutChange() {
        if (mMode == ModeEnum.CutMode) {
            mCutMenuGroup.setVisibility(View.VISIBLE);
            mCorrectionMenuGroup.setVisibility(View.GONE);
            if (mIsPerspective) {
                ((PictureEditSurfaceView)mSurfaceView).setTouchMode(false);
            } else {
                ((PictureEditSurfaceView)mSurfaceView).setTouchMode(true);
            }
            mButtonCutMode.setSelected(true);
            mButtonCorrectionMode.setSelected(false);
        } else {
            mCutMenuGroup.setVisibility(View.GONE);
            mCorrectionMenuGroup.setVisibility(View.VISIBLE);
            ((PictureEditSurfaceView)mSurfaceView).setTouchMode(false);
            mButtonCutMode.setSelected(false);
            mButtonCorrectionMode.setSelected(true);
        }
        mMenuLayout.invalidate();
    }

    /**
     * ポップアップメニューの作成
     */
    private void createMenu(){
        /* PopupMenuWindow ポップアップメニュー　インスタンス */
        mPopupMenuWindow = new PopupMenuWindow();
        // Only a help item is offered; choosing it opens the help screen over this one.
        mPopupMenuWindow.addMenu(MENU_HELP, getResources().getString(R.string.help));
        
        View baseLayout = (View)findViewById(R.id.baselayout);
        mPopupMenuWindow.openPopupMenuWindow(mActivity, 
                baseLayout, 
                new CustomListener.OnPopupMenuItemSelected() {
                    @Override
                    public void onPopupMenuItemSelected(int popupMenuId) {
                        switch (popupMenuId) {
                        case MENU_HELP:
                            Intent intent = new Intent(PictureEditActivity.this,
                                                       HelpTopActivity.class);
                            startActivity(intent);
                            ((PictureEditSurfaceView)mSurfaceView).setIsRestart(true);
                            break;
                            
                        default:
                            break;
                        }
                    }
                });
    }
    
    /**
     * ポップアップメニューを閉じる
     */
    private void closeMenu(){
        // Safe to call before the popup was ever created.
        if (mPopupMenuWindow != null) {
            mPopupMenuWindow.dismissPopupMenuWindow();
        }
    }
    
    /**
     * 基本的なライフサイクル処理
     */
    @Override
    protected void onPause() {
        // Dismissed before pausing, so the popup does not outlive the visible screen.
        closeMenu();
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the popup. It returns false without passing the event to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (mPopupMenuWindow == null || !mPopupMenuWindow.isShowing()) {
                createMenu();
            } else {
                closeMenu();
            }
            return false;
        }

        // Back asks whether to save: OK saves, and Cancel finishes without saving. Returning true
        // consumes the key, so the activity is not closed right away.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            // Backボタン押下時
            case KeyEvent.KEYCODE_BACK:
                DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                        startSave();
                    }
                };
                DialogInterface.OnClickListener negativeBtnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                };

                DialogItem dialogItem = new DialogItem(3);
                dialogItem.setTitle(getText(R.string.dialog_confirmation).toString() );
                dialogItem.setMsg(getText(R.string.dialog_edit_cancel).toString());
                dialogItem.setCancelable(true);
                dialogItem.setPositiveBtn(getText(R.string.dialog_OK).toString(), positiveBtnClickListener);
                dialogItem.setNegativeBtn(getText(R.string.dialog_Cancel).toString(), negativeBtnClickListener);
                showDialog(mActivity, dialogItem);
                return true;
            default:
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the full reset; see AllClearTask.
     */
    private void startAllClear() {
        AllClearTask acTask = new AllClearTask();
        acTask.execute();
    }

    /**
     * Shows a blocking wait dialog, resets data on the worker thread and then resets widgets on
     * the UI thread. If the dialog cannot be shown, the task cancels itself: doInBackground then
     * skips the work, and onCancelled only closes the dialog, so the foreground reset does not
     * run.
     */
    private class AllClearTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            DialogItem dialogItem = new DialogItem(0);
            dialogItem.setMsg(getText(R.string.clear_wait_message).toString());
            dialogItem.setCancelable(false);
            if (showDialog(mActivity, dialogItem) == true) {
                // nop
            } else {
                cancel(false);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                // Runs off the UI thread, which is why initSettingBackground leaves all widgets
                // alone.
                initSettingBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Must come after the background reset, because it redraws with the reloaded image.
            initSettingForeground();
            dismissDialog();
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog();
        }
    }

    /**
     * Saves mBitmap, or finishes when no image was ever loaded. Colour and grayscale adjustments
     * exist only as a view filter, so they are drawn into the pixels first. Binary output and
     * cut-mode images are saved as they are.
     */
    private void startSave() {
        if (mBitmap != null) {

            if (mMode == ModeEnum.CorrectionMode
                    && (mMenuMode == MODE_COLOR || mMenuMode == MODE_GRAYSCALE)) {

                // Draws the bitmap onto itself through the combined matrix, so the saved file
                // matches what the screen shows.
                Canvas canvas = new Canvas(mBitmap);
                Paint paint = new Paint();
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(Color.rgb(200, 0, 0));
                paint.setColorFilter(new ColorMatrixColorFilter(mMatrixColorFilter));
                canvas.drawBitmap(mBitmap, 0, 0, paint);
            }

            SaveImageTask saveImageTask = new SaveImageTask(mActivity, mBitmap);
            saveImageTask.execute();
        } else {
            finish();
        }
    }

    /**
     * Public re-entry point that rebuilds the edited image. A warp is replayed through
     * perspectiveStart. In correction mode the warped pixels are copied into mSrc, as
     * changeCorrectionMode does, and the correction is reprocessed.
     */
    public void restoreSurfaceView() {
        if (mIsPerspective) {
            ((PictureEditSurfaceView)mSurfaceView).restorePerspective();
            perspectiveStart();

            if (mMode == ModeEnum.CorrectionMode) {
                Mat tmpMat = new Mat();
                Utils.bitmapToMat(mBitmap, tmpMat);
                Imgproc.cvtColor(tmpMat, mSrc, Imgproc.COLOR_BGR2RGB);
                tmpMat.release();
            }
            
        }

        if (mMode == ModeEnum.CorrectionMode) {
            tabMenuUpdate();
        }
    }

    /**
     * SeekBar値保持クラス 
     */
    private class SeekBarDate {
        /** SeekBar上限値 */
        static final private int SEEK_BAR_MAX_VALUE = 100;
        /** SeekBarデフォルト値 */
        static final private int SEEK_BAR_DEFAULT_VALUE = SEEK_BAR_MAX_VALUE / 2;

        /**
         * Both start at 50, the value that makes the contrast and saturation matrices identity.
         */
        int mFirstSeekBarValue = SEEK_BAR_DEFAULT_VALUE;
        int mSecondSeekBarValue = SEEK_BAR_DEFAULT_VALUE;

        /**
         * @return mFirstSeekBarValue
         */
        private int getFirstSeekBarValue() {
            return mFirstSeekBarValue;
        }
        /**
         * @return mSecondSeekBarValue
         */
        private int getSecondSeekBarValue() {
            return mSecondSeekBarValue;
        }
        /**
         * @param firstSeekBarValue セットする mFirstSeekBarValue
         */
        private void setFirstSeekBarValue(int firstSeekBarValue) {
            mFirstSeekBarValue = firstSeekBarValue;
        }
        /**
         * @param secondSeekBarValue セットする mSecondSeekBarValue
         */
        private void setSecondSeekBarValue(int secondSeekBarValue) {
            mSecondSeekBarValue = secondSeekBarValue;
        }

        /**
         * SeekBarの値を初期化
         */
        private void initSettingValue() {
            // Puts both sliders back at the neutral value 50.
            setFirstSeekBarValue(SEEK_BAR_DEFAULT_VALUE);
            setSecondSeekBarValue(SEEK_BAR_DEFAULT_VALUE);
        }
    }

    /**
     * Shows a blocking wait dialog and then saves the bitmap given to the constructor on the
     * worker thread. If the dialog cannot be shown, the task cancels itself and the save is
     * skipped.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        Bitmap mSaveBitmap;

        public SaveImageTask(Activity activity, Bitmap bm) {
            mActivity = activity;
            mSaveBitmap = bm;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogItem dialogItem = new DialogItem(0);
            dialogItem.setMsg(getText(R.string.save_wait_message).toString());
            dialogItem.setCancelable(false);
            if (showDialog(PictureEditActivity.this, dialogItem) == true) {
                // nop
            } else {
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                // Saves the bitmap captured when the task was created, not whatever mBitmap holds
                // later.
                mSurfaceView.saveImage(mActivity, mSaveBitmap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The wait dialog is closed both after a save and after cancellation.
            dismissDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog();
        }
    }
}
