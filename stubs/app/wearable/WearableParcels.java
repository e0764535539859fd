package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.wearable.Term;

import java.util.ArrayList;

import parcel.ParcelReader;

// Stands in for the GMS wearable parcelables (renamed by the app build) that WearableCallbacksStub
// and ParcelCreatorSwitch read. No part of the app reads their fields: the holders keep what
// ParcelCreatorSwitch read, and the others are read past whole.

/** The callbacks a wearable binder call reaches. */
interface WearableCallbacks {
    /**
     * Only two callbacks are declared here, whereas the GMS wearable callbacks interface has a
     * separate method for each kind of reply.
     */
    void onResult();

    void onChannelEvent(ParcelableHolder parcelable);
}

/** Creator of the three parcelables written in this folder with SafeParcelWriter. */
final class SwitchCreator implements Parcelable.Creator {
    final int kind;

    SwitchCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String name = null;
        ArrayList<NodeParcel> nodes = null;
        int value = 0;
        boolean first = false;
        boolean second = false;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            char id = (char) header;
            if (kind == 0 && id == 2) {
                name = ParcelReader.createString(parcel, header);
            } else if (kind == 0 && id == 3) {
                nodes = ParcelReader.createTypedList(parcel, header, NodeParcel.CREATOR);
            } else if (kind != 0 && id == 2) {
                value = ParcelReader.readInt(parcel, header);
            } else if (kind != 0 && id == 3) {
                first = ParcelReader.readBoolean(parcel, header);
            } else if (kind == 21 && id == 4) {
                second = ParcelReader.readBoolean(parcel, header);
            } else {
                ParcelReader.skipUnknownField(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        switch (kind) {
            case 0:
                return new CapabilityInfo(name, nodes);
            case 21:
                return new StatusFlags(value, first, second);
            default:
                return new Availability(value, first);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new CapabilityInfo[size];
            case 21:
                return new StatusFlags[size];
            default:
                return new Availability[size];
        }
    }
}

/** The values one parcelable was read with, in field order. */
abstract class ParcelValues {
    /**
     * Each holder keeps its read values boxed in this one array. The GMS parcelables it replaces
     * also implement Parcelable with a writeToParcel; these holders do not implement Parcelable,
     * so they cannot be written back to a parcel.
     */
    final Object[] values;

