/*
 * Decodes many different holder objects from an Android Parcel with a single Parcelable.Creator,
 * using the int type fixed at construction to choose both the read layout in createFromParcel and
 * the array class in newArray. Every branch follows one template. It asks ParcelReader for the
 * object's end position, then loops, reading one int header per field and dispatching on its low
 * 16 bits as a field id. Known ids are decoded with the matching ParcelReader call and other ids
 * go to skipUnknownField. Finally it calls ensureAtEnd with the same end and passes the collected
 * values to the holder's constructor. The immutable type is the only state shared between the two
 * methods.
 */
package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Term;

import parcel.ParcelReader;

import java.util.ArrayList;

/**
 * Parcelable creator shared by several parcel types; {@link #type} selects which one is read or allocated.
 */
public final class ParcelCreatorSwitch implements Parcelable.Creator {
    /**
     * Selects the branch in both creator methods. Values 0 through 28 each pick a holder class.
     * Every other value, negative ones included, falls to the default branch, which builds
     * DefaultFlagHolder. Because the field is final, one instance always decodes the same layout.
     */
    public final int type;

    /**
     * Accepts any int without checking it. An out-of-range value is not rejected here; it silently
     * selects the default layout in both createFromParcel and newArray.
     */
    public ParcelCreatorSwitch(int type) {
        this.type = type;
    }

