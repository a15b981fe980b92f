package app.emoji.view;

import android.text.Editable;

/**
 * The one editable factory that EmojiEditTextHelper installs on its EditText.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    public static EmojiEditableFactory getInstance() {
        return INSTANCE;
    }
}