    ParcelValues(Object... values) {
        this.values = values;
    }
}

final class IntListHolder extends ParcelValues {
    static final Parcelable.Creator<IntListHolder> CREATOR = new ParcelCreatorSwitch(0);
    IntListHolder(int number, ArrayList<AiMessageState> states) { super(number, states); }
}

final class FileDescriptorHolder extends ParcelValues {
    static final Parcelable.Creator<FileDescriptorHolder> CREATOR = new ParcelCreatorSwitch(1);
    FileDescriptorHolder(int number, ParcelFileDescriptor descriptor) { super(number, descriptor); }
}

/**
 * Like IntOnlyHolder, GroupHolder and the other holders here with no CREATOR, this cannot be read
 * from a parcel, unlike a GMS parcelable, which always exposes one. With no constructor arguments,
 * its values array is empty.
 */
final class EmptyHolder extends ParcelValues {
}

final class DualListHolder extends ParcelValues {
    static final Parcelable.Creator<DualListHolder> CREATOR = new ParcelCreatorSwitch(3);
    DualListHolder(int number, ArrayList<String> first, ArrayList<String> second) { super(number, first, second); }
}

final class ObjectHolder extends ParcelValues {
    static final Parcelable.Creator<ObjectHolder> CREATOR = new ParcelCreatorSwitch(4);
    ObjectHolder(int number, StringFlagHolder value) { super(number, value); }
}

final class StringHolder extends ParcelValues {
    static final Parcelable.Creator<StringHolder> CREATOR = new ParcelCreatorSwitch(5);
    StringHolder(int number, String text) { super(number, text); }
}

final class BytesHolder extends ParcelValues {
    static final Parcelable.Creator<BytesHolder> CREATOR = new ParcelCreatorSwitch(6);
    BytesHolder(byte[] bytes, int number, int second) { super(bytes, number, second); }
}

final class FlagHolder extends ParcelValues {
    static final Parcelable.Creator<FlagHolder> CREATOR = new ParcelCreatorSwitch(7);
    FlagHolder(int number, boolean flag) { super(number, flag); }
}

final class TermListHolder extends ParcelValues {
    static final Parcelable.Creator<TermListHolder> CREATOR = new ParcelCreatorSwitch(8);
    TermListHolder(int number, ArrayList<Term> terms) { super(number, terms); }
}

final class IntStringHolder extends ParcelValues {
    static final Parcelable.Creator<IntStringHolder> CREATOR = new ParcelCreatorSwitch(9);
    IntStringHolder(int number, int second, String text) { super(number, second, text); }
}

final class IntOnlyHolder extends ParcelValues {
    IntOnlyHolder(int number) { super(number); }
}

final class StringFlagHolder extends ParcelValues {
    static final Parcelable.Creator<StringFlagHolder> CREATOR = new ParcelCreatorSwitch(13);
    StringFlagHolder(int number, String first, String second, boolean flag) { super(number, first, second, flag); }
}

final class GroupHolder extends ParcelValues {
    GroupHolder(int number, GroupItem item) { super(number, item); }
}

final class LongStringHolder extends ParcelValues {
    static final Parcelable.Creator<LongStringHolder> CREATOR = new ParcelCreatorSwitch(15);
    LongStringHolder(long number, String first, String second) { super(number, first, second); }
}

final class BytesOnlyHolder extends ParcelValues {
    BytesOnlyHolder(byte[] bytes) { super((Object) bytes); }
}

final class IntStringPairHolder extends ParcelValues {
    IntStringPairHolder(int number, String text) { super(number, text); }
}

final class ParcelableHolder extends ParcelValues {
    static final Parcelable.Creator<ParcelableHolder> CREATOR = new ParcelCreatorSwitch(18);
    ParcelableHolder(int number, ParcelableItem item) { super(number, item); }
}

final class IntValueHolder extends ParcelValues {
    IntValueHolder(int number) { super(number); }
}

final class StringOnlyHolder extends ParcelValues {
    StringOnlyHolder(String text) { super(text); }
}

final class BytesIntHolder extends ParcelValues {
    static final Parcelable.Creator<BytesIntHolder> CREATOR = new ParcelCreatorSwitch(21);
    BytesIntHolder(byte[] bytes, int number, int second) { super(bytes, number, second); }
}

final class IntPairHolder extends ParcelValues {
    static final Parcelable.Creator<IntPairHolder> CREATOR = new ParcelCreatorSwitch(22);
    IntPairHolder(int number, int second) { super(number, second); }
}

final class LongListHolder extends ParcelValues {
    static final Parcelable.Creator<LongListHolder> CREATOR = new ParcelCreatorSwitch(23);
    LongListHolder(int number, long value, ArrayList<LongStringHolder> entries) { super(number, value, entries); }
}

final class ByteStringHolder extends ParcelValues {
    ByteStringHolder(byte first, byte second, String text) { super(first, second, text); }
}

final class MultiFieldHolder extends ParcelValues {
    MultiFieldHolder(int number, String s1, String s2, String s3, String s4, String s5, String s6, byte b1, byte b2, byte b3, byte b4, String s7) {
        super(number, s1, s2, s3, s4, s5, s6, b1, b2, b3, b4, s7);
    }
}

final class FloatHolder extends ParcelValues {
    static final Parcelable.Creator<FloatHolder> CREATOR = new ParcelCreatorSwitch(26);
    FloatHolder(String s1, String s2, IntStringHolder holder, String s3, String s4, Float value, ListFlagHolder flags) {
        super(s1, s2, holder, s3, s4, value, flags);
    }
}

final class ListParcelableHolder extends ParcelValues {
    static final Parcelable.Creator<ListParcelableHolder> CREATOR = new ParcelCreatorSwitch(27);
    ListParcelableHolder(int number, ArrayList<FloatHolder> items, IntStringHolder holder) { super(number, items, holder); }
}

final class ListFlagHolder extends ParcelValues {
    static final Parcelable.Creator<ListFlagHolder> CREATOR = new ParcelCreatorSwitch(28);
    ListFlagHolder(ArrayList<String> strings, boolean flag) { super(strings, flag); }
}

final class DefaultFlagHolder extends ParcelValues {
    static final Parcelable.Creator<DefaultFlagHolder> CREATOR = new ParcelCreatorSwitch(29);
    DefaultFlagHolder(int number, boolean flag) { super(number, flag); }
}

final class AiMessageState { static final Parcelable.Creator<AiMessageState> CREATOR = new ParcelReader.Skipping<>(AiMessageState::new, AiMessageState[]::new); }
final class GroupItem { static final Parcelable.Creator<GroupItem> CREATOR = new ParcelReader.Skipping<>(GroupItem::new, GroupItem[]::new); }
final class ParcelableItem { static final Parcelable.Creator<ParcelableItem> CREATOR = new ParcelReader.Skipping<>(ParcelableItem::new, ParcelableItem[]::new); }
final class DataItemParcel { static final Parcelable.Creator<DataItemParcel> CREATOR = new ParcelReader.Skipping<>(DataItemParcel::new, DataItemParcel[]::new); }
final class NodeParcel { static final Parcelable.Creator<NodeParcel> CREATOR = new ParcelReader.Skipping<>(NodeParcel::new, NodeParcel[]::new); }
final class ValueHolder { static final Parcelable.Creator<ValueHolder> CREATOR = new ParcelReader.Skipping<>(ValueHolder::new, ValueHolder[]::new); }
final class AssetParcel { static final Parcelable.Creator<AssetParcel> CREATOR = new ParcelReader.Skipping<>(AssetParcel::new, AssetParcel[]::new); }
final class DataEventParcel { static final Parcelable.Creator<DataEventParcel> CREATOR = new ParcelReader.Skipping<>(DataEventParcel::new, DataEventParcel[]::new); }
final class DeepLink { static final Parcelable.Creator<DeepLink> CREATOR = new ParcelReader.Skipping<>(DeepLink::new, DeepLink[]::new); }
final class FilterParcel { static final Parcelable.Creator<FilterParcel> CREATOR = new ParcelReader.Skipping<>(FilterParcel::new, FilterParcel[]::new); }
final class PeerParcel { static final Parcelable.Creator<PeerParcel> CREATOR = new ParcelReader.Skipping<>(PeerParcel::new, PeerParcel[]::new); }
final class PendingReply { static final Parcelable.Creator<PendingReply> CREATOR = new ParcelReader.Skipping<>(PendingReply::new, PendingReply[]::new); }
final class ClockParcel { static final Parcelable.Creator<ClockParcel> CREATOR = new ParcelReader.Skipping<>(ClockParcel::new, ClockParcel[]::new); }
final class SyncParcel { static final Parcelable.Creator<SyncParcel> CREATOR = new ParcelReader.Skipping<>(SyncParcel::new, SyncParcel[]::new); }
final class BitmapParcel { static final Parcelable.Creator<BitmapParcel> CREATOR = new ParcelReader.Skipping<>(BitmapParcel::new, BitmapParcel[]::new); }
final class ConfigParcel { static final Parcelable.Creator<ConfigParcel> CREATOR = new ParcelReader.Skipping<>(ConfigParcel::new, ConfigParcel[]::new); }
final class FuriganaSpan { static final Parcelable.Creator<FuriganaSpan> CREATOR = new ParcelReader.Skipping<>(FuriganaSpan::new, FuriganaSpan[]::new); }
final class IntOnlyHolder2 { static final Parcelable.Creator<IntOnlyHolder2> CREATOR = new ParcelReader.Skipping<>(IntOnlyHolder2::new, IntOnlyHolder2[]::new); }
final class GroupListResult { static final Parcelable.Creator<GroupListResult> CREATOR = new ParcelReader.Skipping<>(GroupListResult::new, GroupListResult[]::new); }
final class EventParcel { static final Parcelable.Creator<EventParcel> CREATOR = new ParcelReader.Skipping<>(EventParcel::new, EventParcel[]::new); }
final class ChatMessage { static final Parcelable.Creator<ChatMessage> CREATOR = new ParcelReader.Skipping<>(ChatMessage::new, ChatMessage[]::new); }
final class ResultParcel { static final Parcelable.Creator<ResultParcel> CREATOR = new ParcelReader.Skipping<>(ResultParcel::new, ResultParcel[]::new); }
final class ErrorHandler { static final Parcelable.Creator<ErrorHandler> CREATOR = new ParcelReader.Skipping<>(ErrorHandler::new, ErrorHandler[]::new); }
final class ButtonClickListener { static final Parcelable.Creator<ButtonClickListener> CREATOR = new ParcelReader.Skipping<>(ButtonClickListener::new, ButtonClickListener[]::new); }
final class CheckedChangeListener { static final Parcelable.Creator<CheckedChangeListener> CREATOR = new ParcelReader.Skipping<>(CheckedChangeListener::new, CheckedChangeListener[]::new); }
final class PopupMenuTrigger { static final Parcelable.Creator<PopupMenuTrigger> CREATOR = new ParcelReader.Skipping<>(PopupMenuTrigger::new, PopupMenuTrigger[]::new); }
final class LocationParcel { static final Parcelable.Creator<LocationParcel> CREATOR = new ParcelReader.Skipping<>(LocationParcel::new, LocationParcel[]::new); }
