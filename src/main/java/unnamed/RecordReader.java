package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** DataInput over record 1 of an existing RMS store; the constructor throws if the store is missing. */
public class RecordReader extends DataInputStream {
    public RecordReader(String name) throws RecordStoreException {
        super(new ByteArrayInputStream(read(name)));
    }

    private static byte[] read(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
