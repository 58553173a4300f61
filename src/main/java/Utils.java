/*
 * Holds shared helpers: loading the table of UI strings, rotating images, drawing popups and
 * backgrounds onto GameCanvas.backGraphics, repainting in the current orientation, and saving and
 * loading options in a record store. The package-private constructor sets the static flags and
 * fills strings, so it must run before any method that indexes strings. Drawing onto backGraphics
 * happens under lock, and repaintArea then maps the logical rectangle to the canvas and forces the
 * repaint to run. saveOptions and loadOptions share one field order that acts as the record
 * format.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils
{
	Utils()
	{
        java.lang.String value;

		extensions[0] = ".txt";
		extensions[1] = ".pdb";
		extensions[2] = ".prc";
		extensions[3] = ".zip";

		colorDisplay = Display.getDisplay(MIDlet1.instance).isColor();
		// ignoreCrash is set only when the configured value is exactly 1 after trimming.
		ignoreCrash = (value = AppUtils.getConfig("IGNORECRASH")) != null && value.trim().equals("1");

		// A configured ALTERNATIVEROTATION decides the rotation path; without it, the row-by-row
		// path is chosen whenever a vendor-specific system property is absent.
		if((value = AppUtils.getConfig("ALTERNATIVEROTATION")) != null)
			noFastRotate = value.trim().equals("1");
		else
			noFastRotate = System.getProperty("com.siemens.OSVersion") == null;

		// If loading fails, strings is left null and the constructor stops there.
		try {
			loadStrings();
		} catch (Exception e) {
			strings = null;
			return;
		}
	}

    public static Image rotateImage(int rotation, Image image)
    {
        // rotation counts clockwise quarter turns: 1 turns right, 2 turns upside down, 3 turns
        // left; 0 returns the same image object.
        if(rotation == 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        try {
            // The test width * height << 2 << 2 allows sixteen bytes per pixel, so a 176 by 208
            // image needs totalMemory above 585728, and above 600000 in any case.
            long totalMemory;
            // Whole-image pixel rotation is only used when there is enough memory for both buffers
            if((totalMemory = Runtime.getRuntime().totalMemory()) > 600000L && !noFastRotate &&
               width * height << 2 << 2 < totalMemory) {
                // Both buffers are kept between calls and reused while the pixel count stays the
                // same; otherwise the old ones are released and collected before new ones are
                // allocated.
                if(pixelBuffer == null || pixelBuffer.length != width * height)
                {
                    pixelBuffer = null;
                    rotatedBuffer = null;
                    System.gc();
                    pixelBuffer = new int[width * height];
                    rotatedBuffer = new int[width * height];
                }
                image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                int index = 0;
                if(rotation == 2) {
                    // Copying pixels in reverse order turns the image 180 degrees.
                    for(int j = width * height - 1; j >= 0; j--) {
                        rotatedBuffer[index] = pixelBuffer[j];
                        index++;
                    }
                } else {
                    for(int y = 0; y < height; y++) {
                        int offset;
                        int stride;
                        // Rotation 1 puts source pixel (x, y) at index x * height + height - 1 -
                        // y, row x and column height - 1 - y of an image height wide; in a 3 by 2
                        // image, (0, 0) lands at index 1.
                        if(rotation == 1) {
                            offset = height - 1 - y;
                            stride = height;
                        } else {
                            offset = y + (width - 1) * height;
                            stride = -height;
                        }
                        for(int x = 0; x < width; x++) {
                            rotatedBuffer[offset] = pixelBuffer[index];
                            index++;
                            offset += stride;
                        }

                    }
                }
                // Quarter turns swap the dimensions, so the output is height wide and width high.
                if(rotation == 2)
                    return Image.createRGBImage(rotatedBuffer, width, height, false);
                else
                    return Image.createRGBImage(rotatedBuffer, height, width, false);
            }
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            // Either failure turns the fast path off for the rest of the run, drops the buffers
            // and falls through to the row path below.
            noFastRotate = true;
            pixelBuffer = null;
            rotatedBuffer = null;
        }
        catch(Exception exception) {
            noFastRotate = true;
            pixelBuffer = null;
            rotatedBuffer = null;
        }
        // Fallback: rotate row by row through a mutable image
        int[] row = new int[width];
        Image rotatedImg;
        if(rotation % 2 == 0)
            rotatedImg = Image.createImage(width, height);
        else
            rotatedImg = Image.createImage(height, width);
        Graphics gc = rotatedImg.getGraphics();
        // For rotations 1 and 2 source rows are taken bottom up; for 2 and 3 each row is reversed.
        for(int rows = 0; rows < height; rows++) {
            if(rotation == 1 || rotation == 2)
                image.getRGB(row, 0, width, 0, height - 1 - rows, width, 1);
            else
                image.getRGB(row, 0, width, 0, rows, width, 1);
            if(rotation == 2 || rotation == 3) {
                int half = width / 2;
                for(int cols = 0; cols < half; cols++) {
                    int temp = row[cols];
                    row[cols] = row[width - 1 - cols];
                    row[width - 1 - cols] = temp;
                }

            }
            // Rotation 2 draws the row back as a row; the others draw it as a one-pixel-wide
            // column at x = rows, with scan length 1 stepping down the column.
            if(rotation == 2)
                gc.drawRGB(row, 0, width, 0, rows, width, 1, false);
            else
                gc.drawRGB(row, 0, 1, rows, 0, 1, width, false);
        }

        return rotatedImg;
    }

	public static String withSuffix(String value, boolean on)
	{
		if(on) {
			return new StringBuffer().append(value).append(strings[9]).toString();
		} else {
			return new StringBuffer().append(value).append(strings[10]).toString();
		}
	}

	public static void setBacklight(boolean value)
	{
		PlatformInfo.getInstance().setBacklight(MIDlet1.instance, value);
	}

	public static String currentTimeString()
	{
        java.lang.String result = "";
        java.util.Calendar calendar;
		int seconds = (calendar = java.util.Calendar.getInstance()).get(Calendar.SECOND);
        int minutes = calendar.get(Calendar.MINUTE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
		// Minutes and seconds get a leading zero below 10 but hours do not; at 9 hours, 5 minutes
		// and 7 seconds the result is 9, strings[11], 05, strings[11], 07.
		if(minutes < 10 && seconds < 10) {
			result = new StringBuffer().append(hours).append(strings[11]).append("0").append(minutes).append(strings[11]).append("0").append(seconds).toString();
		} else if(minutes < 10) {
			result = new StringBuffer().append(hours).append(strings[11]).append("0").append(minutes).append(strings[11]).append(seconds).toString();
		} else if(seconds < 10) {
			result = new StringBuffer().append(hours).append(strings[11]).append(minutes).append(strings[11]).append("0").append(seconds).toString();
		} else {
			result = new StringBuffer().append(hours).append(strings[11]).append(minutes).append(strings[11]).append(seconds).toString();
		}
		return result;
	}

	public static final InputStream openResource(java.lang.String filename)
	throws IOException
	{
		InputStream inputstream;
		try {
			// A null from getResourceAsStream becomes an exception so the catch retries through
			// Connector with the resource: scheme; errors from that second open reach the caller.
			if((inputstream = MIDlet1.instance.getClass().getResourceAsStream(filename)) == null)
				throw new Exception();
		} catch(Exception exception1) {
			inputstream = Connector.openInputStream(new StringBuffer().append("resource:").append(filename).toString());
		}
		return inputstream;
	}

	private static void loadStrings()
    throws IOException
	{
        byte b[];
		AppUtils.collectGarbageIfLow();
		// The loop expects exactly this many entries in res/rm.dat.
		strings = new String[133];
        int i;
		java.io.DataInputStream inputstream = new java.io.DataInputStream(openResource("res/rm.dat"));
		// 128 bytes hold any length byte from 0 to 127.
		b = new byte[128];
		int length;
		// Each entry is a single length byte followed by the encoded text
		for(i = 0; i < 133; i++) {
			inputstream.readFully(b, 0, 1);
			length = b[0];
			inputstream.readFully(b, 0, length);
			// Entry 98 alone is decoded as ISO-8859-1; charsetName is shared state and is left as
			// UTF-8 after entry 132.
			if(i == 98)
				AppUtils.charsetName = "ISO-8859-1";
			else
				AppUtils.charsetName = "UTF-8";
			strings[i] = AppUtils.decodeBytes(b, 0, length);
		}

		inputstream.close();
	}

	public static final void showPopup(java.lang.String text, int time)
	{
        int boxHeight;
        int boxWidth;
        int boxX;
        int boxY;
		synchronized(lock) {
            // The search starts at index 1, so a separator at index 0 is not counted; the split
            // below also starts at lineStart + 1 and agrees.
            int sIndex = 0;
            int count = 1;
			// Lines are separated by '|'
			while((sIndex = text.indexOf("|", sIndex + 1)) != -1)
				count++;

            java.lang.String lines[] = new String[count];
            int maxWidth = 0;
            int lineStart = 0;
			if(count > 1) {
				// Each pass takes text from just after the previous separator to the next one or
				// the end; "ab|cd" yields "ab", then "cd", and stops when lineStart becomes -1.
				for(int line = 0; lineStart != -1; line++) {
					int eIndex = text.indexOf("|", lineStart + 1);
					lines[line] = text.substring(lineStart + (lineStart > 0 ? 1 : 0), eIndex != -1 ? eIndex : text.length());
					if(GameCanvas.font.stringWidth(lines[line]) > maxWidth)
						maxWidth = GameCanvas.font.stringWidth(lines[line]);
					lineStart = eIndex;
				}

			} else {
				lines[0] = text;
				maxWidth = GameCanvas.font.stringWidth(lines[0]);
			}
            // Each line takes fontHeight plus 2 pixels, with 4 pixels of padding in height and 6
            // in width, and the box is centred on the screen.
            boxHeight = lines.length * (GameCanvas.fontHeight + 2) + 4;
            boxWidth = maxWidth + 6;
            boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            boxY = (GameCanvas.screenHeight - boxHeight) / 2;
			GameCanvas.backGraphics.setColor(0xb7c1ef);
			GameCanvas.backGraphics.fillRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
			GameCanvas.backGraphics.setColor(0xe1d43);
            int drawY = boxY + 2;
			for(int line = 0; line < lines.length; line++) {
                int drawX = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(lines[line])) / 2;
				GameCanvas.backGraphics.drawString(lines[line], drawX, drawY, 0);
				drawY += GameCanvas.fontHeight + 2;
			}
		}

		// The repaint and the optional pause of time milliseconds run outside lock, so other
		// drawing can proceed while the popup shows.
		repaintArea(boxX, boxY, boxWidth, boxHeight);
		if(time != 0) {
			try {
				Thread.sleep(time);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static final void showNotice()
	{
		showPopup(strings[30], 0);
	}

	public static final void repaintArea(int x, int y, int width, int height)
	{
		try {
			// Map the area to the display's orientation
			switch(GameCanvas.currentMode) {
			case 0:
				MIDlet1.canvas.repaint(x, y, width, height);
				break;

			// Modes 1 and 3 swap width and height; in mode 1 a rectangle at (10, 20) sized 30 by
			// 40 on a 240-high screen repaints at (180, 10) sized 40 by 30.
			case 1:
				MIDlet1.canvas.repaint(GameCanvas.screenHeight - y - height, x, height, width);
				break;

			// Mode 2 mirrors both coordinates without swapping sizes.
			case 2:
				MIDlet1.canvas.repaint(GameCanvas.screenWidth - x - width, GameCanvas.screenHeight - y - height, width, height);
				break;

			case 3:
				MIDlet1.canvas.repaint(y, GameCanvas.screenWidth - x - width, height, width);
				break;
			}
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		// Any other mode repaints nothing, but pending repaints are still serviced.
		MIDlet1.canvas.serviceRepaints();
	}

	public static final void repaintAll()
	{
		MIDlet1.canvas.repaint();
		MIDlet1.canvas.serviceRepaints();
	}

	/**
	 * Any choice other than 0 or 1 selects strings[131].
	 */
	public static java.lang.String getBookSuffix()
	{
        java.lang.String result = "";
		// strings[128] always leads; choice only picks which of strings[129] to strings[131]
		// follows.
		switch(GameCanvas.choice) {
		case 0:
			result = new StringBuffer().append(strings[128]).append(strings[129]).toString();
			break;

		case 1:
			result = new StringBuffer().append(strings[128]).append(strings[130]).toString();
			break;

		default:
			result = new StringBuffer().append(strings[128]).append(strings[131]).toString();
			break;
		}
		return result;
	}

	/**
	 * Field order and widths must match loadOptions exactly, and the leading byte 63 marks the
	 * format. Any exception abandons the save silently. loading is stored as true while a document
	 * is being opened.
	 */
	public static void saveOptions(boolean loading)
	{
        RecordStorage recordstore;
		try {
			recordstore = RecordStorage.open("options.dat");
			recordstore.write((byte) 63);
			recordstore.write(GameCanvas.pageNumberMode);
			recordstore.write(GameCanvas.menuSource);
			recordstore.write(GameCanvas.lineSpacing);
			recordstore.write(GameCanvas.savedMode);
			recordstore.write(GameCanvas.letterSpacing);
			recordstore.writeInt(GameCanvas.fontId);
			recordstore.write(GameCanvas.textColor);
			recordstore.write(GameCanvas.keyCodeD);
			recordstore.write(GameCanvas.backgroundColor);
			recordstore.write(GameCanvas.stripeColor);
			recordstore.write(GameCanvas.backlightLevel);
			recordstore.write(GameCanvas.joinLines);
			recordstore.write(GameCanvas.joinHyphenatedLines);
			recordstore.write(GameCanvas.hyphenation);
			recordstore.write(GameCanvas.justify);
			recordstore.write(GameCanvas.showScrollbar);
			recordstore.write(GameCanvas.barPosition);
			// loadOptions only skips these path bytes.
			int length = GameCanvas.currentPath.length();
			// The int stored is the path's character count, and that many leading bytes of the
			// encoded path follow it.
			recordstore.writeInt(length);
			java.lang.String path;
			byte bytes[] = AppUtils.encodeToBytes(path = GameCanvas.currentPath);
			recordstore.writeBytes(bytes, 0, length);
			recordstore.write(GameCanvas.invertColors);
			recordstore.write(GameCanvas.fontStyleFlag);
			recordstore.write(GameCanvas.collapseSpaces);
			recordstore.write(GameCanvas.sentenceBreaks);
			recordstore.write(GameCanvas.topGap);
			recordstore.write(GameCanvas.leftMargin);
			// One int for each of the three entries of GameCanvas.values.
			for(int k = 0; k < 3; k++)
				recordstore.writeInt(GameCanvas.values[k]);

			recordstore.write(GameCanvas.choice);
			recordstore.write(GameCanvas.resourceFailed);
			recordstore.write(GameCanvas.pendingMode);
			recordstore.write(loading);
			recordstore.close();
		} catch(Exception exception) {
			return;
		}
	}

	/**
	 * Defaults are set first, so a missing record, wrong header or short read keeps the defaults
	 * for every field not yet read. Returns the stored loading flag, which is false by
	 * default.
	 */
	public static boolean loadOptions()
	{
        RecordStorage recordstore = null;
		GameCanvas.pageNumberMode = 10;
		GameCanvas.menuSource = 30;
		GameCanvas.topGap = true;
		GameCanvas.fontId = Fonts.defaultFontId;
		GameCanvas.textColor = 0;
		GameCanvas.keyCodeD = 0;
		GameCanvas.backgroundColor = 1;
		GameCanvas.stripeColor = 1;
		// Below 300000 bytes of total memory the default font becomes id 5, the small plain system
		// font.
		if(Runtime.getRuntime().totalMemory() < 300000L)
			GameCanvas.fontId = 5;
		GameCanvas.lineSpacing = 1;
		GameCanvas.savedMode = 0;
		GameCanvas.letterSpacing = 0;
		GameCanvas.backlightLevel = 5;
		GameCanvas.joinLines = true;
		GameCanvas.joinHyphenatedLines = true;
		GameCanvas.hyphenation = true;
		GameCanvas.justify = true;
		GameCanvas.showScrollbar = true;
		GameCanvas.barPosition = 2;
		GameCanvas.invertColors = false;
		GameCanvas.fontStyleFlag = false;
		GameCanvas.collapseSpaces = true;
		GameCanvas.sentenceBreaks = false;
		GameCanvas.leftMargin = true;
		GameCanvas.resourceFailed = false;
		GameCanvas.values[0] = 1200;
		GameCanvas.values[1] = 900;
		GameCanvas.values[2] = 600;
		GameCanvas.currentPath = "resource2:res/book";
        boolean loading = false;
		try {
			byte header;
			if((header = (recordstore = RecordStorage.open("options.dat")).readByte()) != 63)
			{
				throw new Exception();
			}
			// Out-of-range stored bytes revert. lineSpacing reverts to 0 here, not to the default of 1
			// set above.
			if((GameCanvas.pageNumberMode = recordstore.readByte()) < 0 || GameCanvas.pageNumberMode > 20)
				GameCanvas.pageNumberMode = 10;
			if((GameCanvas.menuSource = recordstore.readByte()) < 0 || GameCanvas.menuSource > 60)
				GameCanvas.menuSource = 30;
			if((GameCanvas.lineSpacing = recordstore.readByte()) < -2 || GameCanvas.lineSpacing > 3)
				GameCanvas.lineSpacing = 0;
			if((GameCanvas.savedMode = recordstore.readByte()) < 0 || GameCanvas.savedMode > 3)
				GameCanvas.savedMode = 0;
			if((GameCanvas.letterSpacing = recordstore.readByte()) < 0 || GameCanvas.letterSpacing > 1)
				GameCanvas.letterSpacing = 0;
			// An id missing from the font table reverts to the default. Clearing invertColors only lasts
			// if reading stops before its own field further on.
			if(Fonts.findFontIndex(GameCanvas.fontId = recordstore.readInt()) == -1)
			{
				GameCanvas.fontId = Fonts.defaultFontId;
				GameCanvas.invertColors = false;
			}
			GameCanvas.textColor = recordstore.readByte();
			GameCanvas.keyCodeD = recordstore.readByte();
			GameCanvas.backgroundColor = recordstore.readByte();
			GameCanvas.stripeColor = recordstore.readByte();
			GameCanvas.backlightLevel = recordstore.readByte();
			GameCanvas.joinLines = recordstore.readBoolean();
			GameCanvas.joinHyphenatedLines = recordstore.readBoolean();
			GameCanvas.hyphenation = recordstore.readBoolean();
			GameCanvas.justify = recordstore.readBoolean();
			GameCanvas.showScrollbar = recordstore.readBoolean();
			GameCanvas.barPosition = recordstore.readByte();
            int skipLength;
			// The stored path is read past but not restored
			if((skipLength = recordstore.readInt()) > 0)
			{
				byte bytes[] = new byte[skipLength];
				recordstore.readBytes(bytes, 0, skipLength);
			}
			GameCanvas.invertColors = recordstore.readBoolean();
			GameCanvas.fontStyleFlag = recordstore.readBoolean();
			GameCanvas.collapseSpaces = recordstore.readBoolean();
			GameCanvas.sentenceBreaks = recordstore.readBoolean();
			GameCanvas.topGap = recordstore.readBoolean();
			GameCanvas.leftMargin = recordstore.readBoolean();
			for(int k = 0; k < 3; k++)
			{
				GameCanvas.values[k] = recordstore.readInt();
				// Each value is raised to at least 100, so a stored 40 becomes 100.
				if(GameCanvas.values[k] < 100)
					GameCanvas.values[k] = 100;
			}

			// choice and pendingMode get no default above, so they keep earlier values unless
			// reading reaches them.
			GameCanvas.choice = recordstore.readByte();
			GameCanvas.resourceFailed = recordstore.readBoolean();
			GameCanvas.pendingMode = recordstore.readByte();
			loading = recordstore.readBoolean();
			recordstore.close();
		} catch(Exception exception) {
			// A wrong header or a record cut short stops the reads before the close above.
			try {
				// When open itself failed, recordstore is still null and this close throws, which
				// is ignored.
				recordstore.close();
			} catch(Exception e) { }
		}
		// Reading positions are reset on every load, whatever the record held.
		GameCanvas.position = 0;
		GameCanvas.bestPosition = 0;
		// The backlight is on for any level above 0.
		setBacklight(GameCanvas.backlightLevel > 0);
		return loading;
	}

	public static final void drawBackground(int x, int y, Image image)
	{
		// The clip is reset first so an earlier clip cannot cut the image.
		synchronized(lock) {
			GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.backGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// The repaint covers the image's size from the screen's top-left corner, where it was
		// drawn.
		repaintArea(0, 0, image.getWidth(), image.getHeight());
	}
	/**
	 * Filled by loadStrings with 133 entries, indexed by fixed numbers across the program.
	 */
	public static String strings[];
	public static boolean colorDisplay;
	private static String extensions[] = new String[4];
	public static boolean ignoreCrash;
	/**
	 * Serializes drawing on GameCanvas.backGraphics in showPopup and drawBackground.
	 */
	public static Integer lock = new Integer(0);
	/**
	 * Once true, rotateImage uses only the row-by-row path.
	 */
	private static boolean noFastRotate = false;
    /**
     * Cached for rotateImage, sized to width * height of the last image the fast path rotated.
     */
    private static int pixelBuffer[] = null;
    private static int rotatedBuffer[] = null;
	public static int phase = 0;
}
