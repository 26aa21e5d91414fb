package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Buffers DataOutput writes; close() stores them as record 1 of the named RMS store. */
public class RecordWriter extends DataOutputStream {
    private final String name;

    public RecordWriter(String name) {
        super(new ByteArrayOutputStream());
        this.name = name;
    }

    /** Creates the store if needed, then sets record 1, or adds it to an empty store. */
    public void close() throws IOException {
        byte[] data = ((ByteArrayOutputStream) out).toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }
}
