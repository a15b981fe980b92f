package app.factory;

import com.google.android.gms.internal.ads.aA0;

public final class SingletonFactory implements aA0 {

    public static SingletonFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static SingletonProduct newInstance() {
        return new SingletonProduct();
    }

    /**
     * A new SingletonProduct is returned on every call; none is reused.
     */
    @Override
    public SingletonProduct c() {
        return newInstance();
    }

}
