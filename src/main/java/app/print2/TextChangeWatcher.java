package app.print2;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

/**
 * Hands the whole text of a field to the given consumer after each change.
 */
public class TextChangeWatcher implements TextWatcher {
    private final Consumer<String> onChanged;

    public TextChangeWatcher(Consumer<String> onChanged) {
        this.onChanged = onChanged;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onChanged.accept(s.toString());
    }
}
