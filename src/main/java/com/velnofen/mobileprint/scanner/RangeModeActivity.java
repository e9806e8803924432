/*
 * Shows a scanned image file from the app cache directory, fitted and centred in a custom view,
 * and lets the user mark a crop range on it, which is written to the scan settings when Back is
 * pressed. The image is loaded on the first window focus, where the fit scale and centring offsets
 * are computed and handed to the view; after that the view holds the touch points and its current
 * display offsets. On Back, the view's start and end points are clamped to the shown image, then
 * converted from screen pixels to pixels of the loaded bitmap by subtracting the view offset and
 * dividing by the scale. Most range fields are static, so their values outlive an instance and are
 * used to redraw a saved range when the activity is created again.
 */
package com.velnofen.mobileprint.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.activity.BaseActivity;
import com.velnofen.mobileprint.help.HelpTopActivity;

import java.io.File;
import java.util.ArrayList;

import app.print.AppPaths;
import settings.ScanPreferences;
import settings.ScanSettingsStore;

/**
 * 範囲設定画面を表示するクラス
 * 
 */
public class RangeModeActivity extends BaseActivity {
    /** この画面の表示を管理するViewクラス */
    private RangeModeViewVertical imageView;

    /** 画面に表示されているBitmapのインスタンス */
    private Bitmap bitmap;

    /** setRangeMode送信するインスタンス */
    private ScanSettingsStore resultSender;

    /** フォーカスが変わったとき、Bitmapインスタンスを更新しないようにするフラグ変数 */
    private boolean skipNextFocus;

    /** タグ */
    private final String tag = "RangeModeActivity";

    /** 画像範囲設定記録用 */
    static float rangeStartX, rangeStartY, rangeEndX, rangeEndY;

    /** 画面内に表示された画像のX軸（左側）オフセット */
    private static float offsetX;

    /** 画面内に表示された画像のY軸（上側）オフセット */
    private static float offsetY;

    /** X軸オフセット */
    private static float resultX;

    /** Y軸オフセット */
    private static float resultY;

    /** 範囲の幅 */
    private static float resultWidth;

    /** 範囲の高さ */
    private static float resultHeight;

    /** スキャンした画像の幅 */
    private static int imageWidth;

    /** スキャンした画像の高さ */
    private static int imageHeight;

    /** 画面に表示される幅 */
    private static float displayWidth;

    /** 画面に表示される高さ */
    private static float displayHeight;

    /** 初期スケール（画像全体が表示されるスケール） */
    private static float fitScale;

    /** 倍率 */
    static float scale;

    /** Activity */
    private static Activity currentActivity;

    /**
     * Taken from getLastNonConfigurationInstance in onCreate; when true, onDestroy recomputes the
     * result values and the next focus change redraws the range from them.
     */
    private boolean hasSavedState = false;
    /**
     * Static, so the four corner points are kept in this one list across instances and overwritten
     * in place once it holds four entries.
     */
    private static ArrayList<PointF> points = new ArrayList<PointF>();

    /* 保存用 */
    private Matrix matrix;
    /**
     * Snapshot of the fit offsets and fit scale taken when the bitmap is first loaded; resetRange
     * rebuilds the initial matrix from them and onKeyDown divides by zoom when converting points.
     */
    private float translateX, translateY, zoom;

    /** モード */
    public boolean clipMode;

    /**
     * Set by clampToImage only when all four edges reach or pass the image bounds, meaning the
     * range covers the whole image; onKeyDown then turns range mode off.
     */
    public boolean inBounds;

    private Button clipButton;
    private Button cancelButton;

    /**
     * Range mode read from settings at creation; 0 clears the view's points and shows the drag
     * hint toast when the image loads.
     */
    private int savedMode;
    private boolean hintShown;

