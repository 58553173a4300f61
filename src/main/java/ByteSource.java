import java.io.IOException;

/**
 * A document or data file read byte by byte: the book in chunks (ChunkedCache), one resource
 * (StreamCache), or a document's save record (Storage), the one source that is written to.
 */
public abstract class ByteSource {
   public String path;
   /**
    * Size in bytes. Readers stop at it.
    */
   public int length;

   protected ByteSource(String path) {
      this.path = path;
   }

   /**
    * "resource2:res/book" opens res/book0.txt, res/book1.txt, ... as one document, and
    * "resource:res/x" opens res/x. Any other path fails.
    */
   public static ByteSource open(String path) throws Exception {
      if (path.startsWith("resource2:")) {
         return new ChunkedCache(path);
      }
      if (path.startsWith("resource:")) {
         return ResourceLocator.forResource(path);
      }
      throw new Exception("Cannot open " + path);
   }

   /**
    * Name of the record store that keeps the document's reading position: the path itself.
    */
   public static String resolvePath(String path) {
      return path;
   }

   public abstract int read(byte[] target, int offset, int count);

   public abstract boolean readInto(byte[] target, int offset);

   public abstract boolean readPreviousInto(byte[] target, int offset);

   public abstract byte readByte();

   public abstract int getPosition();

   public abstract void setPosition(int newPosition);

   public abstract void close();

   /**
    * Stops a read that is waiting on the source. Only a stream has one to stop.
    */
   public void cancel() {
   }

   public final void seek(int newPosition) {
      setPosition(newPosition);
   }

   /**
    * Four bytes, most significant first.
    */
   public final int readInt() {
      int value = 0;
      for (int i = 0; i < 4; ++i) {
         value = value << 8 | readByte() & 255;
      }
      return value;
   }

   /**
    * Documents are read only; Storage writes its record.
    */
   public void writeByte(byte value) throws IOException {
      throw new IOException("Read only: " + path);
   }

   public final void writeInt(int value) throws IOException {
      for (int shift = 24; shift >= 0; shift -= 8) {
         writeByte((byte) (value >> shift));
      }
   }
}
