/*
 * Serializes a SafeParcelable to bytes by writing it into a pooled Parcel, marshalling, then
 * recycling the Parcel.
 */
package parcel;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public abstract class ParcelMarshaller
{
	public static byte[] marshall(SafeParcelable marshallable)
	{
		Parcel parcel = Parcel.obtain();

		marshallable.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();

		parcel.recycle();

		return data;
	}
}
