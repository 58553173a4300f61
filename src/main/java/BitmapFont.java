import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UiElement that draws bytes with the glyphs of a .fnt file: a PNG of 16 x 16 equal cells, the
 * glyph of byte b in column b % 16 and row b / 16. padding adds one pixel after each glyph, and
 * bold draws each glyph bold, once more one pixel to the right.
 */
public final class BitmapFont extends UiElement {
    private Image glyphs;
    private int cellWidth;
    private int cellHeight;

    public BitmapFont(String path, byte padding, boolean bold, byte mode, boolean inverted) throws Exception {
        Image sheet = AppUtils.loadImage(path);
        int width = sheet.getWidth();
        int height = sheet.getHeight();
        this.cellWidth = width / 16;
        this.cellHeight = height / 16;
        // height is the line height; a fontType other than 0 means no stripes and no colour choice.
        this.height = (byte) this.cellHeight;
        this.fontType = 1;
        this.padding = padding;
        this.bold = bold;
        this.mode = mode;
        this.inverted = inverted;
        // Black text on white, swapped when inverted.
        this.textColor = inverted ? 0xFFFFFF : 0;
        this.backgroundColor = inverted ? 0 : 0xFFFFFF;

        // The glyphs keep the sheet's alpha and take the text colour.
        int[] pixels = new int[width * height];
        sheet.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] & 0xFF000000 | this.textColor;
        }
        this.glyphs = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Answers whether the resource at path opens.
     */
    public static boolean exists(String path) {
        try {
            ByteSource.open(path).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void drawText(Graphics g, int x, int y, String text) {
        byte[] bytes = AppUtils.encodeToBytes(text);
        this.drawBytes(g, x, y, bytes, 0, bytes.length, false);
    }

    public final void drawBytes(Graphics g, int x, int y, byte[] data, int offset, int length, boolean reversed) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < length; ++i) {
            byte value = data[reversed ? offset + length - 1 - i : offset + i];
            int glyphX = x - (value & 255) % 16 * this.cellWidth;
            int glyphY = y - (value & 255) / 16 * this.cellHeight;
            g.setClip(x, y, this.cellWidth, this.cellHeight);
            g.drawImage(this.glyphs, glyphX, glyphY, Graphics.TOP | Graphics.LEFT);
            if (this.bold) {
                g.setClip(x + 1, y, this.cellWidth, this.cellHeight);
                g.drawImage(this.glyphs, glyphX + 1, glyphY, Graphics.TOP | Graphics.LEFT);
            }
            x += this.byteWidth(value);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int bytesWidth(byte[] data, int length) {
        return length * (this.cellWidth + this.padding);
    }

    public final int byteWidth(byte value) {
        return this.cellWidth + this.padding;
    }
}
