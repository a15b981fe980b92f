/*
 * Hands back the inserted range with its emoji turned into EmojiCompat spans, or null to keep the
 * source as it is.
 */
package app.emoji.view;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Replaces emoji in typed or set text with EmojiCompat spans once EmojiCompat has loaded.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null tells the TextView to accept the source unchanged, so text passes through
        // plain until EmojiCompat has loaded.
        if (!EmojiCompat.isConfigured() || EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return null;
        }
        // Only [start, end) is processed. Typing one char with start 3 and end 4 processes just
        // that char.
        CharSequence text = source.subSequence(start, end);
        return EmojiCompat.get().process(text, 0, text.length());
    }
}
