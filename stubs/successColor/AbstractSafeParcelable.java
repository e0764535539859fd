package successColor;

import android.os.Parcelable;

// Stands in for GMS AbstractSafeParcelable: the base of the parcelables written in the
// safe-parcel format.
public abstract class AbstractSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

}
