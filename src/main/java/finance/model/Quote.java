/*
 * Holds a ticker symbol and an integer position, and writes them into a Parcel in SafeParcel form
 * so that QuoteCreator can read them back.
 */
package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Quote
extends AbstractSafeParcelable {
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
		// The start offset lets finishObjectHeader fill in the object's total length. Field ids 1
		// and 2 must match the cases in QuoteCreator.
		int start = SafeParcelWriter.beginObjectHeader(parcel);
		SafeParcelWriter.writeString(parcel, 1, this.symbol, false);
		SafeParcelWriter.writeInt(parcel, 2, this.position);
		SafeParcelWriter.finishObjectHeader(parcel, start);
	}
}
