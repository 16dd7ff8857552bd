package unnamed;

import android.os.Parcel;

/**
 * Writes a parcelable as a header followed by numbered fields. Each field starts with an int that
 * holds its id in the low 16 bits and its byte size in the high 16 bits; a size that does not fit
 * there is written as 0xFFFF followed by an int with the size. The header is written the same way
 * and its size, filled in by finishHeader, covers all fields.
 */
public final class ComparatorUtils {
    static final int LONG_SIZE = 0xFFFF;

    private ComparatorUtils() {
    }

    /** Starts the header and returns the position where its fields begin. */
    public static int beginHeader(Parcel parcel, int headerId) {
        return beginField(parcel, headerId);
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        if (size >= LONG_SIZE) {
            parcel.writeInt(id | (LONG_SIZE << 16));
            parcel.writeInt(size);
        } else {
            parcel.writeInt(id | (size << 16));
        }
    }

    /** Writes a string field; a null string is left out. */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeString(value);
        finishHeader(parcel, start);
    }

    /** Fills in the size of the header or field that begins at start. */
    public static void finishHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt(id | (LONG_SIZE << 16));
        parcel.writeInt(0);
        return parcel.dataPosition();
    }
}
