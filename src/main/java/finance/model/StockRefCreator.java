/*
 * Rebuilds a StockRef from data written by StockRef.writeToParcel, looping over tagged fields up
 * to the end offset from the header.
 */
package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StockRefCreator
implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String symbol = null;
		String exchange = null;
		// Each header names its field id. Unknown ids are skipped rather than failing, and fields
		// that never appear stay null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			default: {
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
			case 2: {
				exchange = SafeParcelReader.createString(parcel, header);
				break;
			}
			case 1: {
				symbol = SafeParcelReader.createString(parcel, header);
				break;
			}
			}
		}
		// Throws if reading stopped anywhere other than the declared end.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new StockRef(symbol, exchange);
	}

	@Override
	public final Object[] newArray(int size) {
		return new StockRef[size];
	}
}
