package app.factory;

import android.content.Context;

import config.Params;

/**
 * What ContextAwareFactory builds: a context paired with its parameters.
 */
public final class ContextAwareObject {
    private final Context context;
    private final Params params;

    public ContextAwareObject(Context context, Params params) {
        this.context = context;
        this.params = params;
    }
}
