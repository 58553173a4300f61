/*
 * Presents a resource split into numbered chunk files as one seekable byte source for
 * BufferedInput. The constructor opens chunk 0, 1, 2 and so on, adding each size to length until a
 * chunk fails to open, then leaves chunk 0 open at offset 0. fillBuffer loads a window around
 * position, reusing bytes that overlap the previous window and reading the rest from the chunk
 * that holds them. chunkIndex, offsetInChunk and currentStream record which chunk is open and how
 * far into it reading has gone, and each fill starts from that state.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedCache extends BufferedInput
{

	/**
	 * The name is path without its first ten characters, then the decimal index, then .txt, so
	 * index 3 gives that prefix plus 3.txt.
	 */
	private InputStream openChunk(int index)
	throws IOException
	{
		return Utils.openResource((new StringBuffer()).append(super.path.substring(10)).append(index).append(".txt").toString());
	}

	public ChunkedCache(String path)
	throws Exception
	{
		super(path, true);
		AppUtils.collectGarbageIfLow();
		chunkIndex = 0;
		int available;
		super.length = 0;
		// Sum the sizes of all chunk files until one is missing
		while(true) 
		{
			try {
				currentStream = openChunk(chunkIndex);
			} catch(Exception e) {
				// Only a missing first chunk is an error; a later failure marks the end of the
				// chunk set.
				if(chunkIndex == 0)
					throw new Exception("");
				break;
			}
			try {
				available = currentStream.available();
			} catch(Exception e) {
				if(chunkIndex == 0)
					throw new Exception("");
				break;
			}
			if(available < 2)
			{
				try {
					int read;
					do
					{
						if((read = currentStream.read(super.buffer, 0, super.buffer.length)) == -1)
							read = 0;
						available += read;
					} while(read == super.buffer.length);
				} catch(Exception e) {
					currentStream.close();
					throw new Exception("");
				}
			}
			currentStream.close();
			chunkIndex++;
			super.length += available;
		}
		// Every chunk was closed while sizing, so chunk 0 is reopened to give fillBuffer a stream
		// at byte 0.
		chunkIndex = 0;
		currentStream = openChunk(chunkIndex);
		offsetInChunk = 0;
		
	}

	public final void close()
	{
		try {
			currentStream.close();
		}
		catch(Exception exception) { }
		super.buffer = null;
	}

	protected final boolean fillBuffer()
	{
		int start;
		// With a 4096-byte buffer and position 10000, start is 7952 and up to 4096 bytes are
		// loaded.
		if((start = super.position - super.buffer.length / 2) < 0)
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
			// An old window at 6000 holding 4096 bytes and a new start of 7952 give shift 1952 and
			// kept 2144, so only 1952 new bytes are read.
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
			try {

                int target = bufferStart + offset;
                // Each chunk file holds 8192 bytes
                int chunk = target / 8192;
                // chunk << 13 equals chunk * 8192; target 20000 gives chunk 2 and chunkOffset
                // 3616.
                int chunkOffset = target - (chunk << 13);
				// A chunk stream only moves forward, so a different chunk or an offset behind the
				// bytes already consumed means reopening from the chunk's start.
				if(chunkIndex != chunk || chunkOffset < offsetInChunk)
				{
					currentStream.close();
					chunkIndex = chunk;
					offsetInChunk = 0;
					currentStream = openChunk(chunkIndex);
				}
				if(chunkOffset > offsetInChunk)
					currentStream.skip(chunkOffset - offsetInChunk);
				offsetInChunk = chunkOffset;
				int firstPart;
				if((firstPart = 8192 - chunkOffset) > toRead)
					firstPart = toRead;
				offsetInChunk += firstPart;
				int rest = toRead - firstPart;
				int read;
				for(; firstPart > 0; firstPart -= read) {
					read = currentStream.read(super.buffer, offset, firstPart);
					offset += read;
				}
				// Bytes past the end of the current chunk come from the start of the next, so
				// offsetInChunk becomes the count read there.
				if(rest > 0)
				{
					currentStream.close();
					chunkIndex = chunk + 1;
					offsetInChunk = rest;
					currentStream = openChunk(chunkIndex);
					for(; rest > 0; rest -= read) {
						read = currentStream.read(super.buffer, offset, rest);
						offset += read;
					}
				}
			} catch(Exception e) {
				// A failed read leaves the chunk stream at an unknown place, so the next fill reopens it.
				chunkIndex = -1;
				clearBuffer();
				return false;
			}
		return true;
	}

	private InputStream currentStream;
	/**
	 * Number of bytes already consumed from currentStream.
	 */
	private int offsetInChunk;
	private int chunkIndex;
}
