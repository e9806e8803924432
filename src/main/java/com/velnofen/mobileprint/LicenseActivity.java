/*
 * Lists third-party libraries as rows of name and link, and opens a link in a viewing app when it
 * is tapped. onCreate inflates one row per entry of mLibraryDatas, in array order, and gives each
 * URL view a touch listener. That listener and the scroll view's listener share mLinkText and
 * mIsStartLink through setLinkTextBackgroundResource. A press highlights and arms the link, moving
 * off it or scrolling clears both, and release opens the URL only if it is still armed.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 *
 * License画面
 *
 */
public class LicenseActivity extends Activity {


    private final String LIBRARY_NAME_COMMOMS_NET = "commons-net-3.1.jar";
    private final String LIBRARY_URL_COMMOMS_NET = "http://commons.apache.org/proper/commons-net/";
    private final String LIBRARY_NAME_SNMP = "snmp4j-2.1.0.jar";
    private final String LIBRARY_URL_SNMP = "http://www.snmp4j.org/";
    private final String LIBRARY_NAME_OPEN_CV = "opencv library - 2.4.6.jar";
    private final String LIBRARY_URL_OPEN_CV = "http://opencv.org/";
    private final String LIBRARY_NAME_GOOGLE_API_CLIENT = "google-api-client-1.18.0-rc.jar";
    private final String LIBRARY_URL_GOOGLE_API_CLIENT = "https://code.google.com/p/google-api-java-client/";
    private final String LIBRARY_NAME_GOOGLE_API_CLIENT_ANDROID = "google-api-client-android-1.18.0-rc.jar";
    private final String LIBRARY_URL_GOOGLE_API_CLIENT_ANDROID = "https://code.google.com/p/google-api-java-client/";
    private final String LIBRARY_NAME_GOOGLE_API_SERVICES_DRIVE = "google-api-services-drive-v2-rev123-1.18.0-rc.jar";
    private final String LIBRARY_URL_GOOGLE_API_SERVICES_DRIVE = "https://developers.google.com/api-client-library/java/apis/drive/v2";
    private final String LIBRARY_NAME_GOOGLE_HTTP_CLIENT = "google-http-client-1.18.0-rc.jar";
    private final String LIBRARY_URL_GOOGLE_HTTP_CLIENT = "https://code.google.com/p/google-api-java-client/";
    private final String LIBRARY_NAME_GOOGLE_HTTP_CLIENT_GSON = "google-http-client-gson-1.18.0-rc.jar";
    private final String LIBRARY_URL_GOOGLE_HTTP_CLIENT_GSON = "https://code.google.com/p/google-api-java-client/";
    private final String LIBRARY_NAME_GSON = "gson-2.1.jar";
    private final String LIBRARY_URL_GSON = "http://code.google.com/p/google-gson/";
    

    /**
     * Sets the display order of the rows; each entry pairs a name constant with its URL constant.
     */
    private final LibraryData[] mLibraryDatas = new LibraryData[] { 
    		new LibraryData(LIBRARY_NAME_COMMOMS_NET, LIBRARY_URL_COMMOMS_NET),
            new LibraryData(LIBRARY_NAME_SNMP, LIBRARY_URL_SNMP),
            new LibraryData(LIBRARY_NAME_OPEN_CV, LIBRARY_URL_OPEN_CV),
            new LibraryData(LIBRARY_NAME_GOOGLE_API_CLIENT, LIBRARY_URL_GOOGLE_API_CLIENT),
    		new LibraryData(LIBRARY_NAME_GOOGLE_API_CLIENT_ANDROID, LIBRARY_URL_GOOGLE_API_CLIENT_ANDROID),
    		new LibraryData(LIBRARY_NAME_GOOGLE_API_SERVICES_DRIVE, LIBRARY_URL_GOOGLE_API_SERVICES_DRIVE),
    		new LibraryData(LIBRARY_NAME_GOOGLE_HTTP_CLIENT, LIBRARY_URL_GOOGLE_HTTP_CLIENT),
    		new LibraryData(LIBRARY_NAME_GOOGLE_HTTP_CLIENT_GSON, LIBRARY_URL_GOOGLE_HTTP_CLIENT_GSON),
    		new LibraryData(LIBRARY_NAME_GSON, LIBRARY_URL_GSON)

    };
    /**
     * The link view pressed last; it stays set after release and is replaced only by the next
     * press.
     */
    private View mLinkText;
    /**
     * True from a press on a link until a move off it, a scroll, a release or a configuration
     * change; ACTION_UP opens the link only while this is true.
     */
    private boolean mIsStartLink = false;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ScrollView scrollView = (ScrollView) findViewById(R.id.baseScrollView);
        // Any drag over the scroll view disarms the pressed link, so scrolling never opens one;
        // returning false lets the scroll view still scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					setLinkTextBackgroundResource(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

