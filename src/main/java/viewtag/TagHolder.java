/*
 * Holds a list of objects attached to a view. When the list is non-empty, dispose casts its last
 * item to PoolingContainerListener and calls onRelease; an empty list does nothing.
 */
package viewtag;

import kotlin.collections.CollectionsKt;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

final class TagHolder {

    private final ArrayList<Object> items = new ArrayList<>();

    public TagHolder() {
    }

    public final void dispose() {
        int lastIndex = CollectionsKt.getLastIndex(this.items);
        if (0 <= lastIndex) {
            ((PoolingContainerListener) this.items.get(lastIndex)).onRelease();
            throw null;
        }

    }
}
