/*
 * Rebuilds a Quote from SafeParcel data by reading tagged fields until the end offset given by the
 * object header. Id 1 is read as the symbol and id 2 as the position.
 */
package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class QuoteCreator
implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		int position = 0;
		String symbol = null;
		// Fields may arrive in any order, and unknown ids are skipped. A field that is absent
		// leaves the symbol null or the position 0.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			default: {
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
			case 2: {
				position = SafeParcelReader.readInt(parcel, header);
				break;
			}
			case 1: {
				symbol = SafeParcelReader.createString(parcel, header);
				break;
			}
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new Quote(symbol, position);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Quote[size];
	}
}
