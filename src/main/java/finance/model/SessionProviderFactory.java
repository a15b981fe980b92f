/*
 * Hands out a SessionProvider backed by SessionProviderImpl, built from the given Context.
 */
package finance.model;

import provider.SessionProviderImpl;

import android.content.Context;

public abstract class SessionProviderFactory {
	
	public static SessionProvider create(Context context) {
		return new SessionProviderImpl(context);
	}
}
