/*
 * Decorates a TransformationMethod. The display text is first transformed by the wrapped method
 * when there is one, then given EmojiCompat spans once EmojiCompat has loaded. Focus changes are
 * forwarded.
 */
package app.emoji.view;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a TransformationMethod (which may be null) and runs EmojiCompat over what it yields.
 */
final class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod original;

    EmojiTransformationMethod(TransformationMethod original) {
        this.original = original;
    }

    /**
     * May return null when no method was wrapped.
     */
    TransformationMethod getOriginal() {
        return original;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // With no wrapped method, the source itself is the text to process.
        CharSequence text = original == null ? source : original.getTransformation(source, view);
        // Null text, or EmojiCompat not yet configured and loaded, is returned untouched without
        // calling get().
        if (text == null || !EmojiCompat.isConfigured()
                || EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return text;
        }
        return EmojiCompat.get().process(text);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // With no wrapped method, there is nothing to forward.
        if (original != null) {
            original.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
