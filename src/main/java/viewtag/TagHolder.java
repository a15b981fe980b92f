package viewtag;

import kotlin.collections.CollectionsKt;

import androidx.appcompat.app.F_2;

import java.util.ArrayList;

final class TagHolder {

    private final ArrayList<Object> items = new ArrayList<>();

    public TagHolder() {
    }

    public final void dispose() {
        // An empty list gives a last index of -1, so dispose does nothing then.
        int lastIndex = CollectionsKt.getLastIndex(this.items);
        if (0 <= lastIndex) {
            F_2.a(this.items.get(lastIndex));
            throw null;
        }

    }
}
