/*
 * Supplies SingletonProduct through Dagger: get() and newInstance() each construct a new product,
 * while getInstance() returns the factory held in SingletonHolder.
 */
package app.factory;

import dagger.internal.Factory;

public final class SingletonFactory implements Factory<SingletonProduct> {

    public static SingletonFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static SingletonProduct newInstance() {
        return new SingletonProduct();
    }

    @Override
    public SingletonProduct get() {
        return newInstance();
    }

}
