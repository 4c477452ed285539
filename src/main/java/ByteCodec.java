/*
 * Loads PNG icon sheets from "/res/" and answers their cell sizes, reads and writes big-endian
 * numbers in byte arrays, and formats epoch-second times as text. An icon index packs two numbers:
 * index / 100 picks the sheet row in iconNames and iconSizes, and index % 100 picks a cell inside
 * that sheet, which Graphics2.drawIconAligned cuts out. Loaded sheets are kept in the shared
 * imageCache, keyed by resource path. formatDate reads monthNames, which only the constructor
 * fills, so an instance must be built before dates are formatted.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ByteCodec {

    static {
        new Hashtable();
    }

    /**
     * Maps a resource path such as "/res/icons88.png" to its loaded Image. The constructor
     * replaces it, which drops every image cached so far.
     */
    public static Hashtable imageCache = new Hashtable();
    public static String[] monthNames = new String[12];
    /**
     * Indexed by icon index / 100, so icon 305 reads row 3 and loads "/res/msgicon.png". Valid
     * icon indexes therefore run from 0 up to 1199.
     */
    public final static String iconNames[] = new String[]{
        "icons1612",
        "icons84",
        "icons88",
        "msgicon",
        "topleftlogo",
        "background",
        "toprightlogo",
        "icons44",
        "icons1212",
        "waitcrck",
        "waitmail",
        "warning",
    };
    // cell width, cell height, flags (bit 0: cache the image)
    public final static int[][] iconSizes = new int[][]{
        {16, 12, 1},
        {4, 8, 1},
        {8, 8, 1},
        {16, 20, 1},
        {16, 24, 1},
        {113, 30, 1},
        {16, 30, 1},
        {4, 4, 1},
        {12, 12, 1},
        {80, 80, 1},
        {80, 80, 1},
        {80, 80, 1}
    };

    /**
     * Fills the month abbreviations that formatDate looks up by Calendar.MONTH, from 0 for January
     * to 11 for December.
     */
    public ByteCodec() {
        new Hashtable();
        imageCache = new Hashtable();
        monthNames[0] = "Jan";
        monthNames[1] = "Feb";
        monthNames[2] = "Mar";
        monthNames[3] = "Apr";
        monthNames[4] = "May";
        monthNames[5] = "Jun";
        monthNames[6] = "Jul";
        monthNames[7] = "Aug";
        monthNames[8] = "Sep";
        monthNames[9] = "Oct";
        monthNames[10] = "Nov";
        monthNames[11] = "Dec";
    }

    /**
     * Returns the whole sheet, not one cell. A cached sheet is returned without touching the
     * resource. A failed load prints the path and returns null, and nothing is cached, so the next
     * call tries again.
     */
    public static Image loadIcon(int index) {
        int type = index / 100;
        final String path = "/res/" + iconNames[type] + ".png";
        boolean returnCached = ((iconSizes[type][2] & 1) == 1);
        Image image = null;
        if (returnCached && (image = (Image) imageCache.get(path)) != null) {
            return image;
        }
        try {
            image = Image.createImage(path);
            if (returnCached) {
                imageCache.put(path, image);
            }
        } catch (Exception e) {
            System.err.println("Cannot load " + path);
            e.printStackTrace();
        }
        return image;
    }

    public static int getIconHeight(int index) {
        return getIconSize(index)[1];
    }

    public static int getIconWidth(int index) {
        return getIconSize(index)[0];
    }

    /**
     * A negative index yields {0, 0}, so callers such as getIconWidth get zero for "no icon".
     * Otherwise it returns the row of iconSizes itself, so writing into the result changes the
     * table. An index of 1200 or more yields null.
     */
    public static int[] getIconSize(int index) {
        if (index < 0) {
            return new int[]{0, 0};
        }
        int type = index / 100;
        return type >= 0 && type < iconSizes.length ? iconSizes[type] : null;
    }

    /**
     * Stores the high byte first: 0x1234 puts 0x12 at offset and 0x34 at offset + 1. It returns
     * the next free offset so that writes can be chained.
     */
    public static int writeShort(byte[] data, int offset, short s) {
        data[offset] = (byte) (s >> 8);
        data[offset + 1] = (byte) s;
        return offset + 2;
    }

    public static short readShort(byte[] data, int offset) {
        // Each byte is masked with 0xff so that a byte such as 0xF0 is not sign-extended before
        // the two are joined: 0x12, 0xF0 gives 0x12F0.
        return (short) (((int) data[offset] & 0xff) << 8 | ((int) data[offset + 1] & 0xff));
    }

    public static char readChar(byte[] data, int offset) {
        // Turns the signed short into an unsigned 16-bit value: bytes 0xFF, 0xFF give the short -1
        // and then the char 0xFFFF.
        return (char) (readShort(data, offset));
    }

    public static int writeBoolean(byte[] data, int offset, boolean b) {
        data[offset] = (byte) (b ? 1 : 0);
        return offset + 1;
    }

    public static boolean readBoolean(byte[] data, int offset) {
        // Any non-zero byte counts as true, not only the 1 that writeBoolean stores.
        if (data[offset] != 0) {
            return true;
        }
        return false;
    }

    public static int writeInt(byte[] data, int offset, int ii) {
        data[offset] = (byte) (ii >> 24);
        offset++;
        data[offset] = (byte) (ii >> 16);
        offset++;
        data[offset] = (byte) (ii >> 8);
        offset++;
        data[offset] = (byte) ii;
        offset++;
        return offset;
    }

    public static int readInt(byte[] data, int offset) {
        // The first byte is left unmasked because shifting it by 24 moves its sign bit into bit
        // 31, and the lower bits shifted out leave nothing to clear.
        return data[offset] << 24
                | (((int) data[offset + 1] & 0xff) << 16)
                | (((int) data[offset + 2] & 0xff) << 8)
                | ((int) data[offset + 3] & 0xff);
    }

    public static long readLong(byte[] data, int offset) {
        // The low word is masked with 0xffffffffL, so a negative low int such as -1 adds
        // 0xFFFFFFFF and does not fill the high 32 bits with ones.
        return (long) ByteCodec.readInt(data, offset) << 32
                | (ByteCodec.readInt(data, offset + 4) & 0xffffffffL);
    }

    public static String formatDate(long dateUTC, boolean time) {
        StringBuffer sb = new StringBuffer();
        String lead = ":";
        Calendar calendar = Calendar.getInstance();
        // dateUTC is in seconds, and Date takes milliseconds. The fields are read in the
        // Calendar's default time zone.
        calendar.setTime(new Date(dateUTC * 1000));
        int minute = calendar.get(Calendar.MINUTE);
        // Pads only the minutes, giving "9:05" and not "9:5". The day and the hour are never
        // padded.
        if (minute < 10) {
            lead = ":0";
        }
        sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(monthNames[calendar.get(Calendar.MONTH)]).append("/").append(calendar.get(Calendar.YEAR));
        if (time) {
            sb.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(lead).append(calendar.get(Calendar.MINUTE));
        }

        return sb.toString();
    }
}
