/*
 * Gives key-value style access to one ShafaRecordStore, with a shared instance on the store named
 * "ShafaSdkOrders". Every data method opens the store, does one read or write on a record id, and
 * closes the store again, so each call re-reads config and then writes it back. A record holds a
 * modified UTF-8 key followed by a string, an int, or an int length and raw bytes. Readers skip
 * the key and decode the rest by the type the caller asks for, without comparing it to the key
 * passed in. The last key used is kept for matches.
 */
package com.tordedex.tv.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ShafaRmsAdapter {

    private ShafaRecordStore db;
    private String dbName;
    private String searchKey = null;
    /**
     * True between a successful openDB and closeDB. While it is set, openDb skips reopening.
     */
    private boolean stateOpen = false;
    public ShafaRmsAdapter(String db) {
        dbName = db;
    }
    private static ShafaRmsAdapter rms = new ShafaRmsAdapter("ShafaSdkOrders");
    public static ShafaRmsAdapter getInstance() {
        return rms;
    }

    /**
     * Does nothing when dbName is null or the store is already open.
     */
    private void openDb() {
        if (dbName == null)
            return;
        if (!stateOpen) {
            openDB();
        }
    }

    private void closeDb() {
        if (stateOpen) {
            closeDB();
        }
    }

    public void openDB() {
        try {
            // Any failure, including the NullPointerException for a missing store, is swallowed.
            // db is then null, which the callers' checks report.
            db = ShafaRecordStore.openRecordStore(dbName, true);
            stateOpen = true;
        } catch (Exception ex) {
            db = null;
        }
    }

    /**
     * A failure here, such as db being null, is ignored and leaves stateOpen unchanged.
     */
    public void closeDB() {
        try {
            db.closeRecordStore();
            stateOpen = false;
        } catch (Exception ex) {
        }

    }

    public int getNumRecords() {
        openDb();
        // Stays -1 when db is null, because the NullPointerException is swallowed.
        int size = -1;
        try {
            size = db.getNumRecords();

        } catch (Exception ex) {
        }
        closeDb();
        return size;
    }

    public int getUsedSize() {
        openDb();
        int size = -1;
        try {
            size = db.getSize();
        } catch (Exception ex) {
        }
        closeDb();
        return size;
    }

    public int getSizeAvailable() {
        openDb();
        // Opens and closes the store, which rewrites config if it exists, and always returns -1.
        closeDb();
        return -1;
    }

    public String getDbName() {
        // Reads the currently held db without opening it, and gives null while db is null.
        String dbName = null;
        try {
            dbName = db.getName();
        } catch (Exception ex) {
        }
        return dbName;
    }

    public static String[] getAllDbNames() {
        // Returns whatever listRecordStores gives, which is null.
        return ShafaRecordStore.listRecordStores();
    }

    public static void deleteDB(String dbName) {
        try {
            ShafaRecordStore.deleteRecordStore(dbName);
        } catch (Exception ex) {
        }
    }

    public void put(String key, String value, int recordId) {
        openDb();
        searchKey = key;
        // This check runs after openDb. When it throws, the store is left open, and the next call
        // reuses that instance without re-reading config.
        if (value == null || db == null) {
            throw new NullPointerException();
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // Encoding example: key "k" and value "v" each take two length bytes plus one
            // character byte, 6 bytes in all.
            dout.writeUTF(key);
            dout.writeUTF(value);
            byte[] data = bout.toByteArray();
            // A record file that exists and is not empty is overwritten. Otherwise a new record is
            // added, which also raises the count.
            if (!(db.getRecord(recordId) == null || db.getRecord(recordId).length == 0)) {
                db.setRecord(recordId, data, 0, data.length);
            } else {
                db.addRecord(data, 0, data.length, recordId);
            }
            dout.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
    }

    public void put(String key, byte[] value, int recordId) {
        openDb();
        searchKey = key;
        if (value == null || db == null) {
            throw new NullPointerException();
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(key);
            dout.writeInt(value.length);
            // Layout is key, length int, then the bytes. Key "k" with a 3-byte array gives 3 + 4 +
            // 3 = 10 bytes.
            dout.write(value, 0, value.length);
            byte[] data = bout.toByteArray();
            if (db.getRecord(recordId) == null || db.getRecord(recordId).length == 0) {
                db.addRecord(data, 0, data.length, recordId);
            } else {
                db.setRecord(recordId, data, 0, data.length);
            }
            dout.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
    }

    public void put(String key, int value, int recordId) {
        openDb();
        searchKey = key;
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(key);
            // The int is stored as 4 big-endian bytes after the key.
            dout.writeInt(value);
            byte[] data = bout.toByteArray();
            if (db.getRecord(recordId) == null || db.getRecord(recordId).length == 0) {
                db.addRecord(data, 0, data.length, recordId);
            } else {
                db.setRecord(recordId, data, 0, data.length);

            }
            dout.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDb();
    }

    public String getString(String key, int recordId) {
        openDb();
        searchKey = key;
        String value = null;
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            int size = db.getNumRecords();
            // Nothing is read while the store has no records, so null is returned. A missing
            // record file makes getRecord return null and the stream constructor throw, which also
            // gives null.
            if (size > 0) {
                byte data[] = db.getRecord(recordId);
                DataInputStream din = new DataInputStream(
                        new ByteArrayInputStream(data));
                // The stored key is read and discarded. The key argument is only remembered in
                // searchKey.
                din.readUTF();
                value = din.readUTF();
                din.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
        return value;
    }

    public byte[] getByteArray(String key, int recordId) {
        openDb();
        searchKey = key;
        byte[] value = null;
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            int size = db.getNumRecords();
            if (size > 0) {
                value = db.getRecord(recordId);
                DataInputStream din = new DataInputStream(
                        new ByteArrayInputStream(value));
                din.readUTF();
                int getLength = din.readInt();
                value = new byte[getLength];
                int readOffset = 0;
                // Reads until the declared length is filled or the stream ends. On a short record
                // the remaining bytes stay zero.
                while (readOffset < value.length) {
                    int bytesRead = din.read(value, readOffset, value.length
                            - readOffset);
                    if (bytesRead == -1) {
                        break;
                    }
                    readOffset += bytesRead;
                }
                din.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	value = null;
        }
        closeDb();
        return value;
    }

    public byte[] getByteArray(String key, int offset, int len, int recordId) {
        openDb();
        searchKey = key;
        byte[] value = null;
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            int size = db.getNumRecords();
            if (size > 0) {
                value = db.getRecord(recordId);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(value));
                din.readUTF();
                din.readInt();
                // offset counts from the first payload byte after the length. For example, offset
                // 2 and len 3 on payload a b c d e return c d e. When fewer than len bytes remain,
                // the rest of the result stays zero.
                din.skip(offset);
                value = new byte[len];
                int readOffset = 0;
                while (readOffset < value.length) {
                    int bytesRead = din.read(value, readOffset, value.length
                            - readOffset);
                    if (bytesRead == -1) {
                        break;
                    }
                    readOffset += bytesRead;
                }
                din.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	value = null;
        }
        closeDb();
        return value;
    }

    public int getDefaultInt(String key, int defaultValue, int recordId) {
        openDb();
        searchKey = key;
        // defaultValue is returned when the store is empty or decoding fails, as with a missing
        // record.
        int value = defaultValue;
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            int size = db.getNumRecords();
            if (size > 0) {
                byte data[] = db.getRecord(recordId);
                DataInputStream din = new DataInputStream(
                        new ByteArrayInputStream(data));
                din.readUTF();
                value = din.readInt();
                din.close();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
        return value;
    }

    public int getInt(String key, int recordId) {
        // Same read, with 0 as the default.
        return getDefaultInt(key, 0, recordId);
    }
    public void remove(int recordId) {
        openDb();
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            int size = db.getNumRecords();
            // Deletion is skipped on an empty store. Otherwise ShafaRecordStore shifts the later
            // records down one id.
            if (size > 0) {
                db.deleteRecord(recordId);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
    }

    public void removeAll() {
        openDb();
        if (db == null) {
            throw new NullPointerException();
        }
        try {
            // Deletes all of the store's files, config included. closeDb then finds no config and
            // writes nothing, so the next open sees an empty directory and creates a fresh store.
            ShafaRecordStore.deleteRecordStore(dbName);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        closeDb();
    }

    public boolean matches(byte[] data) {
        // False before any put or get has set a key.
        if (searchKey == null) {
            return false;
        }
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(
                    data));
            // Compares only the leading UTF key of a record, so data written by put("k", ...)
            // matches after a call with key "k". Unreadable data gives false.
            String k = din.readUTF();
            din.close();
            return searchKey.equals(k);
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return false;
    }
}
