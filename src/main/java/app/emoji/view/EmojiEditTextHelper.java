package app.emoji.view;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.util.Checks;

/**
 * Helper class to add emoji support to an EditText.
 */
public final class EmojiEditTextHelper {

    private int maxLength = Integer.MAX_VALUE;
    private int minLength = 0;

    private final EditTextHelperBase impl;

    public EmojiEditTextHelper(EditText editText, boolean useDefaultAsEnabledState) {
        Checks.checkNotNull(editText, "editText cannot be null");
        // The flag only sets the default state of the text watcher. The enabled implementation is
        // always used.
        impl = new EnabledEditTextHelper(editText, useDefaultAsEnabledState);
    }

    /**
     * Wrap a source KeyListener in a new Key Listener. Null, already wrapped and
     * NumberKeyListener instances are returned as they are.
     *
     * @param keyListener the listener to wrap
     */
    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return impl.wrapKeyListener(keyListener);
    }

    /**
     * Wrap a source InputConnection in a new Input Connection. Returns null if the
     * source is null.
     *
     */
    public InputConnection wrapInputConnection(InputConnection inputConnection,
                                               EditorInfo outAttrs) {
        // A null connection is returned before delegating, so impl never wraps null.
        if (inputConnection == null) {
            return null;
        }
        return impl.wrapInputConnection(inputConnection, outAttrs);
    }

    /**
     * Set whether this helper class should be enabled or disabled.
     *
     * @param enabled state of the helper class to enable/disable processing
     *
     */
    public void setEnabled(boolean enabled) {
        impl.setEnabled(enabled);
    }

    abstract static class EditTextHelperBase {
        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract InputConnection wrapInputConnection(InputConnection inputConnection,
                                                     EditorInfo editorInfo);

        abstract void setEnabled(boolean enabled);
    }

    private static class EnabledEditTextHelper extends EditTextHelperBase {
        private final EditText editText;
        private final EmojiTextWatcher textWatcher;

        /**
         * Each construction adds another text watcher and replaces the editable factory, so create
         * one helper per EditText.
         */
        EnabledEditTextHelper(EditText editText, boolean defaultEnabledState) {
            this.editText = editText;
            this.textWatcher = new EmojiTextWatcher(this.editText, defaultEnabledState);
            this.editText.addTextChangedListener(this.textWatcher);
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        KeyListener wrapKeyListener(KeyListener keyListener) {
            // Already-wrapped listeners come back unchanged, so repeated calls never nest
            // wrappers.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }
            // Number key listeners are passed through unwrapped.
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            // Already-wrapped connections come back unchanged, so repeated calls never nest
            // wrappers.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(this.editText, inputConnection, editorInfo);
        }

        /**
         * Only the watcher is toggled. Key listener and input connection wrappers stay in place.
         */
        void setEnabled(boolean enabled) {
            this.textWatcher.setEnabled(enabled);
        }
    }
}
