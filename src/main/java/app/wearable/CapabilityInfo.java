/*
 * Pairs a name with a list of capabilities and gives them value equality, a matching hash, a
 * readable string and SafeParcelWriter serialization. equals, hashCode and toString all read the
 * same two fields, so changing how one field is used means changing all three.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.Preconditions;

import safeparcel.SafeParcelWriter;

import successColor.AbstractSafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class CapabilityInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CapabilityInfo> CREATOR = new SwitchCreator(0);
    public final List capabilities;
    public final String name;

    /**
     * Both arguments are stored first and only then passed to Preconditions.checkNotNull. The list
     * is kept as given, so later changes the caller makes to it show through capabilities.
     */
    public CapabilityInfo(String name, ArrayList capabilities) {
        this.name = name;
        this.capabilities = capabilities;
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(capabilities);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because this compares getClass rather than using instanceof, only objects of exactly
        // this class can compare equal.
        if (obj == null || CapabilityInfo.class != obj.getClass()) {
            return false;
        }
        CapabilityInfo capabilityInfo = (CapabilityInfo) obj;
        List capabilities = this.capabilities;
        List otherCapabilities = capabilityInfo.capabilities;
        String name = this.name;
        String otherName = capabilityInfo.name;
        // Two nulls count as equal. Otherwise String.equals and List.equals decide, so the order
        // of capabilities matters.
        if (name != null ? !name.equals(otherName) : otherName != null) {
            return false;
        }
        if (capabilities != null ? !capabilities.equals(otherCapabilities) : otherCapabilities != null) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String name = this.name;
        int i = 0;
        int hashCode = name != null ? name.hashCode() : 0;
        List capabilities = this.capabilities;
        if (capabilities != null) {
            i = capabilities.hashCode();
        }
        // With both fields null the result is (0 + 31) * 31 + 0 = 961. A name and list that are
        // equal always give the same number.
        return ((hashCode + 31) * 31) + i;
    }

    @Override
    public final String toString() {
        String capabilitiesText = String.valueOf(this.capabilities);
        String name = this.name;
        // The 17 covers "CapabilityInfo{" (15 chars) and ", " (2). The closing brace is left to
        // the builder's growth. For example, name "a" with an empty list gives "CapabilityInfo{a,
        // []}".
        StringBuilder sb = new StringBuilder(capabilitiesText.length() + 17 + String.valueOf(name).length());
        sb.append("CapabilityInfo{");
        sb.append(name);
        sb.append(", ");
        sb.append(capabilitiesText);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 2, this.name);
        // The name is field id 2 and the typed list is id 3.
        SafeParcelWriter.writeTypedList(parcel, 3, this.capabilities);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

}
