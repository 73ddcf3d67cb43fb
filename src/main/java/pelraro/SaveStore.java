/*
 * The game's record store, which holds the high-score table in record 1.
 */
package pelraro;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SaveStore {
    static final String NAME = "pelraro";

    RecordStore store;

    /**
     * Opens the store; unless create is set, throws RecordStoreNotFoundException when it does not
     * exist yet.
     */
    SaveStore(boolean create) throws RecordStoreException {
        store = RecordStore.openRecordStore(NAME, create);
    }

    void close() throws RecordStoreException {
        store.closeRecordStore();
    }

    boolean isEmpty() throws RecordStoreException {
        return store.getNumRecords() == 0;
    }

    byte[] getRecord(int id) throws RecordStoreException {
        return store.getRecord(id);
    }

    int addRecord(byte[] data) throws RecordStoreException {
        return store.addRecord(data, 0, data.length);
    }

    void setRecord(int id, byte[] data) throws RecordStoreException {
        store.setRecord(id, data, 0, data.length);
    }
}
