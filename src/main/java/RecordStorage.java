import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record of a record store as a run of fields. Reads come from the record as stored, from its
 * start, and fail past its end; writes build a new record, which close() stores.
 */
public final class RecordStorage {
   private RecordStore store;
   private DataInputStream in;
   private ByteArrayOutputStream written = new ByteArrayOutputStream();
   private DataOutputStream out = new DataOutputStream(this.written);

   private RecordStorage(RecordStore store) throws RecordStoreException {
      this.store = store;
      byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      this.in = new DataInputStream(new ByteArrayInputStream(record != null ? record : new byte[0]));
   }

   /**
    * Opens the record store of that name, creating it.
    */
   public static RecordStorage open(String name) throws RecordStoreException {
      return new RecordStorage(RecordStore.openRecordStore(name, true));
   }

   public void write(byte value) throws IOException {
      this.out.writeByte(value);
   }

   public void write(boolean value) throws IOException {
      this.out.writeBoolean(value);
   }

   public void writeInt(int value) throws IOException {
      this.out.writeInt(value);
   }

   public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
      this.out.write(bytes, offset, length);
   }

   public byte readByte() throws IOException {
      return this.in.readByte();
   }

   public boolean readBoolean() throws IOException {
      return this.in.readBoolean();
   }

   public int readInt() throws IOException {
      return this.in.readInt();
   }

   public void readBytes(byte[] bytes, int offset, int length) throws IOException {
      this.in.readFully(bytes, offset, length);
   }

   /**
    * Stores what was written, if anything, in place of the record. The record store is closed
    * even when that fails, for instance when it is full.
    */
   public void close() throws RecordStoreException {
      try {
         if (this.written.size() > 0) {
            byte[] record = this.written.toByteArray();
            if (this.store.getNumRecords() > 0) {
               this.store.setRecord(1, record, 0, record.length);
            } else {
               this.store.addRecord(record, 0, record.length);
            }
         }
      } finally {
         this.store.closeRecordStore();
      }
   }
}
