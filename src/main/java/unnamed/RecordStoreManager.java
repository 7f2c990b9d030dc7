/*
 * Serializes an ordered list of typed values into one record of a MIDP record store and reads it
 * back. Callers queue values with addByte and addShort, each appending the value and a type code
 * to two parallel lists. save writes the values in that order with a DataOutputStream, and load
 * decodes the record using the same type-code list into loadedValues, which getByte and getShort
 * read by position. The type codes queued before load must therefore match those used when the
 * record was saved. Store names longer than 32 characters are rejected.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    /**
     * Values queued for save, index-aligned with valueTypes; load does not read them.
     */
    private Vector values = new Vector();
    /**
     * Results of the most recent load, one entry per type code, in the same order.
     */
    private Vector loadedValues = new Vector();
    /**
     * One code per queued value: 0 boolean, 1 byte, 2 char, 3 and 4 UTF string, 5 short, 6 int, 7
     * long, 8 float, 9 double, read by both load and save.
     */
    private Vector valueTypes = new Vector();

    /**
     * Opens the named store, creating it if needed; returns null for names over 32 characters or
     * when opening throws, so callers that dereference the result end in their exception handler.
     */
    private RecordStore openStore(String name) {
        RecordStore store = null;
        if (name.length() <= 32) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
                System.err.println("Open RMS error !");
            }
        }

        return store;
    }

    /**
     * Closes a store that a failed load or save left open; null is skipped.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.err.println("Close RMS error !");
        }
    }

    /**
     * Returns false only for a name over 32 characters; it returns true even when deletion throws,
     * for example because no store has that name.
     */
    public static boolean deleteStore(String name) {
        if (name.length() > 32) {
            return false;
        } else {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
                System.err.println("-------delete Record Store error");
            }

            return true;
        }
    }

    /**
     * Index follows the load order; after addByte, addShort and load, the byte is at index 0 and
     * the short at 1; a different stored type makes the cast throw.
     */
    public final byte getByte(int index) {
        return (Byte) this.loadedValues.elementAt(index);
    }

    public final short getShort(int index) {
        return (Short) this.loadedValues.elementAt(index);
    }

    public final void clear() {
        this.values.removeAllElements();
        this.valueTypes.removeAllElements();
    }

    /**
     * Queues the byte with type code 1.
     */
    public final void addByte(byte value) {
        this.values.addElement(new Byte(value));
        this.valueTypes.addElement(new Byte((byte) 1));
    }

    /**
     * Queues the short with type code 5.
     */
    public final void addShort(short value) {
        this.values.addElement(new Short(value));
        this.valueTypes.addElement(new Byte((byte) 5));
    }

    /**
     * Needs at least one queued type code, and decodes one value per code from record recordId. It
     * returns false when no codes are queued, when the record is null, or on any exception, such
     * as a missing record or a record too short for the codes, which makes a read throw
     * EOFException.
     */
    public final boolean load(String name, int recordId) {
        if (this.valueTypes != null && this.valueTypes.size() != 0) {
            RecordStore store = null;
            try {
                // Cleared before opening, so after a failure the list holds only values decoded
                // before the error.
                this.loadedValues.removeAllElements();
                store = openStore(name);
                byte[] record = store.getRecord(recordId);
                if (record == null) {
                    // This early return skips the close at the end, so the store is closed here.
                    store.closeRecordStore();
                    return false;
                }

                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                for (int i = 0; i < this.valueTypes.size(); ++i) {
                    // A code outside 0 to 9 reads nothing and adds no entry, which shifts later
                    // indexes.
                    switch ((Byte) this.valueTypes.elementAt(i)) {
                        case 0 ->
                            this.loadedValues.addElement(new Boolean(dataStream.readBoolean()));
                        case 1 ->
                            this.loadedValues.addElement(new Byte(dataStream.readByte()));
                        case 2 ->
                            this.loadedValues.addElement(new java.lang.Character(dataStream.readChar()));
                        case 3 ->
                            this.loadedValues.addElement(dataStream.readUTF());
                        case 4 ->
                            this.loadedValues.addElement(dataStream.readUTF());
                        case 5 ->
                            this.loadedValues.addElement(new Short(dataStream.readShort()));
                        case 6 ->
                            this.loadedValues.addElement(new Integer(dataStream.readInt()));
                        case 7 ->
                            this.loadedValues.addElement(new Long(dataStream.readLong()));
                        case 8 ->
                            this.loadedValues.addElement(new Float(dataStream.readFloat()));
                        case 9 ->
                            this.loadedValues.addElement(new Double(dataStream.readDouble()));
                    }
                }

                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Load RMS error ! ");
                closeStore(store);
                return false;
            }
        } else {
            System.out.println("Loading RMS Failed !!");
            return false;
        }
    }

    /**
     * Returns true only when a store with exactly this name exists and holds at least one record.
     * An existing empty store is closed and deleted as a side effect. Any exception, including the
     * one raised when the store list is null, is swallowed and yields false.
     */
    public final boolean hasRecords(String name) {
        boolean found = false;

        try {
            String[] storeNames = RecordStore.listRecordStores();
            if (name != null) {
                for (int i = 0; i < storeNames.length; ++i) {
                    if (storeNames[i].equals(name)) {
                        RecordStore store = openStore(name);
                        if (store.getNumRecords() != 0) {
                            store.closeRecordStore();
                            return true;
                        }
                        // An empty store is removed.
                        store.closeRecordStore();
                        deleteStore(name);
                        return found;
                    }
                }
            }
        } catch (Exception e) {
        }

        return found;
    }

    /**
     * Needs a non-empty value list with exactly one type code per value, and encodes the values in
     * queue order into one byte array. An empty store gets a new record. Otherwise record recordId
     * is overwritten. With two existing records and recordId 3 it returns false without writing.
     * Any exception yields false.
     */
    public final boolean save(String name, int recordId) {
        if (this.valueTypes != null && this.valueTypes.size() != 0 && this.values != null && this.values.size() != 0 && this.values.size() == this.valueTypes.size()) {
            RecordStore store = null;
            try {
                store = openStore(name);
                // The bound check runs only when the store already has records. A recordId of 0 or
                // below passes here, and setRecord then throws, which returns false.
                if (hasRecords(name) && recordId > store.getNumRecords()) {
                    if (store.getNumRecords() != 0) {
                        System.out.println("RMS recordNo error ! " + store.getNumRecords());
                        store.closeRecordStore();
                        return false;
                    }
                }

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                for (int i = 0; i < this.valueTypes.size(); ++i) {
                    switch ((Byte) this.valueTypes.elementAt(i)) {
                        case 0 -> {
                            dataStream.writeBoolean((Boolean) this.values.elementAt(i));
                            break;
                        }
                        case 1 -> {
                            dataStream.writeByte((Byte) this.values.elementAt(i));
                            break;
                        }
                        case 2 -> {
                            dataStream.writeChar((java.lang.Character) this.values.elementAt(i));
                            break;
                        }
                        case 3 -> {
                            dataStream.writeUTF((String) this.values.elementAt(i));
                            break;
                        }
                        case 4 -> {
                            dataStream.writeUTF((String) this.values.elementAt(i));
                            break;
                        }
                        case 5 -> {
                            dataStream.writeShort((Short) this.values.elementAt(i));
                            break;
                        }
                        case 6 -> {
                            dataStream.writeInt((Integer) this.values.elementAt(i));
                            break;
                        }
                        case 7 -> {
                            dataStream.writeLong((Long) this.values.elementAt(i));
                            break;
                        }
                        case 8 -> {
                            dataStream.writeFloat((Float) this.values.elementAt(i));
                            break;
                        }
                        case 9 -> {
                            dataStream.writeDouble((Double) this.values.elementAt(i));
                        }
                    }
                }

                // The whole buffer is built before any write, so an encoding error leaves the
                // stored record unchanged.
                byte[] data = byteStream.toByteArray();
                // addRecord ignores recordId. It assigns the next id itself, which is 1 for a
                // store that has never held records.
                if (store.getNumRecords() <= 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(recordId, data, 0, data.length);
                }

                // Streams and the store are closed only on success; the catch closes just the
                // store.
                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Store error ! ");
                closeStore(store);
                return false;
            }
        } else {
            System.out.println("Loading RMS Failed !!");
            return false;
        }
    }
}
