/*
 * Rebuilds many Parcelable classes from a Parcel and allocates typed arrays for them, with one int
 * chosen at construction deciding which class every call handles. newArray and createFromParcel
 * switch on the same type values, 0 through 28, and every other value falls to DataHolderPair in
 * both. Each createFromParcel branch repeats one loop: it reads int headers while the parcel
 * position is below the end value from SafeParcelReader.T, keys on each header's low 16 bits and
 * stores the matching field in a local. After the loop it builds the object from those locals.
 */
package app.parcel;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.AppTheme;
import com.google.android.gms.wearable.ConnectionConfiguration;
import com.google.android.gms.wearable.Term;
import com.google.android.gms.wearable.internal.DataItemAssetParcelable;

import f5.SafeParcelReader;

import java.util.ArrayList;

// One creator for many parcelable classes; the type picks which class is read or allocated.
public final class MultiTypeCreator implements Parcelable.Creator {
    /**
     * Set once, so one creator always builds the same class; it is used as given with no range
     * check, which is why out-of-range values reach the default branches.
     */
    public final int type;

    /**
     * Any int is accepted: new MultiTypeCreator(24) pairs with BytesPairHolder, while 29 or -1
     * both select DataHolderPair in each method.
     */
    public MultiTypeCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object[] newArray(int size) {
        // The mapping must stay in step with createFromParcel, since an array whose component
        // class differs from the objects this creator returns would throw ArrayStoreException when
        // filled. size goes straight to the allocation, so a negative size throws
        // NegativeArraySizeException and zero gives an empty array.
        switch (type) {
            case 0:
                return new DataItemAssetParcelable[size];
            case 1:
                return new UriBundleBlob[size];
            case 2:
                return new IntPair[size];
            case 3:
                return new ByteBlob[size];
            case 4:
                return new ItemValue[size];
            case 5:
                return new ThemeHolder[size];
            case 6:
                return new IntFlag[size];
            case 7:
                return new ItemHolder[size];
            case 8:
                return new FileDescriptorHolder[size];
            case 9:
                return new FileTransferSession[size];
            case 10:
                return new FlagHolder[size];
            case 11:
                return new DoubleFlagHolder[size];
            case 12:
                return new NameValue[size];
            case 13:
                return new LogViewModel[size];
            case 14:
                return new ConfigHolder[size];
            case 15:
                return new ConfigArrayHolder[size];
            case 16:
                return new NodeListHolder[size];
            case 17:
                return new UriHolder[size];
            case 18:
                return new NamedTag[size];
            case 19:
                return new ByteHolder[size];
            case 20:
                return new ByteListHolder[size];
            case 21:
                return new AdbIcons[size];
            case 22:
                return new NodeHolder[size];
            case 23:
                return new LabelHolder[size];
            case 24:
                return new BytesPairHolder[size];
            case 25:
                return new ToggleFlag[size];
            case 26:
                return new TermList[size];
            case 27:
                return new TaggedRange[size];
            case 28:
                return new TextBlobHolder[size];
            // Reached for every type outside 0 to 28, matching the default branch of
            // createFromParcel.
            default:
                return new DataHolderPair[size];
        }
    }

