/*
 * Walks views and disposes the TagHolder kept in each view's tag under holderKey. A view without
 * one gets a new empty holder stored first. setFlag stores a boolean under a second key. Both keys
 * come from ViewIds.
 */
package viewtag;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

public abstract class ViewDisposer {

    private static final int holderKey = ViewIds.holderKeyId;

    private static final int flagKey = ViewIds.flagKeyId;

    /**
     * ViewKt.getAllViews yields the receiver and all its descendants, so the receiver's own holder
     * is disposed too.
     */
    public static final void disposeTree(View receiver) {
        Iterator<View> iterator = ViewKt.getAllViews(receiver).iterator();

        while(iterator.hasNext()) {
            View element = iterator.next();
            holderOf(element).dispose();
        }

    }

    /**
     * Applies the same per-view disposal as disposeTree, over the views ViewGroupKt.getChildren yields for the
     * receiver.
     */
    public static final void disposeChildren(ViewGroup receiver) {
        // Unlike disposeTree, this touches only direct children, not the receiver or deeper
        // descendants.
        Iterator<View> iterator = ViewGroupKt.getChildren(receiver).iterator();

        while(iterator.hasNext()) {
            View it = iterator.next();
            holderOf(it).dispose();
        }

    }

    /**
     * Attaches a holder lazily, so every visited view ends up with one; the cast requires that
     * nothing else stores another type under this key.
     */
    private static final TagHolder holderOf(View view) {
        TagHolder holder = (TagHolder)view.getTag(holderKey);
        if (holder == null) {
            holder = new TagHolder();
            view.setTag(holderKey, holder);
        }

        return holder;
    }

    public static final void setFlag(View receiver, boolean z) {
        // z is autoboxed to a Boolean for the keyed tag.
        receiver.setTag(flagKey, z);
    }
}
