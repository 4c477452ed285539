/*
 * Builds typed values into packets and checks both wire forms against each other: the byte form
 * must parse back to the same values and reject cut or mistyped data, and the query-string form
 * must read back the same values through the test server's parser. The remaining tests pin the
 * text rules that lists and filters depend on, which are accent-blind comparison and normalising,
 * placeholder filling and date formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The encodings and text rules the jobs rest on: records, wire packets, queries, sorting. */
public class CodecRulesTest {

    /**
     * Mixes a string with a space, an ampersand and an accented letter, a negative int, a boolean
     * and a null string, so both encodings meet escaping, sign and absent-value cases.
     */
    static Packet sample() {
        Packet p = new Packet((short) 302);
        p.add(new DataValue((short) 207).writeString("a b&c é"));
        p.add(new DataValue((short) 205).writeInt(-123456));
        p.add(new DataValue((short) 304).writeBoolean(true));
        // A null string does not survive the byte form as a value: get returns null after parsing,
        // while the query form reads the same field as an empty string.
        p.add(new DataValue((short) 200).writeString(null));
        return p;
    }

    @Test
    public void packetBytesParseBackAndTruncatedRecordsAreRejected() {
        byte[] bytes = sample().toBytes();
        Packet back = Packet.parse((short) 302, bytes);
        assertEquals("a b&c é", back.get((short) 207).readString());
        assertEquals(-123456, back.get((short) 205).readInt());
        assertTrue(back.get((short) 304).readBoolean());
        assertEquals(null, back.get((short) 200));
        // Each value keeps its type, so reading an int back as a string must throw
        // IllegalArgumentException instead of returning converted text.
        try {
            back.get((short) 205).readString();
            fail("an int read as a string");
        } catch (IllegalArgumentException expected) {
        }
        Packet one = new Packet((short) 302);
        one.add(new DataValue((short) 205).writeInt(7));
        // Dropping the last 4 bytes of a one-record packet must make parse throw rather than
        // return a partial record.
        byte[] cut = new byte[one.toBytes().length - 4];
        System.arraycopy(one.toBytes(), 0, cut, 0, cut.length);
        try {
            Packet.parse((short) 302, cut);
            fail("a truncated record parsed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queryStringKeepsEachTripleTogetherAndEncodesValues() throws Exception {
        String q = sample().toQueryString(3);
        assertTrue(q, q.startsWith("m3=302&"));
        // The four values are numbered 0 to 3 under the m3 prefix, so a key with index 4 must not
        // appear.
        assertTrue(q, q.contains("v0=") && q.contains("&m3k3=") && !q.contains("m3k4="));
        CrickeeServer.Packet read = CrickeeServer.parseQuery(sample().toQueryString(0)).get(0);
        assertEquals("a b&c é", read.str(207));
        assertEquals(-123456, read.num(205));
        assertTrue(read.bool(304));
        assertEquals("", read.str(200));
        // Spaces become plus signs, the ampersand is escaped, and the accented letter becomes one
        // escape, that is, a single byte.
        assertEquals("a+b%26c+%E9", RequestThread.urlEncode("a b&c é"));
    }

    @Test
    public void namesCompareAndFilterWithoutCaseOrAccents() {
        // Both sides are upper-cased and then passed through stripAccent, so the accented first
        // letter compares equal to its base letter.
        assertEquals(0, ListItem.compareIgnoreAccents("émile", "EMILE"));
        // The strings match for two characters, so the length difference, -1, decides.
        assertTrue(ListItem.compareIgnoreAccents("ab", "ABC") < 0);
        assertTrue(ListItem.compareIgnoreAccents("Bob", "Carol") < 0);
        assertEquals("ANN LEE", FilterPanel.normalize("Ànn lée"));
    }

    @Test
    public void placeholdersAndDates() {
        assertEquals("Storage: 512 bytes", CrickeeController.formatPlaceholder("Storage: {1} bytes", "512"));
        // Text with no closing brace is returned unchanged.
        assertEquals("no brace {1", CrickeeController.formatPlaceholder("no brace {1", "x"));
        new ByteCodec();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2026, java.util.Calendar.DECEMBER, 7, 9, 5);
        // formatDate takes seconds, hence the division by 1000. The minutes are zero-padded and
        // the hour is not.
        assertEquals("7/Dec/2026 9:05", ByteCodec.formatDate(c.getTimeInMillis() / 1000L, true));
    }
}
