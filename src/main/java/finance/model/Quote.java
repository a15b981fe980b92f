package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;
import parcel.ParcelWriter;

/**
 * A parcelable symbol with its position; QuoteCreator reads it back.
 */
public final class Quote
extends ParcelableBase {
	public static final Parcelable.Creator<Quote> CREATOR = new QuoteCreator();
	private final String symbol;
	private final int position;
    
	public Quote(String symbol, int position) {
		this.symbol = symbol;
		this.position = position;
	}

	public final int getPosition() {
		return this.position;
	}

	public final String getSymbol() {
		return this.symbol;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// Field ids 1 (symbol) and 2 (position) must match those QuoteCreator reads.
		int start = ParcelWriter.startObject(parcel);
		ParcelWriter.writeString(parcel, 1, this.symbol, false);
		ParcelWriter.writeInt(parcel, 2, this.position);
		ParcelWriter.finishObject(parcel, start);
	}
}
