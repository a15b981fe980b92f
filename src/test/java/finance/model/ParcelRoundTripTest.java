/*
 * Round-trips the parcelable Quote and StockRef through raw parcel bytes, and reads parcels
 * written by hand with SafeParcelWriter. The hand-built parcels put field ids out of order and add
 * ids the classes do not read. This means the CREATORs must find fields by id and skip the rest.
 * StockRef is compared as bytes after re-marshalling, which shows its writer emits one fixed order
 * whatever order it read.
 */
package finance.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelMarshaller;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * unmarshall leaves the position at the end of the copied bytes, so reading must restart at 0
     * or the CREATOR would find nothing.
     */
    private static Parcel rewound(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void quoteSurvivesRoundTrip() {
        Quote back = Quote.CREATOR.createFromParcel(rewound(ParcelMarshaller.marshall(new Quote("BHP.AX", 3))));
        assertEquals("BHP.AX", back.getSymbol());
        assertEquals(3, back.getPosition());
    }

    @Test
    public void quoteReadsFieldsInAnyOrderAndSkipsUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader reserves the header and returns where it starts, so finishObjectHeader
        // can fill in the object's length once the fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        // Field id 9 is not one Quote reads; ids 1 and 2 carry the symbol and the position.
        SafeParcelWriter.writeString(parcel, 9, "ignored", false);
        SafeParcelWriter.writeString(parcel, 1, "CSL.AX", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        Quote quote = Quote.CREATOR.createFromParcel(parcel);
        assertEquals("CSL.AX", quote.getSymbol());
        assertEquals(7, quote.getPosition());
    }

    @Test
    public void stockRefSurvivesRoundTripInEitherFieldOrder() {
        byte[] written = ParcelMarshaller.marshall(new StockRef("NAB", "ASX"));
        assertArrayEquals(written, ParcelMarshaller.marshall(StockRef.CREATOR.createFromParcel(rewound(written))));

        Parcel swapped = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(swapped);
        // The same two values as written, in reverse order, after an unknown id 5.
        SafeParcelWriter.writeString(swapped, 5, "ignored", false);
        SafeParcelWriter.writeString(swapped, 2, "ASX", false);
        SafeParcelWriter.writeString(swapped, 1, "NAB", false);
        SafeParcelWriter.finishObjectHeader(swapped, start);
        swapped.setDataPosition(0);
        assertArrayEquals(written, ParcelMarshaller.marshall(StockRef.CREATOR.createFromParcel(swapped)));
    }
}
