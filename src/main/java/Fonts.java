/*
 * Builds a shared table of selectable fonts and turns a table position into a renderer. initFonts
 * must run first: it fills positions 0 to 3 with system fonts whose ids are 5 to 8, then appends
 * up to five bitmap fonts named by configuration, with ids 0 to 4. createFont reads fontIds and
 * fontNames at a position to build a BitmapFont or a FontTextRenderer, and findFontIndex maps an
 * id back to its position. fontIds hold ids rather than positions, so code that saves a font keeps
 * the id and looks it up again.
 */
import javax.microedition.lcdui.Font;

 public final class Fonts
{

	public Fonts()
	{
	}

	public static void initFonts(UiElement fallback)
	{
		fallbackFont = fallback;
		// Labels show height minus 2.
		int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		AppUtils.collectGarbageIfLow();
		// A small font 14 pixels high gives the labels "Std 12" and "Std 12(Bold)".
		fontNames[0] = new String((new StringBuffer()).append("Std ").append(smallHeight - 2).toString());
		fontIds[0] = 5;
		fontLoaded[0] = true;
		fontNames[1] = new String((new StringBuffer()).append("Std ").append(smallHeight - 2).append("(Bold)").toString());
		fontIds[1] = 6;
		fontLoaded[1] = true;
		fontNames[2] = new String((new StringBuffer()).append("Std ").append(mediumHeight - 2).toString());
		fontIds[2] = 7;
		fontLoaded[2] = true;
		fontNames[3] = new String((new StringBuffer()).append("Std ").append(largeHeight - 2).toString());
		fontIds[3] = 8;
		fontLoaded[3] = true;
		fontCount = 4;
		defaultFontId = 5;
		java.lang.String s;
		// Bitmap fonts are listed in the configuration as font1..font5
		for(int slot = 0; slot <= 4 && (s = AppUtils.getConfig((new StringBuffer()).append("font").append(slot + 1).toString())) != null; slot++)
		{
			fontNames[slot + 4] = new String(s);
			fontIds[slot + 4] = slot;
			// On screens at least 160 pixels high the last bitmap font listed becomes the default;
			// otherwise it stays id 5, the small plain system font.
			if(GameCanvas.screenHeight >= 160)
				defaultFontId = slot;
			// fontLoaded records only whether the .fnt resource exists; the font is not loaded
			// here.
			fontLoaded[slot + 4] = BitmapFont.exists((new StringBuffer()).append("resource:res/").append(fontNames[slot + 4]).append(".fnt").toString());
			fontCount++;
		}

	}

	/**
	 * i is a table position. A bitmap font that fails to load falls back to the small system font,
	 * with the fixed colours 0 and 1, and sets fallbackUsed.
	 */
	public static UiElement createFont(int i, byte padding, byte mode)
	{
		// Cleared on every call so callers can tell whether this particular call fell back.
		fallbackUsed = false;
		try
		{
			BitmapFont bitmapFont;
			UiElement fontRenderer;
			switch(fontIds[i])
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				try
				{
					(bitmapFont = new BitmapFont((new StringBuffer()).append("resource:res/").append(fontNames[i]).append(".fnt").toString(), padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors)).fontId = fontIds[i];
					fontRenderer = bitmapFont;
				}
				catch(Exception exception2)
				{
					fallbackUsed = true;
					fontRenderer = new FontTextRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, 0, 1);
				}
				break;

			case 5:
				fontRenderer = new FontTextRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, GameCanvas.textColor, GameCanvas.backgroundColor);
				break;
			case 6:
				fontRenderer = new FontTextRenderer(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, GameCanvas.textColor, GameCanvas.backgroundColor);
				break;
			case 7:
				fontRenderer = new FontTextRenderer(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, GameCanvas.textColor, GameCanvas.backgroundColor);
				break;
			case 8:
				fontRenderer = new FontTextRenderer(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, GameCanvas.textColor, GameCanvas.backgroundColor);
				break;
			// Ids outside 0 to 8 use the table name itself as the BitmapFont path, without the
			// resource prefix and extension.
			default:
				try
				{
					bitmapFont = new BitmapFont(fontNames[i], padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors);
					fontRenderer = bitmapFont;
				}
				catch(Exception exception1)
				{
					fallbackUsed = true;
					fontRenderer = new FontTextRenderer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, padding, GameCanvas.fontStyleFlag, mode, GameCanvas.invertColors, 0, 1);
				}
				break;
			}
			return fontRenderer;
		}
		catch(Exception exception)
		{
			// Any other failure, such as a position outside the arrays, returns the renderer
			// passed to initFonts.
			return fallbackFont;
		}
	}

	/**
	 * Linear search over the filled part of the table; returns the position holding id, or -1 when
	 * none does.
	 */
	public static int findFontIndex(int id)
	{
		for(int j = 0; j < fontCount; j++)
			if(fontIds[j] == id)
				return j;

		return -1;
	}

	/**
	 * Twenty slots are allocated; initFonts fills at most nine.
	 */
	public static java.lang.String fontNames[] = new java.lang.String[20];
	public static int fontIds[] = new int[20];
	public static boolean fontLoaded[] = new boolean[20];
	public static int fontCount;
	public static int defaultFontId;
	public static boolean fallbackUsed;
	private static UiElement fallbackFont;
}
