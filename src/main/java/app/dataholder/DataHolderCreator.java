/*
 * Rebuilds a DataHolder from a safe-parcel encoded Parcel. Fields are read by id until the
 * object's end offset, and then the string array, cursor windows, status code, bundle and version
 * code are passed to the DataHolder constructor. newArray supplies correctly typed arrays for the
 * Parcelable framework.
 */
package app.dataholder;

import android.database.CursorWindow;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DataHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute parcel position where this object's payload stops; both the loop
        // bound and ensureAtEnd depend on it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        CursorWindow[] cursorWindowArr = null;
        Bundle bundle = null;
        String[] strArr = null;
        // Fields missing from the parcel keep these defaults: the arrays and bundle stay null, and
        // the status and version stay zero.
        int statusCode = 0;
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                strArr = SafeParcelReader.createStringArray(parcel, header);
            } else if (fieldId == 2) {
                cursorWindowArr = SafeParcelReader.createTypedArray(parcel, header, CursorWindow.CREATOR);
            } else if (fieldId == 3) {
                statusCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 4) {
                bundle = SafeParcelReader.createBundle(parcel, header);
            } else if (fieldId != 1000) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                versionCode = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        DataHolder dataHolder = new DataHolder(versionCode, strArr, cursorWindowArr, statusCode, bundle);
        dataHolder.N();
        return dataHolder;
    }

    @Override
    public final Object[] newArray(int size) {
        return new DataHolder[size];
    }
}
