/*
 * After each change that inserts text, runs EmojiCompat over just the inserted range of the
 * EditText's editable. setEnabled switches this on and off without removing the watcher.
 */
package app.emoji.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * While enabled, turns the emoji in each inserted stretch of text into EmojiCompat spans.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    /**
     * Read on every change; while it is false, inserted text is left unprocessed.
     */
    private boolean enabled;

    EmojiTextWatcher(EditText editText, boolean enabled) {
        this.editText = editText;
        this.enabled = enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A count of 0 is a pure deletion and is skipped. Pasting 4 chars at start 2 processes
        // positions 2 to 6. Nothing is done until EmojiCompat is configured and loaded.
        if (enabled && count > 0 && EmojiCompat.isConfigured()
                && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            EmojiCompat.get().process(editText.getEditableText(), start, start + count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
