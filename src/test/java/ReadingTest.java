/*
 * Exercises the reader through a Phone harness in JUnit tests. Each test builds a Phone and may
 * seed a saved position or record, or map a resource path to null, before starting it. It then
 * sends key presses and reads GameCanvas, PageRenderer or ByteSource fields by name. The shared
 * phone field lets the @After method close whatever a test started.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Start, page turning, the kept reading position and options, and the error starts.
 */
public class ReadingTest {
    private Phone phone;

    /**
     * JUnit makes a new instance for each test, so phone is null here only when a test failed
     * before assigning it.
     */
    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    private static Map<String, byte[]> none() {
        return new HashMap<>();
    }

    /**
     * The screen is read as one row-major array, so (x, y) maps to y * width + x; with width 240,
     * pixel(2, 1) reads index 242. The mask drops the top byte before comparing with 24-bit
     * colours.
     */
    private int pixel(int x, int y) throws Exception {
        return phone.screen()[y * phone.getInt("GameCanvas", "screenWidth") + x] & 0xFFFFFF;
    }

    @Test
    public void startShowsTheFirstPageWithStatusBarAndScrollbar() throws Exception {
        phone = new Phone(none()).start();
        assertEquals(0, phone.getInt("GameCanvas", "position"));
        assertTrue(phone.getInt("GameCanvas", "scrollOffset") > 0);
        assertEquals("BitmapFont", phone.get(phone.renderer(), "document").getClass().getName());
        int width = phone.getInt("GameCanvas", "screenWidth");
        int height = phone.getInt("GameCanvas", "screenHeight");
        // The bottom row is sampled for the status bar and the right edge is sampled twice, at the
        // top and at mid-height, for the scrollbar. With position 0 those two scrollbar samples
        // are expected to differ.
        assertEquals(0xBABABA, pixel(width / 2, height - 2));
        assertEquals(0xA2ADED, pixel(width - 2, 0));
        assertEquals(0xD8D8D8, pixel(width - 2, height / 2));
    }

    @Test
    public void downAndUpTurnPagesAndQuickPressesJumpFurther() throws Exception {
        phone = new Phone(none()).start();
        // After start, scrollOffset holds where the first page ends, which one DOWN must make the
        // new position.
        int firstEnd = phone.getInt("GameCanvas", "scrollOffset");
        phone.turn(Phone.DOWN);
        assertEquals(firstEnd, phone.getInt("GameCanvas", "position"));
        int secondEnd = phone.getInt("GameCanvas", "scrollOffset");
        phone.turn(Phone.DOWN);
        assertEquals(secondEnd, phone.getInt("GameCanvas", "position"));
        phone.turn(Phone.UP);
        assertEquals(firstEnd, phone.getInt("GameCanvas", "position"));
        phone.turn(Phone.DOWN);
        // A quick extra press right after the turn must move past secondEnd to a 128-aligned
        // offset, such as 1024 rather than a page end.
        phone.menu(Phone.DOWN);
        phone.waitReading();
        int jumped = phone.getInt("GameCanvas", "position");
        assertTrue("jumped to " + jumped, jumped > secondEnd && jumped % 128 == 0);
    }

    @Test
    public void pastTheEndThePageReadsEOF() throws Exception {
        phone = new Phone(none());
        int length = 0;
        for (int i = 0; i < 3; ++i) {
            // The book is the three chunk files joined, so its length is the sum of their sizes.
            length += (int) Files.size(Paths.get("target/classes/res/book" + i + ".txt"));
        }
        phone.putPosition(length - 20);
        phone.start();
        assertEquals(length - 20, phone.getInt("GameCanvas", "position"));
        phone.turn(Phone.DOWN);
        // Twenty bytes from the end, one DOWN lands exactly on the end, with no page past it.
        assertEquals(length, phone.getInt("GameCanvas", "position"));
        assertEquals(length, phone.getInt("GameCanvas", "scrollOffset"));
        int lineHeight = phone.getInt("PageRenderer", "lineHeight");
        int[] screen = phone.screen();
        int width = phone.getInt("GameCanvas", "screenWidth");
        int[] dark = new int[2];
        // Pixels whose low byte is under 0x80 count as dark. The first lineHeight rows fill bucket
        // 0 (with lineHeight 16 and width 240, that is the first 3840 pixels) and the rest of the
        // first 100 rows fill bucket 1. The screen must therefore be at least 100 rows high.
        for (int i = 0; i < 100 * width; ++i) {
            dark[i < lineHeight * width ? 0 : 1] += (screen[i] & 0xFF) < 0x80 ? 1 : 0;
        }
        assertTrue("the first line holds text", dark[0] > 0);
        assertEquals("only the first line holds text", 0, dark[1]);
    }

