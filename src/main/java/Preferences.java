/*
 * Exposes a ContactProfile loaded from the "preferences" record store as static settings (login
 * values, font size, time offset, connection mode and account flags), plus one image kept in a
 * separate "cache" store. The profile lives in the static store field, which only the constructor
 * fills, so a Preferences object must be created before the methods that read store; of these only
 * getFontSize checks for null. setTimeOffset calls save right after storing its value.
 */
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Preferences {

	public static ContactProfile store;

    public Preferences() {
        initStore();
    }

	public static String getProfileName(){
		return store.getAlias();
	}

	public static String getPassword(){
		return store.getAttribute("ssid");
	}

	public static String getLocalPrefix(){
		String ld = store.getAttribute("LD");
		// null, "+", "null" and the empty string all count as no prefix.
		if (ld == null || ld.equals("+") || ld.equals("null") || ld.equals("")) return null;
		return ld;
	}

	private static void initStore() {
		store = ContactProfile.load("preferences");
   }

    public static void save(){
		store.save("preferences");
    }

	public static boolean hasFlagSet(){
		// True when flags has no bit outside FLAG_PINNED, which includes flags equal to 0.
		if ((store.flags | ContactProfile.FLAG_PINNED) == ContactProfile.FLAG_PINNED) return true;
		return false;
	}

	/**
	 * Gives the free space of the "preferences" store, or 0 after showing an error.
	 */
	public static int getMemorySize() {
		int size = 0;
		try {
			RecordStoreHandle rs = RecordStoreHandle.open("preferences", true);
			size = rs.getSizeAvailable();
			rs.close();
		} catch (Exception exception) {
			Crickee.getInstance().showError("Unknown memory size: " + exception.toString());
		}
		return size;
	}

	/**
	 * Overwrites every record in "cache" with the first length bytes of data, or adds one record
	 * when the store is empty.
	 */
	public static void saveImageData(byte[] data, int length) {
		RecordStoreHandle rs = null;
        try {
            rs = RecordStoreHandle.open("cache", true);
			boolean write = false;
			rs.startEnumeration();
			while(rs.hasNextRecord()){
				rs.writeRecord(rs.nextRecordId(), data, 0, length);
				write = true;
			}
			if (!write){
				rs.addRecord(data, 0, length);
			}
			rs.close();
			rs = null;
		} catch (Exception exception) {
			Crickee.getInstance().showError("Can't save image data");
        }
		if (rs != null) {
			try {rs.close();}catch (Exception exception) {};
		}

    }

	private static byte[] loadImageData() {
		RecordStoreHandle rs = null;
		byte[] data = null;
		try {
			rs = RecordStoreHandle.open("cache", true);
			rs.startEnumeration();
			while(rs.hasNextRecord()){
				// With several records, the last one enumerated is returned.
				data =  rs.readRecord(rs.nextRecordId());
			}
			rs.close();
			rs = null;
		} catch (Exception exception) {
			if (rs != null) {
				try { rs.close();} catch (Exception exception1) {};
			}
			Crickee.getInstance().showError("Can't load image data: " + exception.toString());
		}
		return data;
	}

	public static int toFontSize(int val){
		// custom levels :)
		switch (val){
			case 1: return Font.SIZE_MEDIUM;
			case 2: return Font.SIZE_LARGE;
		}
		return Font.SIZE_SMALL;
	}

	public static int getFontSize(){
		if (store == null) return toFontSize(0);
		return toFontSize(store.getInt("fontsize"));
	}

	public static Font getFont(){
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, getFontSize());
	}

	/**
	 * Returns the image at once and also queues task 11 on RequestThread with the controller.
	 */
	public static Image getCachedImage() {
		Image logo = decodeCachedImage();
		RequestThread.newTask(Crickee.getController(), 11);
		return logo;
	}

	/**
	 * Starts from icon 500 and replaces it only with successfully decoded cache data; a null
	 * result or an exception keeps the icon.
	 */
	public static Image decodeCachedImage() {
		Image img = ByteCodec.loadIcon(500);
		byte[] logodata = loadImageData();
		try{
			if (logodata != null){
				img = Graphics2.createImage(logodata, 0, logodata.length);
				if (img == null) img = ByteCodec.loadIcon(500);
			}
		} catch (Exception ee){
		}
		return img;
	}

	public static void setTimeOffset(int servertime){
		// Stores local seconds minus server seconds: local 1000 and server 940 give an offset of
		// 60.
		int ltime = (int) (new Date().getTime() / 1000L);
		int diff = (int)(ltime - servertime);
		store.putAttribute("time_offset", Integer.toString(diff));
		save();
	}
	
	public static int getTimeOffset(){
		return store.getInt("time_offset");
	}

    public static boolean hasAutoAccess(){
		return store.hasAutoAccess();
	}

	public static boolean isSupported() {
        return true;
    }

	public static void setEnabled(boolean enabled){
		store.setNetConfig(enabled);
	}

	public static void setValidAccount(boolean valid){
		store.putBoolean("validaccount", valid);
	}

	public static boolean isValidAccount(){
		return store.getBoolean("validaccount");
	}    
	
	public static int getConnectionMode(){
		try {
			// A missing or non-numeric "pro" value gives 1.
			return (Integer.parseInt(store.getAttribute("pro")));		
		} catch(Exception e) {
			return 1;
		}
	}

	public static void setConnectionMode(int val){	
		store.putAttribute("pro", val + "");		
	}
	
}
