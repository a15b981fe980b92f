package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class QuoteCreator
implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.readObjectEnd(parcel);
		// Stays 0 when the parcel has no field 2, and symbol stays null without field 1.
		int position = 0;
		String symbol = null;
		// Fields may arrive in any order; unknown ids are skipped.
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readFieldHeader(parcel);
			switch (ParcelReader.getFieldId(header)) {
			default: {
				ParcelReader.skipField(parcel, header);
				break;
			}
			case 2: {
				position = ParcelReader.readInt(parcel, header);
				break;
			}
			case 1: {
				symbol = ParcelReader.readString(parcel, header);
				break;
			}
			}
		}
		ParcelReader.checkObjectEnd(parcel, end);
		return new Quote(symbol, position);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Quote[size];
	}
}
