package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import tasks.ApiResult;

// Stands in for GMS SafeParcelWriter (the safe-parcel format ParcelReader reads) and, under the
// same renamed name, for the Tasks helpers forResult and await.
public final class SafeParcelWriter {

    /**
     * Sizes of 0xFFFF or more are still packed into the high 16 bits here. SafeParcelWriter
     * instead writes 0xFFFF there and the size as a second int.
     */
    public static void writeHeader(Parcel parcel, int id, int size) {
        parcel.writeInt(id | size << 16);
    }

    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(id | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            parcel.writeString(value);
            finishObjectHeader(parcel, start);
        }
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] value) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            parcel.writeByteArray(value);
            finishObjectHeader(parcel, start);
        }
    }

    public static void writeTypedList(Parcel parcel, int id, List value) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            parcel.writeTypedList(value);
            finishObjectHeader(parcel, start);
        }
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            value.writeToParcel(parcel, flags);
            finishObjectHeader(parcel, start);
        }
    }

    /** A task already completed with value. */
    public static ApiResult forValue(Object value) {
        ApiResult result = new ApiResult();
        result.complete(value, null);
        return result;
    }

    /** Blocks until the task completes, at most the given seconds; its failure is rethrown wrapped. */
    public static Object await(ApiResult task, long seconds) throws ExecutionException, InterruptedException, TimeoutException {
        // This stub has no main-thread check, unlike Tasks.await, which throws
        // IllegalStateException there.
        if (!task.awaitDone(seconds * 1000L)) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

}