    /**
     * ビットマップを読み込み縮小率を計算
     * 
     * @param path 画像のパス
     */
    private Bitmap loadScaledBitmap (String path)
    {
        // The first decode only fills outWidth and outHeight, so the bitmap it returns is not
        // used.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile (path, options);

        // Example: 2400x1600 gives max(4, 3) = 4, which the branch below keeps as 4; 1000x600
        // gives 2, which is below 3 and left as is; 2000x1000 gives 3, which is lowered to 2.
        int inSampleSize = Math.max (options.outWidth / 800 + 1, options.outHeight / 800 + 1);
        if (inSampleSize >= 3)
            if (inSampleSize < 4)
                inSampleSize = 2;
            else if (inSampleSize < 8)
                inSampleSize = 4;
            else
                inSampleSize = 8;

        // Images of at most 640000 pixels are decoded at full size even if one side is over 800,
        // e.g. 1600x300 = 480000 uses a sample size of 1.
        if ((options.outWidth * options.outHeight) > 800 * 800)
        {
            options.inSampleSize = inSampleSize;
        }
        else
        {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;

        // Second decode with the chosen sample size; BitmapFactory returns null if the file cannot
        // be decoded.
        bitmap = BitmapFactory.decodeFile (path, options);

        return bitmap;
    }

    /**
     * クリップボタン

     */
    private void onClipModeClick (View view)
    {
        // Leaving clip mode commits the range in the view; entering it picks view mode 0 when the
        // view holds no points, otherwise mode 3.
        if (clipMode == true)
        {
            clipMode = false;
            setTitle (R.string.mode_zoom);
            clipButton.setText (R.string.change_mode_clip);
            imageView.commitRange ();

        }
        else
        {
            clipMode = true;
            setTitle (R.string.mode_clip);
            clipButton.setText (R.string.change_mode_ehit);
            if (imageView.getPointsSize () == 0)
            {
                imageView.setMode (0);
            }
            else
            {
                imageView.setMode (3);
            }

        }
    }

    /**
     * キャンセルボタン

     */
    private void onCancelClick (View view)
    {
        // resetRange sets clipMode to true, so the title and button text are set to the clip-mode
        // state to match.
        resetRange ();
        setTitle (R.string.mode_clip);
        clipButton.setText (R.string.change_mode_ehit);
    }

    /**
     * スキャン画像のファイルかどうか判定する
     */
    private boolean isScannedFile (File f)
    {
        // The prefix is matched anywhere in the full path, not only in the file name.
        if (f.getPath ().contains (getString (R.string.scanned_image_file_prefix)))
        {
            return true;
        }
        return false;
    }

    /**
     * 画像が表示範囲内にあるかチェックおよび浮動小数点の誤差を補正
     * 
     * @return 画像が表示範囲外にあるとき「False」を返す。
     */
    private boolean clampToImage ()
    {
        // The first four checks reject a range lying wholly left of, above, right of or below the
        // shown image and leave the coordinates unchanged.
        if (rangeEndX <= imageView.offsetX)
        {
            return false;
        }
        if (rangeEndY <= imageView.offsetY)
        {
            return false;
        }
        if (rangeStartX >= imageView.maxX)
        {
            return false;
        }
        if (rangeStartY >= imageView.maxY)
        {
            return false;
        }
        // Counts the edges that sit on or outside the image bounds while each edge is clamped into
        // them.
        int count = 0;
        if (rangeStartX <= imageView.offsetX)
        {
            count++;
        }
        rangeStartX = Math.max (rangeStartX, imageView.offsetX);
        if (rangeStartY <= imageView.offsetY)
        {
            count++;
        }
        rangeStartY = Math.max (rangeStartY, imageView.offsetY);
        if (rangeEndX >= imageView.maxX)
        {
            count++;
        }
        rangeEndX = Math.min (rangeEndX, imageView.maxX);
        if (rangeEndY >= imageView.maxY)
        {
            count++;
        }
        rangeEndY = Math.min (rangeEndY, imageView.maxY);

        // inBounds is never cleared here; only resetRange and onCreate set it back to false.
        if (count == 4)
            inBounds = true;
        return true;
    }

    /**
     * 範囲設定のリセット
     */
    public void resetRange ()
    {
        // Needs the matrix and bitmap from onWindowFocusChanged; the cancel button is disabled
        // when no scan file is found.
        rangeStartX = 0;
        rangeStartY = 0;
        rangeEndX = 0;
        rangeEndY = 0;
        scale = fitScale;
        resultX = 0;
        resultY = 0;
        resultWidth = 0;
        resultHeight = 0;
        // setScale replaces the whole matrix, so any zoom or pan made in the view is dropped
        // before the fit offset is applied again.
        matrix.setScale (zoom, zoom);
        matrix.postTranslate (translateX, translateY);
        imageView.setImageMatrix (matrix);
        imageView.setImageBitmap (bitmap);
        imageView.setScaleAndBounds (zoom, translateX, translateY, imageWidth, imageHeight, displayWidth, displayHeight);
        imageView.clearPoints ();
        imageView.setMode (0);
        clipMode = true;
        inBounds = false;
    }

    /** BaseActivityのオーバーライド */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        Log.i (tag, "onCreate実行");
        // The settings store is created before anything else because savedMode and the Back
        // handler both use it.
        resultSender = new ScanPreferences (RangeModeActivity.this);
        savedMode = resultSender.getRangeMode ();
        // Static reference used as the Toast context in onWindowFocusChanged.
        this.currentActivity = this;
        // The static range values are zeroed on each creation, but the result fields are not, so a
        // range saved by onDestroy can be redrawn.
        rangeStartX = 0;
        rangeStartY = 0;
        rangeEndX = 0;
        rangeEndY = 0;
        // Placeholder scale until the bitmap loads and fitScale is computed.
        scale = 1;
        clipMode = true;
        // レイアウトを読み込む
        setContentView (R.layout.scanner_rangemode);
        setTitle (getString (R.string.mode_clip));
        // カスタムImageViewの呼び出しと設定
        imageView = (RangeModeViewVertical) findViewById (R.id.ImageView01);
        imageView.setRangeModeActivity (this);
        imageView.setBackgroundColor (Color.BLACK);
        hintShown = false;
        inBounds = false;
        clipButton = (Button) findViewById (R.id.clip);
        clipButton.setText (R.string.change_mode_ehit);
        clipButton.setOnClickListener ((view) -> {
            onClipModeClick (view);
        });
        cancelButton = (Button) findViewById (R.id.cancel);
        cancelButton.setOnClickListener ((view) -> {
            onCancelClick (view);
        });
        if (savedMode == 0)
        {
            imageView.clearPoints ();
            imageView.setMode (0);
        }
        // Holds the object kept by the previous instance across a configuration change, cast here
        // to a boolean.
        if (getLastNonConfigurationInstance () != null)
        {
            hasSavedState = (boolean) getLastNonConfigurationInstance ();
        }
    }

