package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;
import parcel.ParcelWriter;

/**
 * A parcelable symbol and exchange pair; StockRefCreator reads it back.
 */
public final class StockRef
extends ParcelableBase {
	public static final Parcelable.Creator<StockRef> CREATOR = new StockRefCreator();
	private final String symbol;
    private final String exchange;
    
	public StockRef(String symbol, String exchange) {
		this.symbol = symbol;
		this.exchange = exchange;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// Field ids 1 (symbol) and 2 (exchange) must match those StockRefCreator reads, or stored
		// parcels decode wrongly.
		int start = ParcelWriter.startObject(parcel);
		ParcelWriter.writeString(parcel, 1, this.symbol, false);
		ParcelWriter.writeString(parcel, 2, this.exchange, false);
		ParcelWriter.finishObject(parcel, start);
	}
}
