/**
 * Random-access reader over a ByteSource that keeps one window of the data in buffer, covering
 * offsets bufferStart up to bufferStart plus bufferLength. Each read checks whether position lies
 * in that window and, if not, calls the subclass's fillBuffer, which must load a window containing
 * position; bytes are then copied out and position advances, never past length.
 */
public abstract class BufferedInput extends ByteSource {
   protected int bufferStart;
   protected int bufferLength;
   protected byte[] buffer;
   protected int position;

   /**
    * Empties the window so the next read calls fillBuffer.
    */
   protected final void clearBuffer() {
      this.bufferLength = 0;
   }

   protected BufferedInput(String name, boolean flag) {
      super(name);
      AppUtils.collectGarbageIfLow();
      // A 4096-byte window when total memory exceeds 300000 bytes, else 1024.
      this.buffer = new byte[Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 1024];
      this.bufferLength = 0;
      this.position = 0;
   }

   public final int getPosition() {
      return this.position;
   }

   public final void setPosition(int newPosition) {
      int clamped;
      if ((clamped = newPosition) > this.length) {
         clamped = this.length;
      }

      if (clamped < 0) {
         clamped = 0;
      }

      this.position = clamped;
   }

   protected abstract boolean fillBuffer();

   public final int read(byte[] target, int offset, int count) {
      // Reads past length are shortened, so the count returned can be less than asked.
      if (this.position + count > this.length) {
         count = this.length - this.position;
      }

      if (count == 0) {
         return 0;
      } else if (this.position < this.bufferStart || this.position >= this.bufferStart + this.bufferLength) {
         // Relies on fillBuffer loading a window that contains position; a failed fill reads
         // nothing more.
         return this.fillBuffer() ? this.read(target, offset, count) : 0;
      } else {
         int available;
         if ((available = this.bufferStart + this.bufferLength - this.position) >= count) {
            System.arraycopy(this.buffer, this.position - this.bufferStart, target, offset, count);
            this.position += count;
            return count;
         } else {
            // Example: with a 4096-byte window at 0, position 4090 and count 10, six bytes are
            // copied here, position becomes 4096, the window is refilled and the recursive call
            // reads the other four.
            System.arraycopy(this.buffer, this.position - this.bufferStart, target, offset, available);
            this.position += available;
            this.fillBuffer();
            return available + this.read(target, offset + available, count - available);
         }
      }
   }

   public final boolean readInto(byte[] target, int offset) {
      if (this.position >= this.length) {
         return false;
      } else {
         boolean filled = true;
         if (this.position < this.bufferStart || this.position >= this.bufferStart + this.bufferLength) {
            filled = this.fillBuffer();
         }

         // Returns false at the end of data, otherwise the result of any refill, or true when the
         // byte was already in the window.
         target[offset] = this.buffer[this.position - this.bufferStart];
         ++this.position;
         return filled;
      }
   }

   public final boolean readPreviousInto(byte[] target, int offset) {
      if (this.position == 0) {
         return false;
      } else {
         // Steps back before reading, so the byte returned is the one just before the old
         // position.
         --this.position;
         boolean filled = true;
         if (this.position < this.bufferStart || this.position >= this.bufferStart + this.bufferLength) {
            filled = this.fillBuffer();
         }

         target[offset] = this.buffer[this.position - this.bufferStart];
         return filled;
      }
   }

   public final byte readByte() {
      if (this.position >= this.length) {
         // At the end of data this returns 0, which callers cannot tell apart from a zero byte.
         return 0;
      } else {
         if (this.position < this.bufferStart || this.position >= this.bufferStart + this.bufferLength) {
            this.fillBuffer();
         }

         byte value = this.buffer[this.position - this.bufferStart];
         ++this.position;
         return value;
      }
   }
}