    /**
     * Reads one object starting at the parcel's current position and leaves the position past that
     * object. The return type is Object because the Creator is raw, so callers cast to the class
     * listed for the same type in newArray. Adding a type means adding a case here and a matching
     * case in newArray.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each case is its own block, so end, header and the other locals can reuse the same names
        // across layouts without clashing.
        switch (this.type) {
            // Layout 0 has an int at id 1 and, at id 2, a typed list whose AiMessageState elements
            // are decoded through that class's CREATOR. A parcel with neither field still yields
            // IntListHolder(0, null).
            case 0: {
                // The returned value is used as an absolute parcel position: the loop below keeps
                // reading fields until dataPosition reaches it, so it marks where this object's
                // fields stop.
                int end = ParcelReader.validateObjectHeader(parcel);
                ArrayList<AiMessageState> states = null;
                int number = 0;
                // Fields are matched by id, not by position, so they may arrive in any order. If
                // an id occurs twice, the later value overwrites the earlier one.
                while (parcel.dataPosition() < end) {
                    // The whole header, not just its id, is handed to the ParcelReader call for
                    // that field, so that call can interpret the header itself.
                    int header = parcel.readInt();
                    // Casting to char keeps only the low 16 bits as the field id. For example, a
                    // header of 0x00080002 gives id 2, and the upper half plays no part in the
                    // comparisons below.
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        // Any id this layout does not read, including 0, is passed on to be
                        // skipped instead of failing. A parcel carrying extra fields therefore
                        // still decodes, and the loop keeps moving toward end.
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        states = ParcelReader.createTypedList(parcel, header, AiMessageState.CREATOR);
                    }
                }
                // Every branch makes this call with its own end once the loop stops and before
                // constructing the result, so any failure raised here leaves no holder built.
                ParcelReader.ensureAtEnd(parcel, end);
                // Absent fields keep their initial values: number stays 0 and the list stays null,
                // not an empty list.
                return new IntListHolder(number, states);
            }
            // Layout 1 has the int at id 2 and a ParcelFileDescriptor at id 3. Id 1 is not read
            // here and is skipped like any unknown id.
            case 1: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        // createParcelable receives the creator to use for the nested object, and
                        // its result is cast to the concrete class. The same pattern decodes every
                        // nested parcelable in this switch.
                        parcelFileDescriptor = (ParcelFileDescriptor) ParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                // The holder receives the descriptor as read, or null if id 3 never appeared.
                return new FileDescriptorHolder(number, parcelFileDescriptor);
            }
            // Layout 2 declares no fields, so every field present is skipped. Even an empty object
            // still goes through the header and end calls before EmptyHolder is returned.
            case 2: {
                int end = ParcelReader.validateObjectHeader(parcel);
                while (parcel.dataPosition() < end) {
                    // The header is read inline and passed straight on, so each iteration consumes
                    // exactly one field, whatever its id.
                    ParcelReader.skipUnknownField(parcel, parcel.readInt());
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new EmptyHolder();
            }
            // Layout 3 has an int at id 1 and two string lists at ids 2 and 3. They are passed to
            // DualListHolder in id order, and either list stays null when its field is missing.
            case 3: {
                int end = ParcelReader.validateObjectHeader(parcel);
                ArrayList<String> firstList = null;
                ArrayList<String> secondList = null;
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        firstList = ParcelReader.createStringList(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        secondList = ParcelReader.createStringList(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new DualListHolder(number, firstList, secondList);
            }
            // Layout 4 nests a StringFlagHolder at id 3 next to an int at id 2. A missing id 3
            // gives ObjectHolder a null object.
            case 4: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                StringFlagHolder stringFlagHolder = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        stringFlagHolder = (StringFlagHolder) ParcelReader.createParcelable(parcel, header, StringFlagHolder.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ObjectHolder(number, stringFlagHolder);
            }
            // Layout 5 has an int at id 2 and a string at id 3. Layout 17 reads the same ids with
            // the same types but builds IntStringPairHolder, so the two layouts are told apart
            // only by type.
            case 5: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                String str = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        str = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new StringHolder(number, str);
            }
            // Layout 6 has ints at ids 1 and 2 and a byte array at id 3. The array is passed first
            // to BytesHolder even though it has the highest id, so constructor order is not id
            // order. Layout 21 has the identical field layout.
            case 6: {
                int end = ParcelReader.validateObjectHeader(parcel);
                byte[] bytes = null;
                int number = 0;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        secondNumber = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        bytes = ParcelReader.createByteArray(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new BytesHolder(bytes, number, secondNumber);
            }
            // Layout 7 has an int at id 1 and a boolean at id 2. These are the same ids and types
            // as the default branch, which differs only in building DefaultFlagHolder instead of
            // FlagHolder.
            case 7: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        // If id 2 is missing, flag stays false, which the holder cannot tell apart
                        // from a written false.
                        flag = ParcelReader.readBoolean(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new FlagHolder(number, flag);
            }
            // Layout 8 has an int at id 1 and, at id 2, a list of Term objects, each element
            // decoded through Term.CREATOR.
            case 8: {
                int end = ParcelReader.validateObjectHeader(parcel);
                ArrayList<Term> terms = null;
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        terms = ParcelReader.createTypedList(parcel, header, Term.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new TermListHolder(number, terms);
            }
            // Layout 9 has a string at id 1 followed by ints at ids 2 and 3, but IntStringHolder
            // takes (number, secondNumber, str). Swapping the two int arguments would still
            // compile but would exchange the values of ids 2 and 3.
            case 9: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                String str = null;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        str = ParcelReader.createString(parcel, header);
                    } else if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        secondNumber = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new IntStringHolder(number, secondNumber, str);
            }
            // Layout 10 has an int at id 2, a string at id 3, a byte array at id 4 and a second
            // string at id 5, passed to MessageEventParcel in that id order. Id 1 is not read and
            // is skipped.
            case 10: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                String firstString = null;
                byte[] bytes = null;
                String secondString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 3) {
                        firstString = ParcelReader.createString(parcel, header);
                    } else if (fieldId == 4) {
                        bytes = ParcelReader.createByteArray(parcel, header);
                    } else if (fieldId != 5) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        secondString = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new MessageEventParcel(number, firstString, bytes, secondString);
            }
            // Layout 11 has a string at id 1 and a DataHolder at id 2, decoded with
            // DataHolder.CREATOR. This layout has no int field, so its holder constructor takes
            // only the two references.
            case 11: {
                int end = ParcelReader.validateObjectHeader(parcel);
                String str = null;
                DataHolder dataHolder = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        str = ParcelReader.createString(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        dataHolder = (DataHolder) ParcelReader.createParcelable(parcel, header, DataHolder.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new DataHolderParcel(str, dataHolder);
            }
            // Layout 12 has a single int at id 2, and id 1 along with every other id is skipped.
            // Layout 19 reads exactly the same layout but yields IntValueHolder.
            case 12: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Without a local, the char cast is compared inline, so any header whose low
                    // 16 bits are not 2 is skipped.
                    if (((char) header) != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        number = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new IntOnlyHolder(number);
            }
            // Layout 13 has strings at ids 2 and 3, an int at id 4 and a boolean at id 5. The int
            // comes late by id but is passed first to StringFlagHolder.
            case 13: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                String firstString = null;
                String secondString = null;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstString = ParcelReader.createString(parcel, header);
                    } else if (fieldId == 3) {
                        secondString = ParcelReader.createString(parcel, header);
                    } else if (fieldId == 4) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 5) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        flag = ParcelReader.readBoolean(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new StringFlagHolder(number, firstString, secondString, flag);
            }
            // Layout 14 has an int at id 2 and a GroupItem at id 3, decoded via GroupItem.CREATOR.
            // The item stays null when id 3 is absent.
            case 14: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                GroupItem groupItem = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        groupItem = (GroupItem) ParcelReader.createParcelable(parcel, header, GroupItem.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new GroupHolder(number, groupItem);
            }
            // Layout 15 has strings at ids 2 and 3 and a long at id 4. The long is read with
            // readLong rather than readInt and is the first constructor argument. Layout 23
            // decodes lists of this holder through LongStringHolder.CREATOR.
            case 15: {
                int end = ParcelReader.validateObjectHeader(parcel);
                String firstString = null;
                long longValue = 0;
                String secondString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstString = ParcelReader.createString(parcel, header);
                    } else if (fieldId == 3) {
                        secondString = ParcelReader.createString(parcel, header);
                    } else if (fieldId != 4) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        // Until id 4 appears, longValue stays 0L.
                        longValue = ParcelReader.readLong(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new LongStringHolder(longValue, firstString, secondString);
            }
            // Layout 16 holds only a byte array at id 1. The holder gets null, not an empty array,
            // when that field is missing.
            case 16: {
                int end = ParcelReader.validateObjectHeader(parcel);
                byte[] bytes = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        bytes = ParcelReader.createByteArray(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new BytesOnlyHolder(bytes);
            }
            // Layout 17 has an int at id 2 and a string at id 3, the same layout as case 5.
            case 17: {
                int end = ParcelReader.validateObjectHeader(parcel);
                String str = null;
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        str = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new IntStringPairHolder(number, str);
            }
            // Layout 18 has an int at id 2 and a ParcelableItem at id 3, decoded via
            // ParcelableItem.CREATOR.
            case 18: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                ParcelableItem parcelableItem = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        parcelableItem = (ParcelableItem) ParcelReader.createParcelable(parcel, header, ParcelableItem.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ParcelableHolder(number, parcelableItem);
            }
            // Layout 19 has a single int at id 2, the same layout as case 12.
            case 19: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        number = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new IntValueHolder(number);
            }
            // Layout 20 holds only a string at id 1, and the result keeps null if it is absent.
            case 20: {
                int end = ParcelReader.validateObjectHeader(parcel);
                String str = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        str = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new StringOnlyHolder(str);
            }
            // Layout 21 matches layout 6 field for field: ints at ids 1 and 2 and a byte array at
            // id 3, again passed array first.
            case 21: {
                int end = ParcelReader.validateObjectHeader(parcel);
                byte[] bytes = null;
                int number = 0;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        secondNumber = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        bytes = ParcelReader.createByteArray(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new BytesIntHolder(bytes, number, secondNumber);
            }
            // Layout 22 has two ints at ids 2 and 3, passed in id order. Either one defaults to 0
            // when missing.
            case 22: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        secondNumber = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new IntPairHolder(number, secondNumber);
            }
            // Layout 23 has an int at id 2, a long at id 3 and, at id 4, a list whose elements are
            // decoded with LongStringHolder.CREATOR. The list comes last by id and is also the
            // last constructor argument.
            case 23: {
                int end = ParcelReader.validateObjectHeader(parcel);
                ArrayList<LongStringHolder> entries = null;
                int number = 0;
                long longValue = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 3) {
                        longValue = ParcelReader.readLong(parcel, header);
                    } else if (fieldId != 4) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        entries = ParcelReader.createTypedList(parcel, header, LongStringHolder.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new LongListHolder(number, longValue, entries);
            }
            // Layout 24 has two bytes at ids 2 and 3, read with readByte, and a string at id 4.
            // Missing bytes stay 0.
            case 24: {
                int end = ParcelReader.validateObjectHeader(parcel);
                byte firstByte = 0;
                byte secondByte = 0;
                String str = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstByte = ParcelReader.readByte(parcel, header);
                    } else if (fieldId == 3) {
                        secondByte = ParcelReader.readByte(parcel, header);
                    } else if (fieldId != 4) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        str = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ByteStringHolder(firstByte, secondByte, str);
            }
            // Layout 25 has twelve fields, so it dispatches with a switch instead of an if chain.
            // Id 2 is the int, ids 3 to 8 and 13 are strings, and ids 9 to 12 are bytes. Id 13 is
            // the seventh string but is passed last, after the four bytes, so constructor order
            // follows the holder, not the ids.
            case 25: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                byte firstByte = 0;
                byte secondByte = 0;
                byte thirdByte = 0;
                byte fourthByte = 0;
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                String fourthString = null;
                String fifthString = null;
                String sixthString = null;
                String seventhString = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Switching on the char value compares only the low 16 bits, the same id
                    // extraction the if chains use.
                    switch ((char) header) {
                        case 2:
                            number = ParcelReader.readInt(parcel, header);
                            break;
                        case 3:
                            firstString = ParcelReader.createString(parcel, header);
                            break;
                        case 4:
                            secondString = ParcelReader.createString(parcel, header);
                            break;
                        case 5:
                            thirdString = ParcelReader.createString(parcel, header);
                            break;
                        case 6:
                            fourthString = ParcelReader.createString(parcel, header);
                            break;
                        case 7:
                            fifthString = ParcelReader.createString(parcel, header);
                            break;
                        case 8:
                            sixthString = ParcelReader.createString(parcel, header);
                            break;
                        case 9:
                            firstByte = ParcelReader.readByte(parcel, header);
                            break;
                        case 10:
                            secondByte = ParcelReader.readByte(parcel, header);
                            break;
                        case 11:
                            thirdByte = ParcelReader.readByte(parcel, header);
                            break;
                        case 12:
                            fourthByte = ParcelReader.readByte(parcel, header);
                            break;
                        case 13:
                            seventhString = ParcelReader.createString(parcel, header);
                            break;
                        // Every case ends in break. A missing break would fall through and decode
                        // the next case's field type from the same header.
                        default:
                            ParcelReader.skipUnknownField(parcel, header);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new MultiFieldHolder(number, firstString, secondString, thirdString, fourthString, fifthString, sixthString, firstByte, secondByte, thirdByte, fourthByte, seventhString);
            }
            // Layout 26 has strings at ids 1, 2, 4 and 5, an IntStringHolder at id 3, an optional
            // float at id 6 and a ListFlagHolder at id 7.
            case 26: {
                int end = ParcelReader.validateObjectHeader(parcel);
                String firstString = null;
                String secondString = null;
                IntStringHolder intStringHolder = null;
                String thirdString = null;
                String fourthString = null;
                // A boxed Float lets FloatHolder receive null when id 6 is absent or empty, as
                // distinct from a written 0.0f.
                Float floatValue = null;
                ListFlagHolder listFlagHolder = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstString = ParcelReader.createString(parcel, header);
                            break;
                        case 2:
                            secondString = ParcelReader.createString(parcel, header);
                            break;
                        case 3:
                            // The nested IntStringHolder is decoded by IntStringHolder.CREATOR and
                            // stays null when id 3 is absent.
                            intStringHolder = (IntStringHolder) ParcelReader.createParcelable(parcel, header, IntStringHolder.CREATOR);
                            break;
                        case 4:
                            thirdString = ParcelReader.createString(parcel, header);
                            break;
                        case 5:
                            fourthString = ParcelReader.createString(parcel, header);
                            break;
                        case 6:
                            // A zero-size field means the optional float is absent.
                            int size = ParcelReader.readSize(parcel, header);
                            // For example, a size of 0 sets null. A nonzero size must first pass
                            // checkSize against 4, the byte width of a Java float, before
                            // readFloat consumes the value.
                            if (size == 0) {
                                floatValue = null;
                                // This break, and the one in the other branch, stop control from
                                // falling into case 7, which would decode a ListFlagHolder from
                                // this float's header.
                                break;
                            } else {
                                ParcelReader.checkSize(parcel, size, 4);
                                floatValue = Float.valueOf(parcel.readFloat());
                                break;
                            }
                        case 7:
                            listFlagHolder = (ListFlagHolder) ParcelReader.createParcelable(parcel, header, ListFlagHolder.CREATOR);
                            break;
                        default:
                            ParcelReader.skipUnknownField(parcel, header);
                            break;
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new FloatHolder(firstString, secondString, intStringHolder, thirdString, fourthString, floatValue, listFlagHolder);
            }
            // Layout 27 has an int at id 1, a list of FloatHolder at id 2 built through
            // FloatHolder.CREATOR, and an IntStringHolder at id 3. The nested if that tests id 3
            // inside the not-2 branch behaves the same as a flat chain.
            case 27: {
                int end = ParcelReader.validateObjectHeader(parcel);
                int number = 0;
                IntStringHolder intStringHolder = null;
                ArrayList<FloatHolder> floatHolders = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        if (fieldId != 3) {
                            ParcelReader.skipUnknownField(parcel, header);
                        } else {
                            intStringHolder = (IntStringHolder) ParcelReader.createParcelable(parcel, header, IntStringHolder.CREATOR);
                        }
                    } else {
                        floatHolders = ParcelReader.createTypedList(parcel, header, FloatHolder.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ListParcelableHolder(number, floatHolders, intStringHolder);
            }
            // Layout 28 has a boolean at id 1 and a string list at id 2. Objects of this holder
            // type also appear nested at id 7 of layout 26.
            case 28: {
                int end = ParcelReader.validateObjectHeader(parcel);
                ArrayList<String> strings = null;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        flag = ParcelReader.readBoolean(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        strings = ParcelReader.createStringList(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ListFlagHolder(strings, flag);
            }
            // Any type outside 0 to 28 lands here. It is read as an int at id 1 plus a boolean at
            // id 2, the same shape as layout 7.
            default: {
                int end = ParcelReader.validateObjectHeader(parcel);
                boolean flag = false;
                int number = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = ParcelReader.readInt(parcel, header);
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        flag = ParcelReader.readBoolean(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new DefaultFlagHolder(number, flag);
            }
        }
    }

    /**
     * Allocates a null-filled array of the holder class that this.type selects. The mapping must
     * match createFromParcel case for case, so both switches have to change together. A negative
     * size makes the array creation throw NegativeArraySizeException.
     */
    @Override
    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                return new IntListHolder[size];
            case 1:
                return new FileDescriptorHolder[size];
            case 2:
                return new EmptyHolder[size];
            case 3:
                return new DualListHolder[size];
            case 4:
                return new ObjectHolder[size];
            case 5:
                return new StringHolder[size];
            case 6:
                return new BytesHolder[size];
            case 7:
                return new FlagHolder[size];
            case 8:
                return new TermListHolder[size];
            case 9:
                return new IntStringHolder[size];
            case 10:
                return new MessageEventParcel[size];
            case 11:
                return new DataHolderParcel[size];
            case 12:
                return new IntOnlyHolder[size];
            case 13:
                return new StringFlagHolder[size];
            case 14:
                return new GroupHolder[size];
            case 15:
                return new LongStringHolder[size];
            case 16:
                return new BytesOnlyHolder[size];
            case 17:
                return new IntStringPairHolder[size];
            case 18:
                return new ParcelableHolder[size];
            case 19:
                return new IntValueHolder[size];
            case 20:
                return new StringOnlyHolder[size];
            case 21:
                return new BytesIntHolder[size];
            case 22:
                return new IntPairHolder[size];
            case 23:
                return new LongListHolder[size];
            case 24:
                return new ByteStringHolder[size];
            case 25:
                return new MultiFieldHolder[size];
            case 26:
                return new FloatHolder[size];
            case 27:
                return new ListParcelableHolder[size];
            case 28:
                return new ListFlagHolder[size];
            // Out-of-range types get DefaultFlagHolder arrays, matching the default branch of
            // createFromParcel.
            default:
                return new DefaultFlagHolder[size];
        }
    }
}
