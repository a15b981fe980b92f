/*
 * Adapts a context provider and a params provider into a Dagger Factory for ContextAwareObject.
 * Callers either hold a factory from create and call get, or call createInstance directly with
 * values they already have.
 */
package app.factory;

import android.content.Context;

import config.Params;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Each get() call builds a fresh ContextAwareObject from the two providers; nothing is cached.
 */
public final class ContextAwareFactory implements Factory<ContextAwareObject> {
    private final Provider<Context> contextProvider;
    private final Provider<Params> paramsProvider;

    public ContextAwareFactory(Provider<Context> contextProvider, Provider<Params> paramsProvider) {
        this.contextProvider = contextProvider;
        this.paramsProvider = paramsProvider;
    }

    public static ContextAwareFactory create(Provider<Context> contextProvider, Provider<Params> paramsProvider) {
        return new ContextAwareFactory(contextProvider, paramsProvider);
    }

    /**
     * get() routes through here, so both paths construct the object the same way.
     */
    public static ContextAwareObject createInstance(Context context, Params params) {
        return new ContextAwareObject(context, params);
    }

    @Override public ContextAwareObject get() {
        return createInstance(contextProvider.get(), paramsProvider.get());
    }
}
