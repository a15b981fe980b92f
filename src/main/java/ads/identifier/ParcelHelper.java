package ads.identifier;

import android.os.Parcel;

/**
 * Booleans travel in a parcel as an int: 1 for true, 0 for false.
 */
final class ParcelHelper {
    static boolean readBoolean(final Parcel parcel) {
        return parcel.readInt() != 0;
    }

    static void writeBoolean(final Parcel parcel, final boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
