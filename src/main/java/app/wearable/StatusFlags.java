/*
 * Holds an int value and two booleans, enabled and active, and serializes all three as int fields
 * with SafeParcelWriter.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelWriter;

import successColor.AbstractSafeParcelable;

public final class StatusFlags extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StatusFlags> CREATOR = new SwitchCreator(21);
    public final boolean active;
    public final boolean enabled;
    public final int value;

    public StatusFlags(int value, boolean enabled, boolean active) {
        this.value = value;
        this.enabled = enabled;
        this.active = active;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // The value is id 2, enabled is id 3 and active is id 4. Each boolean becomes 1 or 0, so
        // swapping the two boolean constructor arguments swaps what ids 3 and 4 hold.
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.value);
        SafeParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        SafeParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.active ? 1 : 0);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
