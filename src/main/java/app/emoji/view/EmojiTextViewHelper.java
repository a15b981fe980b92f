package app.emoji.view;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import app.util.Checks;

/**
 * Helper class to add emoji support to a TextView.
 *
 */
public final class EmojiTextViewHelper {

    private final TextViewHelperBase impl;

    public EmojiTextViewHelper(TextView textView, boolean useDefaultAsEnabledState) {
        Checks.checkNotNull(textView, "textView cannot be null");
        // false selects a helper that checks EmojiCompat.isConfigured() on every call. true always
        // applies emoji processing.
        if (!useDefaultAsEnabledState) {
            impl = new CompatGatedTextViewHelper(textView);
        } else {
            impl = new EnabledTextViewHelper(textView);
        }
    }

    /**
     * Wrap InputFilter when setting filters for TextView.
     *
     * @param filters array of InputFilters provided to set filters
     * @return the filters with the emoji filter added, or with emoji filters removed if this
     *         helper is disabled.
     */
    public InputFilter[] wrapFilters(InputFilter[] filters) {
        return impl.wrapFilters(filters);
    }

    /**
     * Indicate if TextView is called with setting setAllCaps()
     */
    public void setAllCaps(boolean allCaps) {
        impl.setAllCaps(allCaps);
    }

    /**
     * Set whether this helper class should be enabled or disabled.
     *
     * @param enabled state of the helper class to enable/disable processing
     */
    public void setEnabled(boolean enabled) {
        impl.setEnabled(enabled);
    }

    abstract static class TextViewHelperBase {
        abstract InputFilter[] wrapFilters(InputFilter[] filters);

        abstract void setEnabled(boolean enabled);

        abstract void setAllCaps(boolean allCaps);
    }

    /**
     * Default emoji-enabled TextView helper class.
     */
    private static class EnabledTextViewHelper extends TextViewHelperBase {

        private final TextView textView;
        private final EmojiInputFilter emojiFilter;
        private boolean enabled;

        EnabledTextViewHelper(final TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        /**
         * Add the emoji filter to the list of input filters.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            // The match is by identity, so only this helper's own filter counts. If it is already
            // there, the same array is returned and repeated calls do not grow it. For example,
            // [A, B] becomes [A, B, emoji].
            for (int i = 0, len = filters.length; i < len; i++) {
                if (filters[i] == emojiFilter) {
                    return filters;
                }
            }
            final InputFilter[] newArray = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newArray, 0, filters.length);
            newArray[filters.length] = emojiFilter;
            return newArray;
        }

        /**
         * Returns the map of index to EmojiInputFilter.
         */
        private SparseArray<EmojiInputFilter> findEmojiFilters(InputFilter[] filters) {
            SparseArray<EmojiInputFilter> emojiFilters = new SparseArray<>(1);
            for (int i = 0, len = filters.length; i < len; i++) {
                InputFilter filter = filters[i];
                // The match is by type, so every EmojiInputFilter is removed, including instances
                // that belong to other helpers.
                if (filter instanceof EmojiInputFilter) {
                    emojiFilters.put(i, (EmojiInputFilter) filter);
                }
            }
            return emojiFilters;
        }

        /**
         * Remove all emoji filters from the list of input filters.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            final SparseArray<EmojiInputFilter> sparseArray = findEmojiFilters(filters);
            if (sparseArray.size() == 0) {
                return filters;
            }
            final int len = filters.length;
            // The new length is the original length minus the matches. For example, 3 filters with
            // an emoji filter at index 1 give 2 filters in their original order.
            final InputFilter[] newFilters = new InputFilter[filters.length - sparseArray.size()];
            // index of newFilters
            int newIndex = 0;
            for (int i = 0; i < len; i++) {
                // A negative indexOfKey means index i was not recorded as an emoji filter, so the
                // filter is kept.
                if (sparseArray.indexOfKey(i) < 0) {
                    newFilters[newIndex++] = filters[i];
                }
            }
            return newFilters;
        }

        private TransformationMethod unwrapTransformationMethod(TransformationMethod
                                                                           transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginal();
            } else {
                return transformationMethod;
            }
        }

        /**
         * Reapplies wrapFilters to the view's current filters so they match the current enabled
         * flag.
         */
        private void updateFilters() {
            // after update method is called, repopulate the filters
            final InputFilter[] filters = textView.getFilters();
            textView.setFilters(wrapFilters(filters));
        }

        private TransformationMethod wrapTransformationMethod(TransformationMethod
                                                                          transformationMethod) {
            // Already-wrapped methods are kept as they are to avoid nesting. Password
            // transformations are never wrapped.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            } else if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            } else {
                // A null transformation method also reaches here and gets wrapped.
                return new EmojiTransformationMethod(transformationMethod);
            }
        }

        @Override
        InputFilter[] wrapFilters(final InputFilter[] filters) {
            if (!enabled) {
                return removeEmojiFilters(filters);
            } else {
                return addEmojiFilter(filters);
            }
        }

        /**
         * Use this function to inform helper class if TextView is called
         * with setAllCaps().
         */
        @Override
        void setAllCaps(boolean allCaps) {
            // setAllCaps(true) installs a new transformation method on the TextView, so it has to
            // be wrapped again. false changes nothing.
            if (allCaps) {
                updateTransformationMethod();
            }
        }

        @Override
        void setEnabled(final boolean enabled) {
            // The flag must be set first, because both update calls read it.
            this.enabled = enabled;
            updateTransformationMethod();
            updateFilters();
        }

        /**
         * Stores the flag without touching the TextView. The gated helper uses this while
         * EmojiCompat is not configured.
         */
        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Update the TransformationMethod of the TextView to handle emoji updates.
         */
        void updateTransformationMethod() {
            final TransformationMethod transformationMethod =
                    selectTransformationMethod(textView.getTransformationMethod());
            textView.setTransformationMethod(transformationMethod);
        }

        TransformationMethod selectTransformationMethod(
                final TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapTransformationMethod(transformationMethod);
            } else {
                return unwrapTransformationMethod(transformationMethod);
            }
        }
    }

    /**
     * TextView helper which has a less strong contract.
     * If a method is called and EmojiCompat is not configured, the function turns into a
     * no-op, except for setEnabled, which then only stores the enabled state.
     */
    private static class CompatGatedTextViewHelper extends TextViewHelperBase {
        private final EnabledTextViewHelper impl;

        /**
         * @param textView TextView instance
         */
        CompatGatedTextViewHelper(final TextView textView) {
            this.impl = new EnabledTextViewHelper(textView);
        }

        private boolean isEmojiNotReady() {
            // Checked on every call, not cached, so the helper starts working once EmojiCompat is
            // configured.
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] wrapFilters(final InputFilter[] filters) {
            // Filters are returned untouched, so no emoji filter is added or removed.
            if (isEmojiNotReady()) {
                return filters;
            }
            return impl.wrapFilters(filters);
        }

        @Override
        void setAllCaps(boolean allCaps) {
            if (isEmojiNotReady()) {
                return;
            }
            impl.setAllCaps(allCaps);
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isEmojiNotReady()) {
                // if emoji compat is not in a good state yet, just store the enabled state
                // but do not call into update methods in super
                impl.setEnabledFlag(enabled);
            } else {
                impl.setEnabled(enabled);
            }
        }
    }
}
