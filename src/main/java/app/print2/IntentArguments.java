/*
 * Typed read and write access to the extras of the Intent that opened a print screen, with
 * defaults for missing extras. Share intents are told apart by their action: SEND and VIEW carry
 * one stream URI and SEND_MULTIPLE carries a list. The enum getters fall back to UNKNOWN for
 * absent or unrecognised names.
 */
package app.print2;

import android.content.Intent;
import android.net.Uri;

import app.print.PageLayout;

import app.print3.Orientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class IntentArguments {
    private final Intent intent;

    public IntentArguments(Intent intent) {
        this.intent = intent;
    }

    public int getCurrentPage() {
        // Defaults to page 1 when the extra is missing. hasCurrentPage tells a real value apart
        // from this default.
        return intent.getIntExtra("currentPage", 1);
    }

    public int getCurrentPageNup() {
        // -1 marks an absent n-up page, here and in getCurrentStartPageNup.
        return intent.getIntExtra("mCurrentPageNup", -1);
    }

    public int getCurrentStartPageNup() {
        return intent.getIntExtra("mCurrentStartPageNup", -1);
    }

    public DocumentType getMode() {
        try {
            // valueOf throws NullPointerException for a missing extra and IllegalArgumentException
            // for an unknown name. Both land in the catch and give UNKNOWN.
            return DocumentType.valueOf(intent.getStringExtra("mode"));
        } catch (Exception e) {
            e.printStackTrace();
            return DocumentType.UNKNOWN;
        }
    }

    public ArrayList<PageLayout> getNupPreviewPaths() {
        return intent.getParcelableArrayListExtra("nUpPreviewPathList");
    }

    public Orientation getMode2() {
        String orientationName = intent.getStringExtra("mode2");
        try {
            return Orientation.valueOf(orientationName);
        } catch (Exception e) {
            e.printStackTrace();
            return Orientation.UNKNOWN;
        }
    }

    public ArrayList<PageLayout> getOriginalPaths() {
        // Prefers the full list. Otherwise it wraps the single "path" extra in a one-element list,
        // so path "/a.jpg" gives [PageLayout("/a.jpg")]. With neither extra it returns null.
        ArrayList paths = intent.getParcelableArrayListExtra("originalPathList");
        if (paths != null) {
            return paths;
        }
        String path = intent.getStringExtra("path");
        if (path != null) {
            PageLayout pageImage = new PageLayout(path);
            paths = new ArrayList(Collections.singletonList(pageImage));
        }
        return (ArrayList)paths;
    }

    public ArrayList<PageLayout> getPreviewPaths() {
        return intent.getParcelableArrayListExtra("previewPathList");
    }

    public Uri getStreamUri() {
        // The STREAM extra wins. The intent's data URI is the fallback, which covers intents that
        // carry the file as data instead of as an extra.
        Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
        Uri data = intent.getData();
        return uri == null ? data : uri;
    }

    public ArrayList<Uri> getStreamUris() {
        return intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
    }

    public boolean hasCurrentPage() {
        return intent.hasExtra("currentPage");
    }

    public boolean isSendMultiple() {
        return "android.intent.action.SEND_MULTIPLE".equals(intent.getAction());
    }

    public boolean isSendOrView() {
        // A null action is simply not contained, so the result is false.
        return new HashSet(Arrays
                .asList("android.intent.action.SEND", "android.intent.action.VIEW"))
                .contains(intent.getAction());
    }

    public void setCurrentPage(int page) {
        intent.putExtra("currentPage", page);
    }

    public void removeMode2() {
        intent.removeExtra("mode2");
    }
}