    /**
     * オプションメニューの作成
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // メニューインフレータを取得する
        MenuInflater mi = getMenuInflater ();

        // 定義済みのメニューから作成する
        mi.inflate (R.menu.main_menu, menu);
        // Help item with id 2, which onOptionsItemSelected handles.
        menu.add (0, 2, 0, getResources ().getString (R.string.help));
        return super.onCreateOptionsMenu (menu);
    }

    /** BaseActivityのオーバーライド */
    @Override
    protected void onDestroy ()
    {
        Log.i (tag, "onDestroy実行");
        super.onDestroy ();
        // When state is kept and a range exists, the results are recomputed from the view so the
        // next instance can redraw the range.
        if (hasSavedState && (rangeStartX != 0 || rangeStartY != 0 || rangeEndX != 0 || rangeEndY != 0))
        {
            // imageViewからの値によりX,Y,Width,Heightをセットする
            PointF tmpRSP = imageView.getRangeStartPoint ();
            rangeStartX = tmpRSP.x;
            rangeStartY = tmpRSP.y;
            PointF tmpREP = imageView.getRangeEndPoint ();
            rangeEndX = tmpREP.x;
            rangeEndY = tmpREP.y;
            resultX = (rangeStartX - imageView.offsetX) / scale;
            resultY = (rangeStartY - imageView.offsetY) / scale;
            // The width counts both edge pixels, end minus start plus one, divided by the scale;
            // e.g. start 100, end 299, offset 0, scale 0.5 gives x 200 and width 400.
            resultWidth = (rangeEndX - (rangeStartX - 1)) / scale;
            resultHeight = (rangeEndY - (rangeStartY - 1)) / scale;
        }

        // Recycling frees the pixel memory; the bitmap cannot be drawn after this.
        if (bitmap != null)
        {
            bitmap.recycle ();
            bitmap = null;
        }
    }

