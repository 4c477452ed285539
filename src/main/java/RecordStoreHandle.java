import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Wraps MIDP RMS operations behind a narrow handle-oriented API.
public final class RecordStoreHandle {
    // Opens the underlying RMS record store.
    public static RecordStoreHandle open(String storeName, boolean createIfMissing) throws Exception {
        // Fails with an exception when the store is missing and createIfMissing is false.
        return new RecordStoreHandle(RecordStore.openRecordStore(storeName, createIfMissing));
    }

    // Deletes the underlying RMS record store, ignoring any errors.
    public static void delete(String storeName) {
        try {
            // Errors are swallowed, so a missing or still open store is silently left as it is.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ignored) {
        }
    }

    // Closes the active RMS store handle.
    public final void close() throws Exception {
        if (enumerator != null) enumerator.destroy();
        store.closeRecordStore();
        // The handle can't be used after close because store is null.
        store = null;
    }

    // Starts enumeration over all non-filtered records.
    public final void startEnumeration() throws Exception {
        // With no filter and no comparator, every record is listed in no guaranteed order. The
        // enumeration is not kept updated, so later changes are not reflected.
        if (enumerator != null) enumerator.destroy();
        enumerator = store.enumerateRecords(null, null, false);
    }

    // Reports whether the current enumeration has another record.
    public final boolean hasNextRecord() {
        if (enumerator != null) {
            return enumerator.hasNextElement();
        }
        return false;
    }

    // Returns the next record id from the active enumeration.
    public final int nextRecordId() throws Exception {
        if (enumerator != null) {
            int recordId = enumerator.nextRecordId();
            // The enumeration is destroyed as soon as its last id is returned, so hasNextRecord
            // then reports false.
            if (!enumerator.hasNextElement()) {
                enumerator.destroy();
                enumerator = null;
            }
            return recordId;
        }
        // -1 means no enumeration is active.
        return -1;
    }

    // Reads one record as an exact byte array.
    public final byte[] readRecord(int recordId) throws Exception {
        // Returns a new array sized exactly to the record.
        return store.getRecord(recordId);
    }

    // Replaces an existing record in the underlying store.
    public final void writeRecord(int recordId, byte[] data, int offset, int length) throws Exception {
        store.setRecord(recordId, data, offset, length);
    }

    // Appends one record to the underlying store.
    public final int addRecord(byte[] data, int offset, int length) throws Exception {
        return store.addRecord(data, offset, length);
    }

    // Deletes one record from the underlying store, ignoring any errors.
    public final void deleteRecord(int recordId) {
        try {
            store.deleteRecord(recordId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Bytes still free for this store.
     */
    public final int getSizeAvailable() throws Exception {
        return store.getSizeAvailable();
    }

    /**
     * Bytes the store currently occupies.
     */
    public final int getSize() throws Exception {
        return store.getSize();
    }

    /**
     * The id the next addRecord call will receive.
     */
    public final int getNextRecordId() throws Exception {
        return store.getNextRecordID();
    }

    // Wraps an already opened RMS store.
    private RecordStoreHandle(RecordStore store) {
        this.store = store;
    }

    // Underlying RMS store handle.
    public RecordStore store;
    // Active enumeration, or null when no enumeration is in progress.
    private RecordEnumeration enumerator;
}
