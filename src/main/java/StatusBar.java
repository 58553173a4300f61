/*
 * Draws a one-line status bar, with the page counter on the left and the current time on the
 * right, at the top or bottom of the screen as GameCanvas.barPosition selects. updateBar redraws
 * it on the back buffer from the idle loop, while paintBar draws it onto a freshly rendered page
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar {

	/*
	 * Bar height
	 */
	public static int		barHeight;

	/*
	 * Time of the next status bar update
	 */
	private static long		nextRedrawTime	= System.currentTimeMillis();

	/**
	 * A top bar gets its separator line just below it; a bottom bar gets one at its top edge plus
	 * a darker line above. The counter counts 128-byte blocks, so position 256 in a 1000-byte file
	 * shows 3/8. Each draw sets the next update 950 ms ahead.
	 */
	private static void drawBar(Graphics g, int top) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xBABABA);
		g.fillRect(0, top, GameCanvas.screenWidth, barHeight);
		int lineY;
		int shadowY;
		if (top == 0) {
			lineY = barHeight;
			shadowY = barHeight - 1;
		} else {
			lineY = top;
			shadowY = top - 1;
		}
		g.setColor(0xABABAB);
		g.drawLine(0, lineY, GameCanvas.screenWidth, lineY);
		if (top > 0) {
			g.setColor(0x999999);
			g.drawLine(0, shadowY, GameCanvas.screenWidth, shadowY);
		}
		g.setColor(0);
		g.setFont(GameCanvas.font);
		final String currentTime = Utils.currentTimeString();
		g.drawString(GameCanvas.position / 128 + 1 + "/" + (GameCanvas.dataFile.length / 128 + 1), 1, top + 1, 0);
		g.drawString(Utils.currentTimeString(), GameCanvas.screenWidth - GameCanvas.font.stringWidth(currentTime) - 1, top + 1, 0);
		nextRedrawTime = System.currentTimeMillis() + 950L;
	}

	public final static void updateBar() {
		// Skipped when the bar is hidden or was drawn less than 950 ms ago; drawing holds
		// Utils.lock because paint reads the same back buffer.
		if ((nextRedrawTime < System.currentTimeMillis()) && (GameCanvas.barPosition != 0)) {
			if (GameCanvas.barPosition == 1) {
				synchronized (Utils.lock) {
					drawBar(GameCanvas.backGraphics, 0);
				}
			} else {
				synchronized (Utils.lock) {
					drawBar(GameCanvas.backGraphics, GameCanvas.screenHeight - barHeight);
				}
			}
			Utils.repaintAll();
		}
	}

	public static final void paintBar(Graphics graphics, Image image) {
		if (GameCanvas.barPosition != 0) {
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (GameCanvas.barPosition == 1) {
				drawBar(graphics, 0);
			} else {
				drawBar(graphics, GameCanvas.screenHeight - barHeight);
			}
		}

	}

	/**
	 * Joins a shared prefix string with the entry for the bar position; any value other than 1 or
	 * 2 uses the entry for 0.
	 */
	public static final String modeLabel() {
		if (GameCanvas.barPosition == 1) {
			return Utils.strings[45] + Utils.strings[92];
		}
		if (GameCanvas.barPosition == 2) {
			return Utils.strings[45] + Utils.strings[93];
		}
		return Utils.strings[45] + Utils.strings[10];
	}

}
