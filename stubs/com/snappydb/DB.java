// Stands in for com.snappydb.DB of the SnappyDB key-value library, whose served build needs its native
// Android libraries: a small key-value store kept in one file, so that what is stored outlives a
// restart. Each write appends a record (put or delete) to the file; opening replays the records.
// Values are Java serialized (String, Long, Boolean or any Serializable).
package com.snappydb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DB {

    private static final byte PUT = 1;
    private static final byte DELETE = 2;

    private final File file;
    private final Map<String, byte[]> values = new LinkedHashMap<>();
    private DataOutputStream log;

    DB(File file) throws SnappydbException {
        this.file = file;
        try {
            int records = load();
            if (records > 2 * values.size() + 100) {
                compact();
            }
            log = new DataOutputStream(new FileOutputStream(file, true));
        } catch (IOException e) {
            throw new SnappydbException("Unable to open " + file, e);
        }
    }

    /** Replays the records of the file; a record cut short at the end is dropped. */
    private int load() throws IOException {
        int records = 0;
        if (!file.exists()) {
            return records;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (true) {
                final byte op;
                try {
                    op = in.readByte();
                } catch (EOFException end) {
                    break;
                }
                try {
                    String key = in.readUTF();
                    if (op == PUT) {
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        values.put(key, value);
                    } else {
                        values.remove(key);
                    }
                    records++;
                } catch (EOFException truncated) {
                    break;
                }
            }
        }
        return records;
    }

    /** Rewrites the file with the live values only. */
    private void compact() throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
            for (Map.Entry<String, byte[]> entry : values.entrySet()) {
                writeRecord(out, PUT, entry.getKey(), entry.getValue());
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    private static void writeRecord(DataOutputStream out, byte op, String key, byte[] value) throws IOException {
        out.writeByte(op);
        out.writeUTF(key);
        if (op == PUT) {
            out.writeInt(value.length);
            out.write(value);
        }
    }

    private void append(byte op, String key, byte[] value) throws SnappydbException {
        if (log == null) {
            throw new SnappydbException("Database is closed");
        }
        try {
            writeRecord(log, op, key, value);
            log.flush();
        } catch (IOException e) {
            throw new SnappydbException("Unable to write key " + key, e);
        }
    }

    private static byte[] serialize(Serializable value) throws SnappydbException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new SnappydbException("Unable to serialize " + value, e);
        }
    }

    private Object read(String key) throws SnappydbException {
        byte[] value = values.get(key);
        if (value == null) {
            throw new SnappydbException("NotFound: " + key);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("Unable to read key " + key, e);
        }
    }

    private synchronized void write(String key, Serializable value) throws SnappydbException {
        if (key == null || value == null) {
            throw new SnappydbException("Key and value must not be null");
        }
        byte[] bytes = serialize(value);
        append(PUT, key, bytes);
        values.put(key, bytes);
    }

    public void put(String key, String value) throws SnappydbException {
        write(key, value);
    }

    public void putLong(String key, long value) throws SnappydbException {
        write(key, Long.valueOf(value));
    }

    public void put(String key, Serializable value) throws SnappydbException {
        write(key, value);
    }

    public synchronized <T> T get(String key, Class<T> type) throws SnappydbException {
        Object value = read(key);
        if (!type.isInstance(value)) {
            throw new SnappydbException("Value of key " + key + " is not a " + type.getName());
        }
        return type.cast(value);
    }

    public String get(String key) throws SnappydbException {
        return get(key, String.class);
    }

    public long getLong(String key) throws SnappydbException {
        return get(key, Long.class);
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return values.containsKey(key);
    }

    /** A missing key gives a NotFound error. */
    public synchronized void del(String key) throws SnappydbException {
        if (!values.containsKey(key)) {
            throw new SnappydbException("NotFound: " + key);
        }
        append(DELETE, key, null);
        values.remove(key);
    }

    public synchronized KeyIterator allKeysIterator() throws SnappydbException {
        return new KeyIterator(values.keySet().toArray(new String[0]));
    }

    /** Later calls fail until the store is opened again. */
    public synchronized void close() throws SnappydbException {
        if (log != null) {
            try {
                log.close();
            } catch (IOException e) {
                throw new SnappydbException("Unable to close " + file, e);
            } finally {
                log = null;
            }
        }
    }
}
