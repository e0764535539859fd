/*
 * Pairs a string key with a DataHolder and writes both through SafeParcelWriter. It defines no
 * equality or string form and only carries the two values.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

import safeparcel.SafeParcelWriter;

import successColor.AbstractSafeParcelable;

public final class DataHolderParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DataHolderParcel> CREATOR = new ParcelCreatorSwitch(11);
    public final DataHolder dataHolder;
    public final String key;

    public DataHolderParcel(String key, DataHolder dataHolder) {
        this.key = key;
        this.dataHolder = dataHolder;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 1, this.key);
        // The key is field 1 and the holder is field 2. The incoming flags i are passed on, so the
        // DataHolder is written with the same parcel flags this object received.
        SafeParcelWriter.writeParcelable(parcel, 2, this.dataHolder, i);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