        LinearLayout layout = (LinearLayout) findViewById(R.id.baseLinearLayout);
        LayoutInflater inflater = getLayoutInflater();

        for (LibraryData data : mLibraryDatas) {
            View view = inflater.inflate(R.layout.library_data_item, null);

            TextView libraryName = (TextView) view.findViewById(R.id.LibraryNameTextView);
            libraryName.setText("・" +  data.mLibraryName);

            TextView libraryUrl = (TextView) view.findViewById(R.id.LibraryURLTextView);
            libraryUrl.setText(data.mLibraryURL);

            // The URL is wrapped in an anchor and parsed as HTML so it renders as link text; this
            // replaces the plain text set just above.
            String sHtml = "<a href=\"" + data.mLibraryURL + "\">" + data.mLibraryURL;
            CharSequence charSequence = Html.fromHtml(sHtml);
            libraryUrl.setText(charSequence);
            libraryUrl.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                    // Returning true for the press makes this view receive the move and release
                    // events that follow.
                    case MotionEvent.ACTION_DOWN:
                        mLinkText = v;
                        setLinkTextBackgroundResource(true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                            // 押された位置を取得（LinkTextViewの左上が原点）
                            float movePointX = event.getX();
                            float movePointY = event.getY();

                            // LinkTextViewの画面上の位置情報を取得（画面表示サイズで変わる）
                            int[] anchorPos = new int[2];
                            v.getLocationOnScreen(anchorPos);
                            int viewLeft = anchorPos[0];
                            int viewTop = anchorPos[1];

                            // 座標位置でリンク範囲内かを判断する
                            float density = getResources().getDisplayMetrics().density;
                            // Extra room below the link: 30 dp, so density 2.0 gives (int)(60 +
                            // 0.5) = 60 pixels.
                            int dp = (int) (30 * density + 0.5f);
                            // viewLeft and viewTop appear on both sides and cancel out, so this
                            // checks 0 < x < width and 0 < y < height + dp in view coordinates;
                            // with width 300, x = 310 fails and disarms the link, while a point up
                            // to dp pixels below the bottom still counts as inside.
                            boolean isContainsRect = (viewLeft < viewLeft + movePointX && viewLeft
                                    + movePointX < viewLeft + v.getWidth() && viewTop < viewTop + movePointY && viewTop + movePointY < viewTop + v.getHeight() + dp);
                            if (!isContainsRect) {
                                setLinkTextBackgroundResource(false);
                                break;
                            }
                            // Inside the area the move is reported as unhandled and the highlight
                            // stays.
                            return false;

                    case MotionEvent.ACTION_UP:
                        if (mIsStartLink) {
                            TextView linkTextView = (TextView) v;
                            // The URI comes from the displayed text, which is the URL itself, and
                            // ACTION_VIEW lets the system choose an app to open it.
                            Uri uri = Uri.parse(linkTextView.getText().toString());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }
                        setLinkTextBackgroundResource(false);
                        v.setPressed(false);
                        break;

                    // Other actions, such as a cancel, are left unhandled and keep the current
                    // armed state.
                    default:
                        return false;
                    }
                    return true;
                }
            });

            layout.addView(view);
        }
    }

    /**
     * Sets the armed flag even when no link has been pressed yet; the highlight uses the theme's
     * textColorHighlightInverse resource, and resource 0 removes the background.
     */
    private void setLinkTextBackgroundResource(boolean isHighlight) {
        mIsStartLink = isHighlight;
        if (mLinkText != null) {
            if (isHighlight) {

                TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorHighlightInverse, outValue, true);
                mLinkText.setBackgroundResource(outValue.resourceId);
            } else {
                mLinkText.setBackgroundResource(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLinkTextBackgroundResource(false);
    }

    /**
     * Holds one row's display name and URL.
     */
    private class LibraryData {
        private String mLibraryName;
        private String mLibraryURL;
        public LibraryData(String libraryName, String libraryURL) {
            mLibraryName = libraryName;
            mLibraryURL = libraryURL;
        }

    }

}