    /**
     * Returns a new object of the class picked by type. Fields absent from the parcel keep the
     * local defaults (null, 0 or false), and a field id that appears twice keeps its last value
     * because each read overwrites the local. Each branch returns only from inside its loop, so
     * the loop ends by that return or by an exception from a reader call.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each case reads field headers up to the object end and skips unknown field ids.
        switch (type) {
            // Both fields are strings: id 2 becomes the first constructor argument and id 3 the
            // second, so the ids, not the local names, fix which string goes where.
            case 0: {
                // end is fixed before any field is read, and the loop reads no further header once
                // the position is at or past it.
                int end = SafeParcelReader.T(parcel);
                String firstText = null;
                String secondText = null;
                while (true) {
                    // Each header read moves the position forward, and the position after each
                    // field read is compared again with end.
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        // Casting to char keeps only the low 16 bits, so the upper half of the
                        // header never affects which field is chosen; for example a header of
                        // 0x00040003 gives fieldId 3, while the full header still goes to the
                        // reader call.
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                // Id 1 and any id above 3 take this path; this branch stores
                                // nothing for id 1, unlike the branches that start their ids at 1.
                                SafeParcelReader.N(parcel, header);
                            } else {
                                secondText = SafeParcelReader.q(parcel, header);
                            }
                        } else {
                            firstText = SafeParcelReader.q(parcel, header);
                        }
                    } else {
                        // Runs once the position is no longer below end, before the constructor,
                        // with the same end value that bounded the loop.
                        SafeParcelReader.u(parcel, end);
                        return new DataItemAssetParcelable(firstText, secondText);
                    }
                }
            }
            // Only ids 2, 4 and 5 are stored, and an id-3 field takes the same path as unknown
            // ids. The constructor order uri, bundle, bytes follows ids 2, 4, 5.
            case 1: {
                int end = SafeParcelReader.T(parcel);
                Uri uri = null;
                Bundle bundle = null;
                byte[] bytes = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    SafeParcelReader.N(parcel, header);
                                } else {
                                    bytes = SafeParcelReader.n(parcel, header);
                                }
                            } else {
                                bundle = SafeParcelReader.m(parcel, header);
                            }
                        } else {
                            // The result of p is cast to Uri to match the Uri.CREATOR passed in;
                            // each nested object below follows the same creator-plus-cast pattern.
                            uri = (Uri) SafeParcelReader.p(parcel, header, Uri.CREATOR);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new UriBundleBlob(uri, bundle, bytes);
                    }
                }
            }
            // The locals are declared second before first, yet id 2 feeds the first IntPair
            // argument and id 3 the second; declaration order has no effect.
            case 2: {
                int end = SafeParcelReader.T(parcel);
                int secondInt = 0;
                int firstInt = 0;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                secondInt = SafeParcelReader.G(parcel, header);
                            }
                        } else {
                            firstInt = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new IntPair(firstInt, secondInt);
                    }
                }
            }
            // Single-field layout with only id 1 stored; a parcel with no id-1 field yields a
            // ByteBlob built with null.
            case 3: {
                int end = SafeParcelReader.T(parcel);
                byte[] bytes = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        if (((char) header) != 1) {
                            SafeParcelReader.N(parcel, header);
                        } else {
                            bytes = SafeParcelReader.n(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ByteBlob(bytes);
                    }
                }
            }
            // ItemValue takes the list first and the int second, the reverse of the id order (int
            // at 2, list at 3); list elements come from ItemRef.CREATOR.
            case 4: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ArrayList items = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                // t returns a raw ArrayList, so element types rest on the creator
                                // passed in rather than on a compile-time check.
                                items = SafeParcelReader.t(parcel, header, ItemRef.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ItemValue(items, intValue);
                    }
                }
            }
            // Id 2 holds the int and id 3 the AppTheme, passed to ThemeHolder in that order; a
            // missing theme arrives as null.
            case 5: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                AppTheme appTheme = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                appTheme = (AppTheme) SafeParcelReader.p(parcel, header, AppTheme.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ThemeHolder(intValue, appTheme);
                    }
                }
            }
            // Ids start at 1 here, as in cases 3, 19, 20, 24, 25, 26, 27 and the default. This
            // layout, int at 1 and boolean at 2, is the same one case 25 reads into ToggleFlag.
            case 6: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                boolean flag = false;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                // A missing id-2 field leaves flag at false, so false and absent
                                // look alike to IntFlag.
                                flag = SafeParcelReader.D(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new IntFlag(intValue, flag);
                    }
                }
            }
            // Same id layout as case 5, with an ItemRef at id 3 read by ItemRef.CREATOR in place
            // of the theme.
            case 7: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ItemRef itemRef = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                itemRef = (ItemRef) SafeParcelReader.p(parcel, header, ItemRef.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ItemHolder(intValue, itemRef);
                    }
                }
            }
            // Cases 8, 9 and 21 read the same layout, int at id 2 and ParcelFileDescriptor at id
            // 3, and differ only in the class constructed, so the type alone tells them apart.
            case 8: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                // With no id-3 field the descriptor stays null and is passed on as
                                // null.
                                parcelFileDescriptor = (ParcelFileDescriptor) SafeParcelReader.p(parcel, header, ParcelFileDescriptor.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new FileDescriptorHolder(intValue, parcelFileDescriptor);
                    }
                }
            }
            // Reads exactly as case 8; only the result class FileTransferSession differs.
            case 9: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                parcelFileDescriptor = (ParcelFileDescriptor) SafeParcelReader.p(parcel, header, ParcelFileDescriptor.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new FileTransferSession(intValue, parcelFileDescriptor);
                    }
                }
            }
            // Int at id 2 and boolean at id 3, the same layout case 12 reads into NameValue; a
            // missing boolean stays false.
            case 10: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                boolean flag = false;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                flag = SafeParcelReader.D(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new FlagHolder(intValue, flag);
                    }
                }
            }
            // Adds a second boolean: id 3 fills firstFlag and id 4 secondFlag, passed in that
            // order after the int, so a parcel carrying only ids 2 and 3 leaves secondFlag false.
            case 11: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    SafeParcelReader.N(parcel, header);
                                } else {
                                    secondFlag = SafeParcelReader.D(parcel, header);
                                }
                            } else {
                                firstFlag = SafeParcelReader.D(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new DoubleFlagHolder(intValue, firstFlag, secondFlag);
                    }
                }
            }
            // Same reading as case 10, building NameValue instead of FlagHolder.
            case 12: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                boolean flag = false;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                flag = SafeParcelReader.D(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new NameValue(intValue, flag);
                    }
                }
            }
            // Int at id 2 and string at id 3; cases 18 and 23 read this same layout into NamedTag
            // and LabelHolder.
            case 13: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                String text = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                text = SafeParcelReader.q(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new LogViewModel(intValue, text);
                    }
                }
            }
            // Cases 14 and 15 share ids but differ in what id 3 holds: here one
            // ConnectionConfiguration through p, there an array of them through s.
            case 14: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ConnectionConfiguration connectionConfiguration = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                // The cast must match ConnectionConfiguration.CREATOR, as with
                                // every nested object read through p.
                                connectionConfiguration = (ConnectionConfiguration) SafeParcelReader.p(parcel, header, ConnectionConfiguration.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ConfigHolder(intValue, connectionConfiguration);
                    }
                }
            }
            // Int at id 2 and an array of ConnectionConfiguration at id 3, both passed to
            // ConfigArrayHolder with the int first.
            case 15: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ConnectionConfiguration[] connectionConfigurations = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                // The result of s is cast to ConnectionConfiguration[]; with no
                                // id-3 field the holder gets null, not an empty array.
                                connectionConfigurations = (ConnectionConfiguration[]) SafeParcelReader.s(parcel, header, ConnectionConfiguration.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ConfigArrayHolder(intValue, connectionConfigurations);
                    }
                }
            }
            // Like case 4, the list is the first constructor argument and the int the second, even
            // though the int has the lower id; elements come from Node.CREATOR.
            case 16: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ArrayList nodes = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                nodes = SafeParcelReader.t(parcel, header, Node.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new NodeListHolder(nodes, intValue);
                    }
                }
            }
            // The nested UriBundleBlob is read by UriBundleBlob.CREATOR, so its inner layout is
            // whatever that creator reads, separate from this branch's ids.
            case 17: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                UriBundleBlob uriBundleBlob = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                uriBundleBlob = (UriBundleBlob) SafeParcelReader.p(parcel, header, UriBundleBlob.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new UriHolder(intValue, uriBundleBlob);
                    }
                }
            }
            // Int at id 2 and string at id 3, as in cases 13 and 23.
            case 18: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                String text = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                text = SafeParcelReader.q(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new NamedTag(intValue, text);
                    }
                }
            }
            // Id 1 holds the int and id 2 a ByteBlob read with ByteBlob.CREATOR; case 20 uses the
            // same ids but takes a list of ByteBlob.
            case 19: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ByteBlob byteBlob = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                byteBlob = (ByteBlob) SafeParcelReader.p(parcel, header, ByteBlob.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ByteHolder(intValue, byteBlob);
                    }
                }
            }
            // List first and int second in the constructor, as in cases 4, 16 and 26, although
            // here the ids start at 1.
            case 20: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ArrayList byteBlobs = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                byteBlobs = SafeParcelReader.t(parcel, header, ByteBlob.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ByteListHolder(byteBlobs, intValue);
                    }
                }
            }
            // Third branch with the case 8 layout; only the class AdbIcons differs.
            case 21: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                parcelFileDescriptor = (ParcelFileDescriptor) SafeParcelReader.p(parcel, header, ParcelFileDescriptor.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new AdbIcons(intValue, parcelFileDescriptor);
                    }
                }
            }
            // A single Node at id 3, where case 16 reads a list of Node at the same id.
            case 22: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                Node node = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                node = (Node) SafeParcelReader.p(parcel, header, Node.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new NodeHolder(intValue, node);
                    }
                }
            }
            // Int at id 2 and string at id 3, as in cases 13 and 18.
            case 23: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                String text = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                text = SafeParcelReader.q(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new LabelHolder(intValue, text);
                    }
                }
            }
            // Reads what BytesPairHolder.writeToParcel writes: id 1 into firstInt, id 2 into
            // secondInt and id 3 into bytes. The constructor takes bytes first and assigns its
            // second argument to intA, so an object written with intA 7 and intB 9 comes back with
            // intA 7 and intB 9; swapping firstInt and secondInt in the call would swap them.
            case 24: {
                int end = SafeParcelReader.T(parcel);
                byte[] bytes = null;
                int firstInt = 0;
                int secondInt = 0;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                if (fieldId != 3) {
                                    SafeParcelReader.N(parcel, header);
                                } else {
                                    // The byte array at id 3 is read with n, as in cases 1, 3 and
                                    // 28; absent, it stays null.
                                    bytes = SafeParcelReader.n(parcel, header);
                                }
                            } else {
                                secondInt = SafeParcelReader.G(parcel, header);
                            }
                        } else {
                            firstInt = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new BytesPairHolder(bytes, firstInt, secondInt);
                    }
                }
            }
            // Same layout as case 6, int at id 1 and boolean at id 2, built as ToggleFlag.
            case 25: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                boolean flag = false;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                flag = SafeParcelReader.D(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new ToggleFlag(intValue, flag);
                    }
                }
            }
            // Int at id 1 and a list at id 2 read with Term.CREATOR, passed to TermList list
            // first.
            case 26: {
                int end = SafeParcelReader.T(parcel);
                int intValue = 0;
                ArrayList terms = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                terms = SafeParcelReader.t(parcel, header, Term.CREATOR);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new TermList(terms, intValue);
                    }
                }
            }
            // The string sits at id 1 but is the last constructor argument, while ids 2 and 3 give
            // the first and second ints; for example ids 1, 2, 3 carrying a string, 5 and 8 yield
            // TaggedRange(5, 8, string).
            case 27: {
                int end = SafeParcelReader.T(parcel);
                int firstInt = 0;
                int secondInt = 0;
                String text = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                if (fieldId != 3) {
                                    SafeParcelReader.N(parcel, header);
                                } else {
                                    secondInt = SafeParcelReader.G(parcel, header);
                                }
                            } else {
                                firstInt = SafeParcelReader.G(parcel, header);
                            }
                        } else {
                            // Read with q, the same call that reads every other string field here.
                            text = SafeParcelReader.q(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new TaggedRange(firstInt, secondInt, text);
                    }
                }
            }
            // Widest branch, four fields: id 2 int, id 3 text, id 4 bytes, id 5 secondText, passed
            // to TextBlobHolder in id order. Both strings come from q, so only the id tells text
            // from secondText.
            case 28: {
                int end = SafeParcelReader.T(parcel);
                String secondText = null;
                byte[] bytes = null;
                int intValue = 0;
                String text = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    if (fieldId != 5) {
                                        SafeParcelReader.N(parcel, header);
                                    } else {
                                        secondText = SafeParcelReader.q(parcel, header);
                                    }
                                } else {
                                    bytes = SafeParcelReader.n(parcel, header);
                                }
                            } else {
                                text = SafeParcelReader.q(parcel, header);
                            }
                        } else {
                            intValue = SafeParcelReader.G(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new TextBlobHolder(intValue, text, bytes, secondText);
                    }
                }
            }
            // Handles every type not listed, including negatives; id 1 is a string and id 2 a
            // DataHolder read with DataHolder.CREATOR, passed in that order.
            default: {
                int end = SafeParcelReader.T(parcel);
                String text = null;
                DataHolder dataHolder = null;
                while (true) {
                    if (parcel.dataPosition() < end) {
                        int header = parcel.readInt();
                        char fieldId = (char) header;
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                SafeParcelReader.N(parcel, header);
                            } else {
                                dataHolder = (DataHolder) SafeParcelReader.p(parcel, header, DataHolder.CREATOR);
                            }
                        } else {
                            text = SafeParcelReader.q(parcel, header);
                        }
                    } else {
                        SafeParcelReader.u(parcel, end);
                        return new DataHolderPair(text, dataHolder);
                    }
                }
            }
        }
    }
}
