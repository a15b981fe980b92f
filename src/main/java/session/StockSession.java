package session;

import android.content.Context;

/**
 * A session tied to the application context.
 */
public final class StockSession {
    private final Context context;

    public StockSession(Context context) {
        this.context = context.getApplicationContext();
    }
}
