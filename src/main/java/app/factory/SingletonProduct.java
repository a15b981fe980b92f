package app.factory;

/**
 * What SingletonFactory builds.
 */
public final class SingletonProduct {
}
