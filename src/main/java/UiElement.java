import javax.microedition.lcdui.Graphics;

/**
 * Base of the fonts that draw a page: subclasses draw text and bytes and measure the width of
 * bytes.
 */
public abstract class UiElement {
   public byte height;
   public int fontId;
   public byte fontType;
   public byte mode;
   public byte padding;
   public boolean bold;
   public boolean inverted;
   public int textColor;
   public int backgroundColor;
   /**
    * 1-based index of the font's code table in ScreenHost.codeTables; 0 for a font without one.
    */
   public int codeTable;

   public abstract void drawText(Graphics graphics, int x, int y, String text);

   public abstract void drawBytes(Graphics graphics, int x, int y, byte[] data, int offset, int length, boolean reversed);

   public abstract int bytesWidth(byte[] data, int length);

   public abstract int byteWidth(byte value);
}
