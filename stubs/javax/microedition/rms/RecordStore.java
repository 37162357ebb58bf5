// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.rms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's record store, kept on disk: one file per store in the folder named by the
 * system property "midp.records" (default ".midp-records"), rewritten on every add/set.
 * File format: record count, then for each record its length and bytes.
 */
public class RecordStore {
    private static final Map<String, RecordStore> OPEN = new HashMap<>();

    private final String name;
    private final List<byte[]> records = new ArrayList<>();
    private volatile int openCount;

    private RecordStore(String name) {
        this.name = name;
    }

    private static Path file(String name) {
        Path dir = Paths.get(System.getProperty("midp.records", ".midp-records"));
        return dir.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8) + ".rs");
    }

    /**
     * Unlike MIDP, which throws IllegalArgumentException for an invalid name, this stub neither
     * limits names to 32 characters nor rejects any name.
     */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        synchronized (OPEN) {
            RecordStore rs = OPEN.get(name);
            if (rs == null) {
                rs = new RecordStore(name);
                Path f = file(name);
                if (Files.exists(f)) {
                    try (DataInputStream in = new DataInputStream(Files.newInputStream(f))) {
                        for (int n = in.readInt(); n > 0; n--) {
                            byte[] b = new byte[in.readInt()];
                            in.readFully(b);
                            rs.records.add(b);
                        }
                    } catch (IOException e) {
                        throw new RecordStoreException("cannot read store " + name + ": " + e);
                    }
                } else if (!create) {
                    throw new RecordStoreNotFoundException(name);
                } else {
                    rs.save();
                }
                OPEN.put(name, rs);
            }
            rs.openCount++;
            return rs;
        }
    }

    public static void deleteRecordStore(String name) throws RecordStoreException {
        synchronized (OPEN) {
            if (OPEN.containsKey(name)) throw new RecordStoreException("store is open: " + name);
            try {
                if (!Files.deleteIfExists(file(name))) throw new RecordStoreNotFoundException(name);
            } catch (IOException e) {
                throw new RecordStoreException("cannot delete store " + name + ": " + e);
            }
        }
    }

    public void closeRecordStore() throws RecordStoreException {
        synchronized (OPEN) {
            checkOpen();
            if (--openCount == 0) OPEN.remove(name);
        }
    }

    public synchronized int getNumRecords() throws RecordStoreException {
        checkOpen();
        return records.size();
    }

    /** The record's bytes (ids start at 1), or null if it is empty. */
    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        checkOpen();
        checkId(id);
        byte[] b = records.get(id - 1);
        return b.length == 0 ? null : b.clone();
    }

    public synchronized int addRecord(byte[] data, int off, int len) throws RecordStoreException {
        checkOpen();
        records.add(copy(data, off, len));
        save();
        // No deleteRecord exists here, so the new id always equals the record count.
        return records.size();
    }

    public synchronized void setRecord(int id, byte[] data, int off, int len) throws RecordStoreException {
        checkOpen();
        checkId(id);
        records.set(id - 1, copy(data, off, len));
        save();
    }

    private void checkOpen() throws RecordStoreException {
        // MIDP throws RecordStoreNotOpenException here; this stub throws the plain parent
        // RecordStoreException.
        if (openCount <= 0) throw new RecordStoreException("store not open: " + name);
    }

    private void checkId(int id) throws RecordStoreException {
        // MIDP throws InvalidRecordIDException here; this stub throws the parent
        // RecordStoreException.
        if (id < 1 || id > records.size()) throw new RecordStoreException("invalid record id " + id);
    }

    private static byte[] copy(byte[] data, int off, int len) {
        byte[] b = new byte[len];
        if (len > 0) System.arraycopy(data, off, b, 0, len);
        return b;
    }

    private void save() throws RecordStoreException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(records.size());
            for (byte[] b : records) {
                out.writeInt(b.length);
                out.write(b);
            }
            Path f = file(name);
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.write(tmp, bytes.toByteArray());
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RecordStoreException("cannot write store " + name + ": " + e);
        }
    }
}
