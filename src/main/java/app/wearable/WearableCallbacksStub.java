/*
 * Takes incoming calls by code in g and calls j_2.a on the request parcel with the CREATOR that
 * matches each code. Then it either hands the result to a callback or throws. Only code 3 reaches
 * onChannelEvent and only code 11 reaches onResult. Every other listed code throws what
 * Joiner.createException returns for the parcel, and unlisted codes return false. Both callbacks
 * throw UnsupportedOperationException here, so a subclass must override whichever one it expects
 * to receive.
 */
package app.wearable;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.play_billing.f_2;
import com.google.android.gms.internal.wearable.j_2;

import util.Joiner;

public abstract class WearableCallbacksStub extends f_2 implements WearableCallbacks {
    /**
     * Passes 1 and the IWearableCallbacks interface name string to the f_2 constructor.
     */
    public WearableCallbacksStub() {
        super(1, "com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    @Override
    public void onResult() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onChannelEvent(ParcelableHolder parcelable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean g(int i, Parcel parcel, Parcel parcel2) {
        switch (i) {
            case 2: {
                // Codes 2, 4 to 10, 12 to 20, 22, 23, 26 to 30, 34 to 43 and 46 to 52 follow this
                // pattern. j_2.a is called with the CREATOR for that code's type, its result is
                // dropped, and the exception from Joiner.createException is thrown, so the method
                // never returns for them.
                j_2.a(parcel, DataItemParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 3: {
                // The cast result of j_2.a is the only argument given to onChannelEvent. j_2.b is
                // called on the same parcel before the callback runs.
                ParcelableHolder parcelableHolder = (ParcelableHolder) j_2.a(parcel, ParcelableHolder.CREATOR);
                j_2.b(parcel);
                onChannelEvent(parcelableHolder);
                break;
            }
            case 4: {
                j_2.a(parcel, NodeParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 5: {
                j_2.a(parcel, DataHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 6: {
                j_2.a(parcel, ValueHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 7: {
                j_2.a(parcel, IntPairHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 8: {
                j_2.a(parcel, FileDescriptorHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 9: {
                j_2.a(parcel, ObjectHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 10: {
                j_2.a(parcel, AssetParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 11: {
                // Follows the same order as code 3: j_2.a with Status.CREATOR, then j_2.b, then
                // the callback, here onResult.
                Status status = (Status) j_2.a(parcel, Status.CREATOR);
                j_2.b(parcel);
                onResult();
                break;
            }
            case 12: {
                j_2.a(parcel, LongListHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 13: {
                j_2.a(parcel, DataEventParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 14: {
                j_2.a(parcel, DeepLink.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 15: {
                j_2.a(parcel, FilterParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 16: {
                j_2.a(parcel, FilterParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 17: {
                j_2.a(parcel, PeerParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 18: {
                j_2.a(parcel, PendingReply.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 19: {
                j_2.a(parcel, ClockParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 20: {
                j_2.a(parcel, SyncParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 22: {
                j_2.a(parcel, BitmapParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 23: {
                j_2.a(parcel, ConfigParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 26: {
                j_2.a(parcel, FuriganaSpan.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 27: {
                j_2.a(parcel, IntOnlyHolder2.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 28: {
                j_2.a(parcel, GroupListResult.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 29: {
                // Availability and StatusFlags from this package are the types for codes 29 and
                // 30, and these codes still end in the throw.
                j_2.a(parcel, Availability.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 30: {
                j_2.a(parcel, StatusFlags.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 34: {
                j_2.a(parcel, BytesIntHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 35: {
                j_2.a(parcel, EventParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 36: {
                j_2.a(parcel, ChatMessage.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 37: {
                j_2.a(parcel, ResultParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 38: {
                j_2.a(parcel, ErrorHandler.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 39: {
                j_2.a(parcel, StringHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 40: {
                j_2.a(parcel, ListParcelableHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 41: {
                j_2.a(parcel, ButtonClickListener.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 42: {
                j_2.a(parcel, CheckedChangeListener.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 43: {
                j_2.a(parcel, FlagHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 46: {
                j_2.a(parcel, DefaultFlagHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 47: {
                j_2.a(parcel, BytesHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 48: {
                j_2.a(parcel, IntListHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 49: {
                j_2.a(parcel, TermListHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 50: {
                j_2.a(parcel, PopupMenuTrigger.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 51: {
                j_2.a(parcel, LocationParcel.CREATOR);
                throw Joiner.createException(parcel);
            }
            case 52: {
                j_2.a(parcel, DualListHolder.CREATOR);
                throw Joiner.createException(parcel);
            }
            default: {
                // Codes outside the switch, such as 1, 21, 24, 25, 31 to 33, 44 and 45, return
                // false here.
                return false;
            }
        }
        // Reached only from codes 3 and 11 after their callback returns normally. It records a
        // successful reply before true reports the code as handled.
        parcel2.writeNoException();
        return true;
    }

}
