package app.factory;

import android.content.Context;

import com.google.android.gms.internal.ads.aA0;
import com.google.android.gms.internal.ads.kA0;

import config.Params;

/**
 * Each c() call builds a fresh ContextAwareObject from the two providers; nothing is cached.
 */
public final class ContextAwareFactory implements aA0 {
    private final kA0 contextProvider;
    private final kA0 paramsProvider;

    public ContextAwareFactory(kA0 contextProvider, kA0 paramsProvider) {
        this.contextProvider = contextProvider;
        this.paramsProvider = paramsProvider;
    }

    public static ContextAwareFactory create(kA0 contextProvider, kA0 paramsProvider) {
        return new ContextAwareFactory(contextProvider, paramsProvider);
    }

    public static ContextAwareObject createInstance(Context context, Params params) {
        return new ContextAwareObject(context, params);
    }

    @Override public ContextAwareObject c() {
        // The providers must yield a Context and a Params, or these casts throw.
        return createInstance((Context) contextProvider.c(), (Params) paramsProvider.c());
    }
}
