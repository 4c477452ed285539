/*
 * Stores one typed value as a type tag, a byte length and its encoded bytes, with an optional key.
 * Each write method encodes through ByteCodec, then sets the tag and the length. Each read method
 * decodes only when the tag matches, and throws IllegalArgumentException otherwise. toString uses
 * the tag to choose which reader to call.
 */
import java.io.UnsupportedEncodingException;

// Typed value with its encoded bytes.
public final class DataValue {
    /**
     * Type tag: 2 char, 3 boolean, 4 short, 5 int, 6 long, 7 UTF-8 string; toString also prints
     * tag 8 as raw bytes.
     */
    public byte type;

    /**
     * Byte count of the value; toString returns an empty string when it is 0, whatever the tag.
     */
    public short length;

    public byte[] bytes;

    /**
     * Boxed, so a value without a key keeps it null.
     */
    public Short key;

    public DataValue() {
    }

    public DataValue(short key) {
        // Only key is set here. type and length stay 0, so toString returns an empty
        // string.
        this.key = new Short(key);
    }

    private char readChar() {
        if (type == 2) {
            return ByteCodec.readChar(bytes, 0);
        }
        throw new IllegalArgumentException("not a char");
    }

    public final boolean readBoolean() {
        if (type == 3)
            return ByteCodec.readBoolean(bytes, 0);
        else {
            throw new IllegalArgumentException("not a bool");
        }
    }

    /**
     * Returns this, so a new value can be built and filled in one expression; writeInt and
     * writeString do the same.
     */
    public final DataValue writeBoolean(boolean value) {
        bytes = new byte[1];
        ByteCodec.writeBoolean(bytes, 0, value);
        type = 3;
        length = (short) bytes.length;
        return this;
    }

    private short readShort() {
        if (type == 4)
            return ByteCodec.readShort(bytes, 0);
        else {
            throw new IllegalArgumentException("not a short");
        }
    }

    public final int readInt() {
        if (type == 5)
            return ByteCodec.readInt(bytes, 0);
        else {
            throw new IllegalArgumentException("not an int");
        }
    }

    public final DataValue writeInt(int value) {
        bytes = new byte[4];
        ByteCodec.writeInt(bytes, 0, value);
        type = 5;
        length = (short) bytes.length;
        return this;
    }

    private long readLong() {
        if (type == 6)
            return ByteCodec.readLong(bytes, 0);
        else {
            throw new IllegalArgumentException("not a long");
        }
    }

    /**
     * Decodes as UTF-8 and falls back to the platform default charset when UTF-8 is unsupported,
     * matching writeString.
     */
    public final String readString() {
        if (type == 7)
            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return new String(bytes);
            }
        else {
            throw new IllegalArgumentException("not a string");
        }
    }

    /**
     * A null string leaves bytes null and length 0 but still tags the value as a string, so
     * toString returns "" without calling readString.
     */
    public final DataValue writeString(String value) {
        if (value == null) {
            bytes = null;
            length = 0;
        } else {
            try {
                bytes = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                bytes = value.getBytes();
            }

            length = (short) bytes.length;
        }
        type = 7;
        return this;
    }

    public final String toString() {
        String s = "";
        if (length == 0)
            return s;
        switch (type) {
            case 2:
                s += readChar();
                break;
            case 3:
                s += readBoolean();
                break;
            case 4:
                s += readShort();
                break;
            case 5:
                s += readInt();
                break;
            case 6:
                s += readLong();
                break;
            case 7:
                s += readString();
                break;
            case 8:
                // Appends the array's default Object text, not its contents.
                s += "" + bytes;
                break;
            default:
        }
        return s;
    }
}
