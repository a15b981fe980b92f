package finance.model;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StockRefCreator
implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelReader.readObjectEnd(parcel);
		String symbol = null;
		String exchange = null;
		// Fields may arrive in any order. Unknown ids are skipped, and a field that is absent
		// stays null.
		while (parcel.dataPosition() < end) {
			int header = ParcelReader.readFieldHeader(parcel);
			switch (ParcelReader.getFieldId(header)) {
			default: {
				ParcelReader.skipField(parcel, header);
				break;
			}
			case 2: {
				exchange = ParcelReader.readString(parcel, header);
				break;
			}
			case 1: {
				symbol = ParcelReader.readString(parcel, header);
				break;
			}
			}
		}
		ParcelReader.checkObjectEnd(parcel, end);
		return new StockRef(symbol, exchange);
	}

	@Override
	public final Object[] newArray(int size) {
		return new StockRef[size];
	}
}