    /** BaseActivityのオーバーライド */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Only Back is handled; other keys return false without reaching super.
        if (keyCode == event.KEYCODE_BACK)
        {
            Log.i (tag, "onKeyDown実行");
            // Stops the focus change that happens while leaving from reloading the bitmap.
            skipNextFocus = true;
            // 範囲が設定されていないときは範囲モードを解除する
            if (rangeStartX == 0 && rangeStartY == 0 && rangeEndX == 0 && rangeEndY == 0)
            {
                resultSender.setRangeMode (0);
            }
            else
            {
                // imageViewからの値によりX,Y,Width,Heightをセットする
                PointF tmpRSP = imageView.getRangeStartPoint ();
                rangeStartX = tmpRSP.x;
                rangeStartY = tmpRSP.y;
                PointF tmpREP = imageView.getRangeEndPoint ();
                rangeEndX = tmpREP.x;
                rangeEndY = tmpREP.y;

                // A range wholly off the image is reported as NG and the region fields are not
                // written.
                if (clampToImage () == false)
                {
                    imageView.setMode (0);
                    resultSender.setRangeMode (0);
                    resultSender.setRangeResult ("NG"); //範囲外フラグ
                    return super.onKeyDown (keyCode, event);
                }
                // Maps each corner from current display coordinates to the fit scale; e.g. offsetX
                // 60, zoom 0.5, scale 1.0 and view offset -100 give a shift of -220 and a factor
                // of 2, so x 180 becomes 200; with scale equal to zoom and an unchanged offset the
                // points stay the same.
                if (imageView.getPointsSize () == 4)
                {
                    points = imageView.getPoints ();
                    // 表示座標から初期スケールでの座標に変換する
                    for (int i = 0; i < points.size (); i++)
                    {
                        points.set (i, new PointF ((points.get (i).x - (imageView.offsetX - offsetX / zoom * scale)) / (scale / zoom),
                                (points.get (i).y - (imageView.offsetY - offsetY / zoom * scale)) / (scale / zoom)));
                    }
                    imageView.setPoints (points);

                }
                // Same conversion as in onDestroy; onWindowFocusChanged does the reverse when it
                // restores a range.
                resultX = (rangeStartX - imageView.offsetX) / scale;
                resultY = (rangeStartY - imageView.offsetY) / scale;
                resultWidth = (rangeEndX - (rangeStartX - 1)) / scale;
                resultHeight = (rangeEndY - (rangeStartY - 1)) / scale;

                // A range covering the whole image turns range mode off, but the region values are
                // still written and marked OK.
                if (inBounds == true)
                {
                    imageView.setMode (0);
                    resultSender.setRangeMode (0);
                }
                else
                {
                    resultSender.setRangeMode (1);
                }

                // These are the sizes of the loaded, possibly downsampled bitmap, so the region
                // values are in that bitmap's pixels.
                resultSender.setBitmapWidth (imageWidth);
                resultSender.setBitmapHeight (imageHeight);

            }

            // 結果をsettingsに記録する
            resultSender.setRegionXOffset (resultX);
            resultSender.setRegionYOffset (resultY);
            resultSender.setRegionWidth (resultWidth);
            resultSender.setRegionHeight (resultHeight);
            resultSender.setRangeResult ("OK"); //範囲内フラグ
            return super.onKeyDown (keyCode, event);
        }
        return false;
    }

    /**
     * メニュー項目が選択されたとき
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // アイテムが選択されたかを判定する
        if (item.getItemId () == 2)
        {
            // Opens the help screen for the item added in onCreateOptionsMenu.
            Intent newIntent = new Intent (this, HelpTopActivity.class);
            startActivity (newIntent);
        }
        return super.onOptionsItemSelected (item);
    }

    /** BaseActivityのオーバーライド */
    @Override
    protected void onPause ()
    {
        super.onPause ();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
        Log.d (tag, "onRestoreInstanceState()");
    }

    /** BaseActivityのオーバーライド */
    @Override
    protected void onResume ()
    {
        Log.i (tag, "onResume実行");
        super.onResume ();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        Log.d (tag, "onSaveInstanceState()");
    }

    /**
     * フォーカスを変更したときのリスナ
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        Log.i (tag, "onWindowFocusChanged実行");
        // The skip flag works only once and is cleared here.
        if (skipNextFocus)
        {
            skipNextFocus = false;
            return;
        }
        String path;
        // The bitmap is loaded only while it is null, so later focus changes do nothing.
        if (bitmap == null)
        {
            // スキャン画像のファイルを取得する
            String dirPath = AppPaths.cacheDir;

            File dir = new File (dirPath);
            File[] files = dir.listFiles ((f) -> {
                return this.isScannedFile (f);
            });

            // With no scan files, the buttons are disabled and bitmap stays null, so the next
            // focus change looks for files again.
            if (files.length == 0) // スキャン結果が存在しない場合（画像ファイルが存在しない場合）の処理
            {
                Toast.makeText (currentActivity, R.string.toast_try_scanning, Toast.LENGTH_SHORT).show ();
                clipButton.setEnabled (false); //ボタン動作無効化
                cancelButton.setEnabled (false);
                clipMode = false;
                return;
            }

            // Toastの表示(文字色やサイズの調整)
            if (savedMode == 0)
            {
                TextView text = new TextView (this);
                text.setTextColor (Color.GRAY);
                text.setTextSize (30);

                // The hint text is set only the first time; hintShown keeps it from being set
                // again in this instance.
                if (hintShown == false)
                {
                    text.setText (getText (R.string.toast_Touch_drag));
                    hintShown = true;
                }
                Toast toast = Toast.makeText (this, "", Toast.LENGTH_LONG);
                toast.setGravity (Gravity.CENTER, 0, 0);
                toast.setView (text);

                toast.show ();
            }

            // Takes the first file, and while the chosen path contains "tif" moves to the next
            // one, so a file without it is preferred; e.g. a.tif, b.jpg, c.jpg picks b.jpg, and if
            // every path contains it the last file is used.
            path = dirPath + "/" + files[0].getName ();

            for (int i = 1; i < files.length && path.contains ("tif"); i++) //複数スキャン結果（2つ以上ファイルが保存されている場合）の場合の処理
            {
                path = dirPath + "/" + files[i].getName ();
            }

            // ImageViewのサイズを取得
            bitmap = loadScaledBitmap (path);
            // These locals hide the static fields; the chained assignments below set both.
            int imageHeight, imageWidth;
            int ivWidth = imageView.getWidth ();
            int ivHeight = imageView.getHeight ();
            imageWidth = this.imageWidth = bitmap.getWidth ();
            imageHeight = this.imageHeight = bitmap.getHeight ();
            //横長のとき
            if (bitmap.getWidth () * ivHeight > bitmap.getHeight () * ivWidth)
            {
                fitScale = (float) ivWidth / bitmap.getWidth ();
                offsetX = 0;
                offsetY = (ivHeight - fitScale * bitmap.getHeight ()) / 2;
            }
            //縦長のとき
            else
            {
                fitScale = (float) ivHeight / bitmap.getHeight ();
                offsetX = (ivWidth - fitScale * bitmap.getWidth ()) / 2;
                offsetY = 0;
            }
            displayWidth = bitmap.getWidth () * fitScale;
            displayHeight = bitmap.getHeight () * fitScale;
            imageView.setScaleAndBounds (fitScale, offsetX, offsetY, imageWidth, imageHeight, displayWidth, displayHeight);

            // The current scale starts at the fit scale, and the snapshot used by resetRange is
            // taken here.
            scale = fitScale;
            translateX = offsetX;
            translateY = offsetY;
            zoom = scale;

            // Scale is applied first and the offset after it, so the offset is in screen pixels.
            matrix = new Matrix ();
            matrix.postScale (fitScale, fitScale);
            matrix.postTranslate (offsetX, offsetY);
            imageView.setImageMatrix (matrix);
            imageView.setImageBitmap (bitmap);

            // 再表示時の座標補正
            if (hasSavedState && (resultX != 0 || resultY != 0 || resultWidth != 0 || resultHeight != 0))
            {
                // Reverses the result conversion: bitmap coordinates times scale plus the view
                // offset, with the end edge inclusive.
                rangeStartX = resultX * scale + imageView.offsetX;
                rangeStartY = resultY * scale + imageView.offsetY;
                rangeEndX = (rangeStartX - 1) + resultWidth * scale;
                rangeEndY = (rangeStartY - 1) + resultHeight * scale;
                // The static list is filled the first time and overwritten in place once it holds
                // four points.
                if (points.size () != 4)
                {
                    points.add (new PointF (rangeStartX, rangeStartY));
                    points.add (new PointF (rangeEndX, rangeStartY));
                    points.add (new PointF (rangeEndX, rangeEndY));
                    points.add (new PointF (rangeStartX, rangeEndY));
                }
                else
                {
                    points.set (0, new PointF (rangeStartX, rangeStartY));
                    points.set (1, new PointF (rangeEndX, rangeStartY));
                    points.set (2, new PointF (rangeEndX, rangeEndY));
                    points.set (3, new PointF (rangeStartX, rangeEndY));
                }
                imageView.setPoints (points);
                imageView.setMode (3);
            }
        }
    }

}
