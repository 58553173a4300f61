import javax.microedition.rms.RecordStore;

/**
 * A document's save record: the first record of the record store that ByteSource.resolvePath
 * names, held in memory while the document is open. Writes reach the record store on flush() or
 * close().
 */
public final class Storage extends BufferedInput {
   /**
    * Bytes that the options record and a save record need in the record store.
    */
   private static final int RECORD_ROOM = 256;
   /**
    * The save record of the open document, the one that flush() stores.
    */
   private static Storage current;
   private RecordStore store;
   private boolean changed;

   private Storage(String name) throws Exception {
      super(name, false);
      this.store = RecordStore.openRecordStore(name, true);
      if (this.store.getNumRecords() > 0) {
         this.length = this.store.getRecord(1, this.buffer, 0);
      }
      this.bufferLength = this.length;
   }

   /**
    * Returns null when the record store cannot be opened.
    */
   public static ByteSource wrap(String name) {
      try {
         current = new Storage(name);
      } catch (Exception e) {
         current = null;
      }
      return current;
   }

   public static void flush() {
      if (current != null) {
         current.store();
      }
   }

   /**
    * True when the record store has no room left for the options and the save record.
    */
   public static boolean isStoreFull() {
      try {
         RecordStore options = RecordStore.openRecordStore("options.dat", true);
         boolean full = options.getSizeAvailable() < RECORD_ROOM;
         options.closeRecordStore();
         return full;
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * The buffer holds the whole record, so there is nothing to load.
    */
   protected final boolean fillBuffer() {
      this.bufferStart = 0;
      this.bufferLength = this.length;
      return true;
   }

   public final synchronized void writeByte(byte value) {
      this.buffer[this.position++] = value;
      if (this.position > this.length) {
         this.length = this.position;
         this.bufferLength = this.length;
      }
      this.changed = true;
   }

   private synchronized void store() {
      if (this.changed) {
         try {
            if (this.store.getNumRecords() > 0) {
               this.store.setRecord(1, this.buffer, 0, this.length);
            } else {
               this.store.addRecord(this.buffer, 0, this.length);
            }
            this.changed = false;
         } catch (Exception e) {
         }
      }
   }

   public final void close() {
      store();
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
      }
      if (current == this) {
         current = null;
      }
   }
}
