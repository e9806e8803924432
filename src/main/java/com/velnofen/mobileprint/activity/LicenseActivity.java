/*
 * Shows the bundled third-party libraries as a list of names and tappable URLs, and opens a URL in
 * another app when its link is tapped. onCreate inflates one row per library. onLinkTouch
 * highlights the touched link on down, drops the highlight if the finger leaves the link, and
 * opens the URL on up only if the link is still highlighted. Scrolling and configuration changes
 * also clear the highlight through setHighlighted, which shares the highlighted flag and
 * selectedView with onLinkTouch.
 */
package com.velnofen.mobileprint.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.velnofen.mobileprint.R;

public class LicenseActivity extends BaseActivity {

    /**
     * データ格納用クラス
     *
     */
    private class LibraryInfo {
        /** ライブラリ名 */
        private final String name;

        /** ライブラリURL */
        private final String url;

        /**
         * コンストラクタ
         *
         * @param name ライブラリ名
         * @param url ライブラリURL
         */
        LibraryInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /** 選択状態のView */
    private View selectedView;

    /**
     * Each name and URL pair below feeds one entry of the libraries array, which sets the order of
     * the rows.
     */
    private final String commonsNetName = "commons-net";

    private final String commonsNetUrl = "https://commons.apache.org/proper/commons-net/";

    private final String snmp4jName = "snmp4j";

    private final String snmp4jUrl = "https://agentpp.com";

    private final String googleApiClientName = "google-api-client";

    private final String googleApiClientUrl = "https://github.com/googleapis/google-api-java-client";

    private final String googleApiClientAndroidName = "google-api-client-android";

    private final String googleApiClientAndroidUrl = "https://github.com/googleapis/google-api-java-client";

    private final String googleApiServicesDriveName = "google-api-services-drive";

    private final String googleApiServicesDriveUrl = "https://github.com/googleapis/google-api-java-client-services";

    private final String googleHttpClientName = "google-http-client";

    private final String googleHttpClientUrl = "https://github.com/googleapis/google-api-java-client";

    private final String googleHttpClientGsonName = "google-http-client-gson";

    private final String googleHttpClientGsonUrl = "https://github.com/googleapis/google-api-java-client";

    /** 表示するライブラリ一覧 */
    private final LibraryInfo[] libraries = new LibraryInfo[] {
            new LibraryInfo(commonsNetName, commonsNetUrl),
            new LibraryInfo(snmp4jName, snmp4jUrl),
            new LibraryInfo(googleApiClientName, googleApiClientUrl),
            new LibraryInfo(googleApiClientAndroidName, googleApiClientAndroidUrl),
            new LibraryInfo(googleApiServicesDriveName, googleApiServicesDriveUrl),
            new LibraryInfo(googleHttpClientName, googleHttpClientUrl),
            new LibraryInfo(googleHttpClientGsonName, googleHttpClientGsonUrl)
    };

    /** 選択状態を保存する */
    private boolean highlighted = false;

    /**
     * コンフィグレーションが変更されたときの処理
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change drops any pending highlight, so an up event afterwards won't open
        // a link.
        super.onConfigurationChanged(newConfig);
        setHighlighted(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // スクロールしたときにハイライトが外れるようにする
        ScrollView scrollView = (ScrollView) findViewById(R.id.baseScrollView);
        // Any move on the scroll view clears the highlight; returning false leaves scrolling to
        // the ScrollView.
        scrollView.setOnTouchListener((View v, MotionEvent event) -> onScrollMove(v, event));

        /** ライセンスに関する情報表示ビュー */
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.baseLinearLayout);

        /** インフレータ */
        LayoutInflater inflater = getLayoutInflater();

        // ライブラリ数分ループ
        for (LibraryInfo library : libraries) {
            // 表示データを作成・追加
            // データレイアウトを作成し、レイアウト設定
            View v = inflater.inflate(R.layout.library_data_item, null);

            // ライブラリ名を設定
            TextView textViewLibraryName = (TextView) v.findViewById(R.id.LibraryNameTextView);
            // Each name is shown with a fixed character in front of it.
            textViewLibraryName.setText("\u30FB" + library.name);

            // ライブラリURLを設定
            TextView textViewUrl = (TextView) v.findViewById(R.id.LibraryURLTextView);
            textViewUrl.setText(library.url);

            // ハイパーリンクに変換
            String linkString = "<a href=\"" + library.url + "\">" + library.url;
            // The link text is the URL itself, so in ACTION_UP the view's text is that URL and is
            // parsed directly into the Uri.
            textViewUrl.setText(HtmlCompat.fromHtml(linkString, HtmlCompat.FROM_HTML_MODE_COMPACT));

            textViewUrl.setOnTouchListener((View v2, MotionEvent event) -> onLinkTouch(v2, event));

            // データ設定されたViewを追加
            linearLayout.addView(v);
        }
    }

    /**
     * スクロールした場合の処理
     */
    private boolean onScrollMove(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setHighlighted(false);
        }
        return false;
    }

    /**
     * ライブラリURLにタッチされたときの処理
     */
    private boolean onLinkTouch(View v, MotionEvent event) {
        // Returning true for down, up and off-link moves keeps the touch sequence on this view;
        // other actions fall through to false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectedView = v;
                setHighlighted(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                // タッチ位置にViewの原点の座標値を足し、Viewの範囲内かを判定する
                float x = event.getX();
                float y = event.getY();

                // Viewの画面上の位置を取得
                int[] baseLocation = new int[2];
                v.getLocationOnScreen(baseLocation);

                int baseX = baseLocation[0];
                int baseY = baseLocation[1];

                // 下部に余裕を持たせる
                int padOffset =(int) (30 * getResources().getDisplayMetrics().density + 0.5f);

                // Adding baseX and baseY to both sides reduces this to 0 < x < width and 0 < y <
                // height + padOffset in view coordinates. At a density of 2, padOffset is
                // (int)(60.5) = 60 px of extra room below the link.
                boolean intersects = ((baseX < (x + baseX) && (x + baseX) < baseX + v.getWidth()) &&
                        (baseY < (y + baseY) && (y + baseY) < baseY + v.getHeight() + padOffset));

                if (!intersects) {
                    setHighlighted(false);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A URL opens only when the finger lifts while the link is still highlighted; a
                // move off the link, a scroll or a configuration change cancels it.
                if (highlighted) {
                    // URLをTextViewから取得
                    String address = ((TextView) v).getText().toString();

                    // Uriを作る
                    Uri uri = Uri.parse(address);

                    // インテントに「URLを開く」アクションをセットする
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // インテント発行
                    startActivity(intent);
                }

                // The highlight and the pressed state are both cleared on every lift.
                setHighlighted(false);
                v.setPressed(false);
                return true;
        }
        return false;
    }

    /**
     * 選択状態を変更する
     *
     * @param selected 選択状態
     */
    private void setHighlighted(boolean selected) {
        highlighted = selected;

        // Before the first link touch selectedView is null and only the flag changes.
        if (selectedView != null) {
            if (selected) {
                final TypedValue value = new TypedValue();

                // The theme attribute is resolved to a resource id and used as the background;
                // resource 0 in the other branch removes the background.
                getTheme().resolveAttribute(android.R.attr.textColorHighlightInverse, value, true);
                selectedView.setBackgroundResource(value.resourceId);
            } else {
                selectedView.setBackgroundResource(0);
            }
        }
    }
}
