package app.factory;

/**
 * Holds the one SingletonFactory; the class loader creates it on first use.
 */
final class SingletonHolder {
    static final SingletonFactory INSTANCE = new SingletonFactory();
}
