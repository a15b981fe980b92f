/*
 * Pairs a symbol with an exchange string and writes both into a Parcel in SafeParcel form for
 * StockRefCreator to read.
 */
package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StockRef
extends AbstractSafeParcelable {
	public static final Parcelable.Creator<StockRef> CREATOR = new StockRefCreator();
	private final String symbol;
    private final String exchange;
    
	public StockRef(String symbol, String exchange) {
		this.symbol = symbol;
		this.exchange = exchange;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(parcel);
		// Id 1 carries the symbol and id 2 the exchange, and StockRefCreator switches on these
		// same ids.
		SafeParcelWriter.writeString(parcel, 1, this.symbol, false);
		SafeParcelWriter.writeString(parcel, 2, this.exchange, false);
		SafeParcelWriter.finishObjectHeader(parcel, start);
	}
}
