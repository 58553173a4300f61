import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * How a page lays out the book's text: each case starts the program on a one-chunk book.
 */
public class LayoutTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    private LayoutTest open(String book) throws Exception {
        if (phone != null) {
            end();
        }
        Map<String, byte[]> changes = new HashMap<>();
        changes.put("res/book0.txt", Phone.bytes(book));
        changes.put("res/book1.txt", null);
        changes.put("res/book2.txt", null);
        phone = new Phone(changes).start();
        return this;
    }

    /** Sets an option, saves the options as the program does, and ends the MIDlet. */
    private void keepOptionAndEnd(String option, Object value) throws Exception {
        phone.set("GameCanvas", option, value);
        phone.type("Utils").getMethod("saveOptions", boolean.class).invoke(null, false);
        phone.destroy();
    }

    /** The pixels above the status bar, without the scrollbar. */
    private int[] text() throws Exception {
        int[] screen = phone.screen();
        int width = phone.getInt("GameCanvas", "screenWidth");
        int height = phone.getInt("GameCanvas", "screenHeight") - phone.getInt("StatusBar", "barHeight") - 1;
        for (int y = 0; y < height; ++y) {
            Arrays.fill(screen, y * width + width - 3, y * width + width, -1);
        }
        return Arrays.copyOf(screen, width * height);
    }

    /** Rows of text, counted in bands of the line height that hold a dark pixel. */
    private int lines() throws Exception {
        int[] pixels = text();
        int width = phone.getInt("GameCanvas", "screenWidth");
        int lineHeight = phone.getInt("PageRenderer", "lineHeight");
        int lines = 0;
        for (int band = 0; band * lineHeight * width < pixels.length; ++band) {
            for (int i = band * lineHeight * width; i < Math.min(pixels.length, (band + 1) * lineHeight * width); ++i) {
                if ((pixels[i] & 0xFF) < 0x80) {
                    ++lines;
                    break;
                }
            }
        }
        return lines;
    }

    /** Right-most dark pixel of the first line. */
    private int lineEnd() throws Exception {
        int[] pixels = text();
        int width = phone.getInt("GameCanvas", "screenWidth");
        int end = 0;
        for (int i = 0; i < phone.getInt("PageRenderer", "lineHeight") * width; ++i) {
            if ((pixels[i] & 0xFF) < 0x80) {
                end = Math.max(end, i % width);
            }
        }
        return end;
    }

    @Test
    public void sourceLinesJoinAndSpacesCollapse() throws Exception {
        int[] plain = open("one two hyphen").text();
        assertArrayEquals(plain, open("one\r\t  two hy-\rphen").text());
    }

    @Test
    public void linesAreJustified() throws Exception {
        StringBuilder book = new StringBuilder();
        for (int i = 0; i < 14; ++i) {
            book.append("ab ");
        }
        open(book.toString());
        assertEquals(2, lines());
        assertTrue("first line reaches the right margin: " + lineEnd(), lineEnd() > 160);
    }

    @Test
    public void longWordsBreakAfterAHyphenationCharacter() throws Exception {
        String start = "zz zzzzzzzzzzzzzzzzzzzzz";
        int[] hyphenated = open(start + "azzzzzzzzz").text();
        assertArrayEquals(hyphenated, open(start + "a-zzzzzzzzz").text());
    }

    @Test
    public void formFeedEndsThePageAndAnIllustrationIsDrawn() throws Exception {
        open("one\ftwo\r\u0001lamp.png\u0002\r");
        assertEquals(4, phone.getInt("GameCanvas", "scrollOffset"));
        assertEquals(1, lines());
        phone.turn(Phone.DOWN);
        assertEquals(4, phone.getInt("GameCanvas", "position"));
        boolean red = false;
        for (int pixel : text()) {
            red |= (pixel & 0xFFFFFF) == 0xC0392B;
        }
        assertTrue(red);
    }

    /** A page rendered backward, ending where a forward one starts, in the bitmap and a system font. */
    @Test
    public void pagesRenderedBackwardReadAsForward() throws Exception {
        StringBuilder book = new StringBuilder();
        for (int i = 0; i < 200; ++i) {
            book.append("abc\r\r");
        }
        open(book.toString());
        for (int font : new int[] {0, 5}) {
            keepOptionAndEnd("fontId", font);
            phone.putPosition(600);
            phone.start();
            // The page before 600 ends with the empty line of a paragraph end: the rows above it.
            int rows = (phone.getInt("PageRenderer", "linesPerPage") - 1) * phone.getInt("PageRenderer", "lineHeight");
            int[] forward = Arrays.copyOf(text(), rows * phone.getInt("GameCanvas", "screenWidth"));
            phone.turn(Phone.UP);
            assertTrue(phone.getInt("GameCanvas", "position") < 600);
            assertArrayEquals("font " + font, forward, Arrays.copyOf(text(), forward.length));
        }
    }

    @Test
    public void sentenceBreaksStartNewLinesWhenSwitchedOn() throws Exception {
        open("One. Two.");
        assertEquals(1, lines());
        keepOptionAndEnd("sentenceBreaks", true);
        phone.start();
        assertEquals(2, lines());
    }
}
