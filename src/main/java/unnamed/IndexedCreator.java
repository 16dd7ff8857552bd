/*
 * Rebuilds a Feature from a parcel. It checks the header id, then loops over the fields, acting on
 * each by its id and always moving to the end its size records. Only index 1 is served; any other
 * index fails in both methods.
 */
package unnamed;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator selected by index; index 1 reads a Feature in the layout that
 * ComparatorUtils writes, skipping fields it does not know.
 */
public final class IndexedCreator implements Parcelable.Creator {
    public final int index;

    public IndexedCreator(int index) {
        this.index = index;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        if (index != 1) {
            throw new IllegalStateException("No parcelable type for index " + index);
        }
        int header = parcel.readInt();
        // The low 16 bits must carry the expected object header id before anything else is read.
        if ((header & 0xFFFF) != 20293) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        // The header is read in the long form that beginField writes, so its size int follows
        // directly. Because that size covers every field, end is the absolute position just past
        // the last field.
        int end = parcel.readInt() + parcel.dataPosition();
        String name = null;
        int legacyVersion = 0;
        // These defaults stand when a field is absent: a null name, legacy version 0 and version
        // -1.
        long version = -1;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int size = field >>> 16;
            // A size of 0xFFFF means the real size is in the next int.
            if (size == ComparatorUtils.LONG_SIZE) {
                size = parcel.readInt();
            }
            int next = parcel.dataPosition() + size;
            switch (field & 0xFFFF) {
                case 1:
                    name = parcel.readString();
                    break;
                case 2:
                    legacyVersion = parcel.readInt();
                    break;
                case 3:
                    version = parcel.readLong();
                    break;
                default:
                    break;
            }
            // Jumping by the recorded size skips unknown ids and any bytes a known field left
            // unread.
            parcel.setDataPosition(next);
        }
        // A field whose size runs past end leaves the position beyond it, and that fails here.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
        return new Feature(version, name, legacyVersion);
    }

    @Override
    public Object[] newArray(int size) {
        if (index != 1) {
            throw new IllegalStateException("No parcelable type for index " + index);
        }
        return new Feature[size];
    }
}
