/*
 * Typed wrapper over a Bundle for passing print parameters between screens. Each setter writes a
 * fixed key and the matching getter reads it back. Orientation is stored as a name string and the
 * page scope as a boolean.
 */
package app.print2;

import android.net.Uri;
import android.os.Bundle;

import app.print.PageLayout;

import app.print3.Orientation;
import app.print3.PrintRange;

import java.util.ArrayList;

public class PrintArguments {
    private final Bundle bundle;

    public PrintArguments(Bundle bundle) {
        this.bundle = bundle;
    }

    public Uri getImageUri() {
        return (Uri) this.bundle.getParcelable("KEY_IMAGE_URI");
    }

    public Orientation getOrientation() {
        // valueOf throws if the orientation was never set or holds an unknown name, and there is
        // no fallback here. setOrientation must therefore run first with an exact constant name.
        return Orientation.valueOf(this.bundle.getString("KEY_ORIENTATION"));
    }

    public ArrayList<PageLayout> getOriginalFiles() {
        return this.bundle.getParcelableArrayList("KEY_ORIGINAL_FILE_LIST");
    }

    public PrintRange.PrintScope getPageScope() {
        // true means CURRENT_PRINT. false, which includes a missing key, means SCOPE_PRINT.
        return this.bundle.getBoolean("KEY_PAGE_SCOPE_TYPE") ?
                PrintRange.PrintScope.CURRENT_PRINT : PrintRange.PrintScope.SCOPE_PRINT;
    }

    public ArrayList<PageLayout> getPreviewFiles() {
        return this.bundle.getParcelableArrayList("KEY_PREVIEW_FILE_LIST");
    }

    public void setImageUri(Uri uri) {
        this.bundle.putParcelable("KEY_IMAGE_URI", uri);
    }

    public void setOrientation(String orientation) {
        this.bundle.putString("KEY_ORIENTATION", orientation);
    }

    public void setOriginalFiles(ArrayList<PageLayout> files) {
        this.bundle.putParcelableArrayList("KEY_ORIGINAL_FILE_LIST", files);
    }

    public void setPageScope(PrintRange.PrintScope printScope) {
        // Any scope other than CURRENT_PRINT is stored as false and reads back as SCOPE_PRINT.
        this.bundle.putBoolean("KEY_PAGE_SCOPE_TYPE", printScope == PrintRange.PrintScope.CURRENT_PRINT);
    }

    public void setPreviewFiles(ArrayList<PageLayout> files) {
        this.bundle.putParcelableArrayList("KEY_PREVIEW_FILE_LIST", files);
    }
}
