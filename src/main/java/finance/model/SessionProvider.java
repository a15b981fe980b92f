/*
 * Declares one method that supplies a StockSession.
 */
package finance.model;

import session.StockSession;

public interface SessionProvider {
	
	public StockSession getSession();
}
