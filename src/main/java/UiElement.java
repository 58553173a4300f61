import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable elements; subclasses implement text and image drawing and the byte decoding
 * methods.
 */
public abstract class UiElement {
   public byte kind;
   public int lineHeight;
   public byte fontSize;
   public byte spacing;
   public byte padding;
   public boolean visible;
   public boolean focused;
   public int selectedIndex;
   public int count;
   /**
    * 1-based index of the font's code table in ScreenHost.pageData; 0 for a font without one.
    */
   public int separatorTable;

   public abstract void drawText(Graphics graphics, int x, int y, String text);

   public abstract void drawImage(Graphics graphics, int x, int y, byte[] data, int offset, int length, boolean flag);

   public abstract int readValue(byte[] data, int offset);

   public abstract int mapByte(byte value);
}
