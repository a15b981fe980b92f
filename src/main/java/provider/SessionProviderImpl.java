package provider;

import android.content.Context;

import finance.model.SessionProvider;
import session.StockSession;

/**
 * Hands out one session for the context it was built with.
 */
public final class SessionProviderImpl implements SessionProvider {
    private final StockSession session;

    public SessionProviderImpl(Context context) {
        this.session = new StockSession(context);
    }

    @Override
    public StockSession getSession() {
        return this.session;
    }
}
