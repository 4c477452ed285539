/*
 * Holds one typed message as a table of values keyed by short ids and converts it to and from a
 * binary layout or a URL query string. Each binary record is a type byte, a two-byte length
 * counting the two-byte key plus the value bytes, the key, then the bytes. The packet starts with
 * a header record whose key slot carries the packet type and ends with three zero bytes. Table
 * enumeration order decides field order, so that order is not fixed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A typed packet of keyed values.
 *
 */
public final class Packet {

    /**
     * Packet type.
     */
    public short type;

    /**
     * Value fields of the packet.
     */
    public Hashtable values = new Hashtable();

    public Packet(short i) {
        this.type = i;
    }


    /**
     * Keys are boxed as Short, as get does too, so a value added through add is found by get only
     * if its key is an equal Short.
     */
    public final void putValue(short k, byte t, short l, byte b[]) {
        DataValue v = new DataValue();

        v.type = t;
        v.length = l;
        v.bytes = b;

        values.put(new Short(k), v);
    }


    public final void add(DataValue dv) {
        values.put(dv.key, dv);
    }


    public final byte[] toBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte out[] = null;

        try {
            // The header has type byte 1 and length 2, meaning key only and no value, and its key
            // slot holds the packet type.
            byte buf[] = new byte[5];

            buf[0] = 1;
            ByteCodec.writeShort(buf, 1, (short) 2);
            ByteCodec.writeShort(buf, 3, this.type);
            os.write(buf);

            Enumeration en = values.keys();

            while (en.hasMoreElements()) {
                Short k = (Short) en.nextElement();
                DataValue v = (DataValue) values.get(k);

                buf[0] = v.type;
                // The length includes the key, so a 4-byte value is written as 6.
                ByteCodec.writeShort(buf, 1, (short) (v.length + 2));
                ByteCodec.writeShort(buf, 3, k.shortValue());
                os.write(buf);

                if (v.length > 0) {
                    os.write(v.bytes);
                }
            }


            // The terminator is a zero type and a zero length.
            buf[0] = 0;
            buf[1] = 0;
            buf[2] = 0;
            os.write(buf, 0, 3);

            // Stays null if any exception occurs, and null is then returned.
            out = os.toByteArray();
        } catch (Exception e) {
        }

        try {
            os.close();
        } catch (IOException e) {
        }

        return out;
    }

    /**
     * For id 3, type 7 and one value with key 5 and value type 2, this gives
     * "m3=7&m3k0=5&m3t0=2&m3v0=" followed by the URL-encoded value text; the indexes count from 0
     * in table order.
     */
    public final String toQueryString(int id) {
        StringBuffer q = new StringBuffer();
        String pre = "m" + id;

        q.append(pre);
        q.append('=');
        q.append(type);

        Enumeration en = values.keys();
        int i = 0;

        while (en.hasMoreElements()) {
            q.append('&');

            Short k = (Short) en.nextElement();
            DataValue dv = (DataValue) values.get(k);

            q.append(pre);
            q.append('k');
            q.append(i);
            q.append('=');
            q.append(k.shortValue());

            q.append('&');

            q.append(pre);
            q.append('t');
            q.append(i);
            q.append('=');
            q.append(dv.type);

            q.append('&');

            q.append(pre);
            q.append('v');
            q.append(i);
            q.append('=');
            q.append(RequestThread.urlEncode(dv.toString()));

            i++;
        }

        return q.toString();
    }


    public final DataValue get(short key) {
        return (DataValue) values.get(new Short(key));
    }

    public static Packet parse(short type, byte[] in) {

        Packet p = new Packet(type);

        // Each step skips the three-byte type and length head plus l bytes. The header record has
        // l of 2, so it is stepped over without a value and, from offset 0, the next record starts
        // at 5. The zero terminator adds nothing, and the loop stops once three or fewer bytes
        // remain.
        for (int p1 = 0; p1 + 3 < in.length; p1 += 1 + 2) {
            short l = ByteCodec.readShort(in, p1 + 1);

            byte valueType = in[p1];

            // Records of length 2 or less carry no value and are not stored.
            if (l > 2) {
                short key = ByteCodec.readShort(in, p1 + 3);

                // A value is accepted only if at least three bytes, such as the terminator, follow
                // it; otherwise the whole packet is rejected.
                if (p1 + 5 + l >= in.length) {
                    throw new IllegalArgumentException("uncorrect packet at offset " + p1);
                }

                byte bb[] = new byte[l - 2];

                for (int i = 0; i < bb.length; i++) {
                    bb[i] = in[p1 + 5 + i];
                }

                p.putValue(key, valueType, (short) (l - 2), bb);
            }

            p1 += l;
        }

        return p;
    }
}
