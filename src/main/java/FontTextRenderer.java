import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UiElement that draws text with a platform Font. fontType 0 is what lets loadBook compare its
 * colours with the settings.
 */
public final class FontTextRenderer extends UiElement {
    private Font font;

    public FontTextRenderer(int style, int size, int fontId, byte padding, boolean bold, byte mode, boolean inverted, int textIndex, int backgroundIndex) {
        this.fontType = 0;
        this.mode = mode;
        this.padding = padding;
        this.inverted = inverted;
        this.bold = bold;
        this.fontId = fontId;
        this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
        // height holds the font's pixel height, stored as a byte.
        this.height = (byte)this.font.getHeight();

        // When inverted, the two palette entries swap places.
        if (inverted) {
            this.textColor = AppUtils.colorPalette[backgroundIndex];
            this.backgroundColor = AppUtils.colorPalette[textIndex];
        } else {
            this.textColor = AppUtils.colorPalette[textIndex];
            this.backgroundColor = AppUtils.colorPalette[backgroundIndex];
        }

    }

    public final void drawText(Graphics g, int x, int y, String str) {
        byte[] bytes = AppUtils.encodeToBytes(str);
        this.drawBytes(g, x, y, bytes, 0, str.length(), false);
    }

    public final void drawBytes(Graphics g, int x, int y, byte[] charData, int idx, int length, boolean reversed) {
        if (length != 0) {
            g.setFont(this.font);
            if (this.inverted) {
                g.setGrayScale(255);
            } else {
                g.setGrayScale(0);
            }

            g.setColor(this.textColor);
            g.drawString(ScreenHost.toText(this.padding, this.bold, this.mode, charData, idx, length, reversed), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int bytesWidth(byte[] data, int length) {
        // Pixel width of the first length bytes as decoded text. Length 0 gives 0 without building
        // a string.
        return length == 0 ? 0 : this.font.stringWidth(ScreenHost.toText(this.padding, this.bold, this.mode, data, 0, length, false));
    }

    /**
     * Pixel width of a single byte decoded as text.
     */
    public final int byteWidth(byte n) {
        byte[] buf = new byte[]{n};
        return this.font.stringWidth(ScreenHost.toText(this.padding, this.bold, this.mode, buf, 0, 1, false));
    }
}
