/*
 * Uses the dialog fragment's tag, the string given when it was shown, as its title, which is null
 * if no tag was given.
 */
package app.printui;

import androidx.fragment.app.DialogFragment;

public class FragmentTitleProvider {
    private final DialogFragment fragment;

    public FragmentTitleProvider(DialogFragment fragment) {
        this.fragment = fragment;
    }

    public String getTitle() {
        return fragment.getTag();
    }
}
