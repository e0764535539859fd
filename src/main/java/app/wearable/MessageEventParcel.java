/*
 * Carries a request id, a path, a byte payload and a source node id. It writes them with
 * SafeParcelWriter and gives a short string form that reports the payload's size rather than its
 * bytes.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelWriter;

import util.Joiner;

import successColor.AbstractSafeParcelable;

public final class MessageEventParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<MessageEventParcel> CREATOR = new ParcelCreatorSwitch(10);
    public final byte[] data;
    public final String path;
    public final int requestId;
    public final String sourceNodeId;

    public MessageEventParcel(int requestId, String path, byte[] data, String sourceNodeId) {
        this.requestId = requestId;
        this.path = path;
        this.data = data;
        this.sourceNodeId = sourceNodeId;
    }

    @Override
    public final String toString() {
        byte[] data = this.data;
        // A null payload shows as "null", otherwise as its length, for example 3 for a three-byte
        // array.
        Object size = data == null ? "null" : Integer.valueOf(data.length);
        int requestId = this.requestId;
        String path = this.path;
        String sizeText = String.valueOf(size);
        // The 24 fits "MessageEventParcelable[" plus the comma, and the 7 fits ", size=". The
        // request id digits and "]" are left to the builder's growth.
        StringBuilder sb = new StringBuilder(sizeText.length() + (String.valueOf(path).length() + 24 + 7));
        sb.append("MessageEventParcelable[");
        sb.append(requestId);
        sb.append(",");
        sb.append(path);
        // sourceNodeId is not part of this text. With requestId 5 and path "/a", the builder holds
        // "MessageEventParcelable[5,/a" before Joiner.join receives the remaining pieces.
        return Joiner.join(sb, ", size=", sizeText, "]");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // The fields go under ids 2 to 5 in this order: request id, path, payload, source node id.
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.requestId);
        SafeParcelWriter.writeString(parcel, 3, this.path);
        SafeParcelWriter.writeByteArray(parcel, 4, this.data);
        SafeParcelWriter.writeString(parcel, 5, this.sourceNodeId);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
