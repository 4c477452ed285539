/*
 * Keeps one user's messages in memory, sorted by sentTime on load, and mirrors each change into a
 * record store named after the user id. load builds the list from every record, save writes or
 * appends one row, and remove drops a row from the list and deletes its record. A row's index is
 * its record id; 0 means it has no record yet, which save treats as new and findById never
 * matches. After each store access, nearlyFull reports whether under a tenth of the store's space
 * is free.
 */
import java.util.Vector;

public final class MessageStore {
    /**
     * Only the initial capacity of the Vector built in load; the list grows past it.
     */
    public int capacity;
    public String storeName;
    public Vector messages;
	public boolean nearlyFull;

    public MessageStore(){
        capacity = 15;
    }

    /**
     * Inserts after the last row whose sentTime is not greater, so equal keys keep their arrival
     * order. For example, [1,3,5] plus 3 gives [1,3,3,5].
     */
    private void insertSorted(ContactRow row){
        Vector list = messages;
        int count = list.size();
        while (count > 0){
            count--;
            ContactRow current = (ContactRow)list.elementAt(count);
            if (current.sentTime <= row.sentTime){
                count++;
                list.insertElementAt(row, count);
                return;
            }
        }
        list.insertElementAt(row, 0);
    }

	/**
	 * For uid 42 the store is "42box". A record that fails to parse with IllegalArgumentException
	 * is deleted and skipped; any other failure stops reading, shows an error and returns the rows
	 * read so far.
	 */
	public static MessageStore load(int uid, ContactProfile group){
        MessageStore result = new MessageStore();
		RecordStoreHandle store = null;
		result.storeName = new StringBuffer().append(String.valueOf(uid)).append("box").toString();
        result.messages = new Vector(result.capacity);
		try {
			store = RecordStoreHandle.open(result.storeName, true);
			store.startEnumeration();
			while (store.hasNextRecord()){        
                int index = store.nextRecordId();
                try {
                    ContactRow m = ContactRow.fromMessage(Packet.parse((short) 302, store.readRecord(index)));
                    m.index = index;
					m.profile = group;
                    result.insertSorted(m);
                } catch(IllegalArgumentException iae){
                    store.deleteRecord(index);
                }
			}
			result.updateSpaceFlag(store);
			store.close();
			// Clearing store marks the normal close as done, so the fallback close below runs only
			// when an exception skipped it.
			store = null;
		} catch (Exception exception) {
			Crickee.getInstance().showError("Can't read!");
		}
		if (store != null) {
			try {
				store.close();
			} catch (Exception exception) {
			};
		}
		return result;
	}

	/**
	 * Searches from the end of the list; index 0 is rejected first because every unsaved row
	 * carries it.
	 */
	public final ContactRow findById(int index){
        if (index == 0) return null;
        Vector messages = this.messages;
        
        int count = messages.size();
        while (count > 0){
            count--;
            ContactRow row = (ContactRow)messages.elementAt(count);
            if (row.index == index) return row;
        }
        return null;
    }

    public final ContactRow findByMessageId(String messageId){
		if (messageId == null) return null;
        for (int i = 0; i < messages.size(); i++){
            ContactRow row = (ContactRow)messages.elementAt(i);
            if (messageId.equals(row.messageId)) return row;
        }
        return null;
    }

    public final synchronized void remove(ContactRow row){
        if (row == null) return;
        messages.removeElement(row);
        deleteMessage(row);
    }

    private synchronized void deleteMessage(ContactRow row){
        if (row == null) return;
        deleteRecord(row.index);
        // Zeroing index makes a later save add the row as a new record.
        row.index = 0;
    }

    private synchronized void deleteRecord(int index) {
        if (index == 0) return;
		RecordStoreHandle rs = null;
		try{
			rs = RecordStoreHandle.open(storeName, true);
            rs.deleteRecord(index);
            updateSpaceFlag(rs);
			rs.close();
		} catch (Exception exception) {
			if (rs != null) {
				try {rs.close();}catch (Exception exception1) {};
			}
			Crickee.getInstance().showError("Can't delete!");
		}
    }

    public static void deleteStore(int uid){
        try {
			RecordStoreHandle.delete(new StringBuffer().append(String.valueOf(uid)).append("box").toString());
		} catch(Exception e){
            
        }
    }

	private void updateSpaceFlag(RecordStoreHandle rs){
		try{
			int free = rs.getSizeAvailable();
			int used = rs.getSize();
			// Computed in long arithmetic: 500 bytes free and 9500 used gives 5, so the flag is
			// set. A total of zero throws on division and leaves the flag false.
			nearlyFull = ((free * 100L) / (used + free)) < 10L;
		} catch(Exception e){
			nearlyFull = false;
		}
	}

    public final synchronized void save(ContactRow contact) {
        if (contact == null) return;
		RecordStoreHandle store = null;
		try {
			store = RecordStoreHandle.open(storeName, true);
			// An empty messageId is replaced with the next record id.
			if (contact.messageId.equals("")) contact.messageId = String.valueOf(store.getNextRecordId());

            byte[] data = contact.toMessage().toBytes();
            
			int space = store.getSizeAvailable();
			updateSpaceFlag(store);
			// At least 1024 bytes more than the record must be free: with 2000 available, a
			// 900-byte record passes since 2000 > 1924.
			if (space > data.length + 1024){
				if (contact.index == 0) {
					// New rows are appended at the end, not placed by sentTime.
					messages.addElement(contact);
					contact.index = store.addRecord(data, 0, data.length);
                } else {
					store.writeRecord(contact.index, data, 0, data.length);
                }				
            } else{
				Crickee.getInstance().showError("No more space available to save this message");
			}
            store.close();
			store = null;
		} catch (Exception exception) {
			Crickee.getInstance().showError("Error saving message");
        }
		if (store != null) {
			try {store.close();}catch (Exception exception) {};
		}
    }

}
