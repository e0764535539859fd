/*
 * Holds an int value and an availability flag, and writes both through SafeParcelWriter in a fixed
 * field order.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelWriter;

import successColor.AbstractSafeParcelable;

public final class Availability extends AbstractSafeParcelable {

    public static final Parcelable.Creator<Availability> CREATOR = new SwitchCreator(22);
    public final boolean available;
    public final int value;

    public Availability(int value, boolean available) {
        this.value = value;
        this.available = available;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // The int goes under field id 2 and the flag under id 3, written as 1 for true and 0 for
        // false, so a reader must use the same ids.
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.value);
        SafeParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.available ? 1 : 0);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
