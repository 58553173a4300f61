import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UiElement that draws text with a platform Font. fontSize 0 is what lets loadBook compare its
 * colours with the settings.
 */
public final class FontTextRenderer extends UiElement {
    private Font font;

    public FontTextRenderer(int style, int size, int lineHeight, byte padding, boolean visible, byte spacing, boolean focused, int colorA, int colorB) {
        this.fontSize = 0;
        this.spacing = spacing;
        this.padding = padding;
        this.focused = focused;
        this.visible = visible;
        this.lineHeight = lineHeight;
        this.font = Font.getFont(0, style, size);
        // kind holds the font's pixel height, stored as a byte.
        this.kind = (byte)this.font.getHeight();

        // When focused, the palette entries are swapped, so selectedIndex is the text colour and
        // count the other colour.
        if (focused) {
            this.selectedIndex = AppUtils.colorPalette[colorB];
            this.count = AppUtils.colorPalette[colorA];
        } else {
            this.selectedIndex = AppUtils.colorPalette[colorA];
            this.count = AppUtils.colorPalette[colorB];
        }

    }

    public final void drawText(Graphics g, int x, int y, String str) {
        byte[] bytes = AppUtils.encodeToBytes(str);
        this.drawImage(g, x, y, bytes, 0, str.length(), false);
    }

    public final void drawImage(Graphics g, int x, int y, byte[] charData, int idx, int length, boolean b) {
        if (length != 0) {
            g.setFont(this.font);
            if (this.focused) {
                g.setGrayScale(255);
            } else {
                g.setGrayScale(0);
            }

            g.setColor(this.selectedIndex);
            // Anchor 20 is TOP | LEFT.
            g.drawString(ScreenHost.toText(this.padding, this.visible, this.spacing, charData, idx, length, b), x, y, 20);
        }
    }

    public final int readValue(byte[] n, int pos) {
        // Pixel width of the first pos bytes as decoded text. pos 0 gives 0 without building a
        // string.
        return pos == 0 ? 0 : this.font.stringWidth(ScreenHost.toText(this.padding, this.visible, this.spacing, n, 0, pos, false));
    }

    /**
     * Pixel width of a single byte decoded as text.
     */
    public final int mapByte(byte n) {
        byte[] buf = new byte[]{n};
        return this.font.stringWidth(ScreenHost.toText(this.padding, this.visible, this.spacing, buf, 0, 1, false));
    }
}
