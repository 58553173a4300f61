/*
 * Gives BufferedInput random access over a stream that can only be read forward, opened and closed
 * through a ResourceLocator. fillBuffer loads a window around position; to reach its start it
 * keeps reading from the open stream, or reopens the stream when the wanted byte is already behind
 * it. bytesLoaded counts bytes consumed from the current stream and drives that choice.
 */
import java.io.InputStream;

 public final class StreamCache extends BufferedInput
{
	public StreamCache(String path, ResourceLocator locator, boolean flag)
	throws Exception
	{
		super(path, true);
		source = locator;
		cancellable = false;
		AppUtils.collectGarbageIfLow();
		try {
			stream = source.openStream();
		} catch(Exception e){
			throw new Exception("");
		}
		bytesLoaded = 0;
		super.length = stream.available();
		// available() is unreliable on some devices, so measure by reading through
		if(super.length < 2)
		{
			try {
				int read;
				do {
					if((read = stream.read(super.buffer, 0, super.buffer.length)) < 0)
						read = 0;
					super.length += read;
				} while(read > 0);
			} catch(Exception e){
				source.closeStream(stream);
				throw new Exception("");
			}
			// Having read to the end, bytesLoaded equals length, so the first fill reopens the
			// stream before reading.
			bytesLoaded = super.length;
		}
	}

	public final void close()
	{
		source.closeStream(stream);
		buffer = null;
	}

	/**
	 * Only stops a skip in progress when cancellable is set; the skip loop clears the flag when it
	 * ends either way.
	 */
	public final void cancel()
	{
		cancelled = true;
	}

	protected final boolean fillBuffer()
	{
          int start;
		if((start = position - super.buffer.length / 2) < 0)
			start = 0;
          int length;
		if((length = super.length - start) > super.buffer.length)
			length = super.buffer.length;
          int offset = 0;
          int toRead = length;
		// Keep the part of the old window that overlaps the new one
		if(start >= super.bufferStart)
		{
              int shift = start - super.bufferStart;
              int kept;
			if((kept = super.bufferLength - shift) > 0)
			{
				System.arraycopy(super.buffer, shift, super.buffer, 0, kept);
				offset = kept;
				toRead = length - kept;
			}
		}
		super.bufferLength = length;
		super.bufferStart = start;
		if(toRead > 0)
		{
			try {
                int target = bufferStart + offset;
				cancelled = false;
				// bytesLoaded 50000 and a target of 12000 reopen the stream and read 12000 bytes
				// forward before filling.
				if(bytesLoaded > target)
				{
					source.closeStream(stream);
					stream = source.openStream();
					bytesLoaded = 0;
				}
				int reached;
				// Skip forward to the target position unless cancelled
				do
				{
					if(bytesLoaded >= target)
					{
						cancelled = false;
						reached = 1;
						break;
					}
					if(cancellable && cancelled)
					{
						cancelled = false;
						reached = 0;
						break;
					}
					int chunk;
					// Skipping reads into the buffer in pieces of at most its length, discarding
					// what it consumed.
					if((chunk = target - bytesLoaded) >= buffer.length)
						chunk = buffer.length;
					bytesLoaded += stream.read(buffer, 0, chunk);
				} while(true);
				if(reached == 0)
				{
					clearBuffer();
					return false;
				}
				// Counted before the loop, so bytesLoaded marks the stream's place once all toRead
				// bytes are in.
				bytesLoaded += toRead;
				int remaining = toRead;
				int read;
				for(int i1 = offset; remaining > 0; remaining -= read) {
					read = stream.read(buffer, i1, remaining);
					i1 += read;
				}
			} catch(Exception e) {
				// A failed read leaves the stream at an unknown place, so the next fill reopens it.
				bytesLoaded = super.length + 1;
				clearBuffer();
				return false;
			}
		}
		return true;
	}

	private ResourceLocator source;
	private int bytesLoaded;
	private InputStream stream;
	private boolean cancelled;
	private boolean cancellable;
}