    @Test
    public void readingPositionAndOptionsSurviveAnExitAndAStart() throws Exception {
        phone = new Phone(none()).start();
        phone.turn(Phone.DOWN);
        phone.turn(Phone.DOWN);
        int position = phone.getInt("GameCanvas", "position");
        // Settings menu, scrollbar off, back to reading.
        phone.menu(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.CANCEL, Phone.CANCEL, Phone.CANCEL);
        phone.waitReading();
        assertFalse(phone.is("GameCanvas", "showScrollbar"));
        // Exit and start on the same Phone, so the position and scrollbar option can only come
        // from what exit stored.
        phone.exitThroughMenu();
        phone.start();
        assertEquals(position, phone.getInt("GameCanvas", "position"));
        assertFalse(phone.is("GameCanvas", "showScrollbar"));
    }

    @Test
    public void pauseAndResumeKeepThePage() throws Exception {
        phone = new Phone(none()).start();
        phone.turn(Phone.DOWN);
        int position = phone.getInt("GameCanvas", "position");
        MIDletAccess access = MIDletBridge.getMIDletContext(phone.midlet()).getMIDletAccess();
        // Pause then resume through the emulator's MIDlet access; waitReading lets the screen
        // settle before the position is read.
        access.pauseApp();
        access.startApp();
        phone.waitReading();
        assertEquals(position, phone.getInt("GameCanvas", "position"));
    }

    @Test
    public void anOptionsRecordCutShortKeepsTheDefaultsPastItsEnd() throws Exception {
        phone = new Phone(none());
        // The record is shorter than a full options record. The asserted values mix fields it sets
        // with defaults for the fields past its last byte.
        phone.putRecord("options.dat", new byte[] {63, 7, 20, 1, 0, 0, 0, 0, 0, 5, 2});
        phone.start();
        assertEquals(7, phone.getInt("GameCanvas", "pageNumberMode"));
        assertEquals(5, phone.getInt("GameCanvas", "fontId"));
        assertEquals(2, phone.getInt("GameCanvas", "textColor"));
        assertEquals(1, phone.getInt("GameCanvas", "backgroundColor"));
        assertEquals(5, phone.getInt("GameCanvas", "backlightLevel"));
    }

    @Test
    public void theBookReadsAcrossItsChunksForwardAndBackward() throws Exception {
        phone = new Phone(none()).start();
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        for (int i = 0; i < 3; ++i) {
            files.write(Files.readAllBytes(Paths.get("target/classes/res/book" + i + ".txt")));
        }
        byte[] expected = files.toByteArray();
        Object book = phone.type("ByteSource").getMethod("open", String.class).invoke(null, "resource2:res/book");
        assertEquals(expected.length, phone.get(book, "length"));
        byte[] read = new byte[1];
        // Reading forward from 8000 leaves the position at 8400. The first readPreviousInto then
        // returns byte 8399, and each later call steps one further back.
        phone.call(book, "setPosition", 8000);
        for (int i = 8000; i < 8400; ++i) {
            assertTrue((Boolean) phone.call(book, "readInto", read, 0));
            assertEquals(expected[i], read[0]);
        }
        for (int i = 8399; i >= 7900; --i) {
            assertTrue((Boolean) phone.call(book, "readPreviousInto", read, 0));
            assertEquals(expected[i], read[0]);
        }
        byte[] all = new byte[expected.length];
        phone.call(book, "setPosition", 0);
        // read returns the count it filled, which must equal the whole joined length when starting
        // from 0.
        assertEquals(expected.length, phone.call(book, "read", all, 0, all.length));
        assertArrayEquals(expected, all);
    }

    @Test
    public void aBookThatDoesNotOpenGivesWayToTheFallbackPage() throws Exception {
        // With res/book0.txt mapped to null the book cannot open. GameCanvas is expected to switch
        // to the fallback file, whose length must match that file on disk.
        phone = new Phone(Collections.singletonMap("res/book0.txt", null)).start();
        assertEquals("resource:res/nofile.txt", phone.get("GameCanvas", "currentPath"));
        assertEquals((int) Files.size(Paths.get("target/classes/res/nofile.txt")), phone.get(phone.get("GameCanvas", "dataFile"), "length"));
    }

    @Test
    public void withoutTheStringTableTheProgramShowsAFatalError() throws Exception {
        phone = new Phone(Collections.singletonMap("res/rm.dat", null));
        // startOnly is used here, and the test waits for the current Displayable to become an
        // Alert, because the expected outcome is an error screen rather than a reading page.
        phone.startOnly();
        Phone.waitFor(() -> Display.getDisplay(phone.midlet()).getCurrent() instanceof Alert);
        assertEquals("Fatal error", ((Alert) Display.getDisplay(phone.midlet()).getCurrent()).getTitle());
    }
}
