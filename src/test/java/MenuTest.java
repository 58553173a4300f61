/*
 * Drives the reader's menus with key presses on an emulated phone, then checks the program's
 * static fields, its menu rows and the pixels of its back buffer. Each test starts on a page,
 * follows a fixed key path into a menu, and reads menuItems to see rows change as Select steps a
 * value. backToReading presses back once per menu level and then waits until the renderer is idle,
 * so each key path and level count must match the menu layout. After each test the MIDlet is
 * ended.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The main menu and its submenus, driven by keys from a page of the book.
 */
public class MenuTest {
    /**
     * Short names keep the long key paths readable. Each menu(...) call presses its keys in order
     * and waits until the program has taken each one.
     */
    private static final int S = Phone.SELECT, D = Phone.DOWN, U = Phone.UP, C = Phone.CANCEL;
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * Starts with no resource changes, so the suite holds target/classes as built.
     */
    private Phone start() throws Exception {
        return phone = new Phone(new HashMap<>()).start();
    }

    /**
     * 0 while a page is read and 3 while a menu is open. Other values (18, 19, 20) are the states
     * that the tests below wait for.
     */
    private int state() throws Exception {
        return phone.getInt("GameCanvas", "state");
    }

    /** Leaves the menus as the back key does, and waits for the page. */
    private void backToReading(int levels) throws Exception {
        for (int i = 0; i < levels; ++i) {
            phone.menu(C);
        }
        phone.waitReading();
    }

    /**
     * Counts the pixels whose low byte is below 0x80, so more drawn text gives a larger count.
     */
    private int ink() throws Exception {
        int dark = 0;
        for (int pixel : phone.screen()) {
            dark += (pixel & 0xFF) < 0x80 ? 1 : 0;
        }
        return dark;
    }

    /**
     * The renderer's document object. Its class shows which kind of font draws the page.
     */
    private Object document() throws Exception {
        return phone.get(phone.renderer(), "document");
    }

    @Test
    public void mainMenuGoesBackToReadingAndOpensTheBookAgain() throws Exception {
        start().turn(D);
        int position = phone.getInt("GameCanvas", "position");
        phone.menu(S);
        assertEquals(3, state());
        assertEquals(phone.string(124), phone.menuItems()[0]);
        backToReading(1);
        assertEquals(position, phone.getInt("GameCanvas", "position"));
        // The third main-menu row leaves the main menu open (subState 0). The fourth row then
        // returns to the page at the same position.
        phone.menu(S, D, D, S);
        assertEquals(3, state());
        assertEquals(0, phone.getInt("GameCanvas", "subState"));
        phone.menu(D, S);
        phone.waitReading();
        assertEquals(position, phone.getInt("GameCanvas", "position"));
        Object book = phone.get("GameCanvas", "dataFile");
        phone.menu(S, S);
        // Waits until reopening has replaced dataFile with a different source that is not null.
        Phone.waitFor(() -> phone.get("GameCanvas", "dataFile") != book && phone.get("GameCanvas", "dataFile") != null);
        phone.waitReading();
        assertEquals(position, phone.getInt("GameCanvas", "position"));
    }

    @Test
    public void bookMenuStepsTheBacklight() throws Exception {
        start().menu(S, D, S);
        String[] rows = {phone.string(12), phone.string(15), phone.string(13), phone.string(16) + 5, phone.string(4)};
        assertArrayEquals(rows, phone.menuItems());
        // Select steps the backlight row from 5 to string 89 and then to 1, so the value wraps
        // round. The fifth row goes back up to the book menu's parent (subState 0).
        phone.menu(D, D, D, S);
        assertEquals(phone.string(16) + phone.string(89), phone.menuItems()[3]);
        phone.menu(S);
        assertEquals(phone.string(16) + 1, phone.menuItems()[3]);
        phone.menu(D, S);
        assertEquals(0, phone.getInt("GameCanvas", "subState"));
        backToReading(1);
    }

    @Test
    public void fontMenuTogglesAndFontsRenderThePageAnew() throws Exception {
        start();
        int end = phone.getInt("GameCanvas", "scrollOffset");
        int ink = ink();
        // Font menu: two toggles, a separator, the system fonts, the bitmap font, back.
        phone.menu(S, D, S, S);
        String[] rows = phone.menuItems();
        assertEquals(Arrays.asList("-----------", "mono", phone.string(4)), Arrays.asList(rows[2], rows[7], rows[8]));
        phone.menu(U, U, U, U, U, U, U, S);
        backToReading(3);
        assertTrue("letter spacing puts fewer bytes on the page", phone.getInt("GameCanvas", "scrollOffset") < end);
        phone.menu(S, D, S, S, U, U, U, U, U, U, S);
        backToReading(3);
        assertTrue("bold letters are darker", ink() > ink);
        // Picking a font leaves the font menu by itself, so only two back presses are needed here,
        // where the toggles above needed three.
        phone.menu(S, D, S, S, U, U, S);
        backToReading(2);
        assertEquals("FontTextRenderer", document().getClass().getName());
        assertEquals(7, phone.get(document(), "fontId"));
    }

    @Test
    public void aConfiguredFontWithoutItsFileIsListedAndFallsBack() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("target/classes/res/config.txt")), "UTF-8");
        // Renames the configured font to a file that does not exist and moves mono to font2, so
        // the missing font is listed in row 7.
        Map<String, byte[]> changes = Collections.singletonMap("res/config.txt", config.replace("font1: mono", "font1: gone\nfont2: mono").getBytes("UTF-8"));
        phone = new Phone(changes).start();
        phone.menu(S, D, S, S);
        assertEquals("gone", phone.menuItems()[7]);
        phone.menu(U, S);
        phone.menu(C, C);
        // After that font is picked, the program passes through state 19 and then shows a page
        // drawn with the system-font renderer.
        Phone.waitFor(() -> state() == 19);
        phone.waitReading();
        assertEquals("FontTextRenderer", document().getClass().getName());
        // Inverted colours need a loaded font.
        phone.menu(S, D, S, D, S, D, D, D, D);
        // A single press rather than menu(), because the test waits for state 18 itself and not
        // for the key to be taken.
        phone.press(S);
        Phone.waitFor(() -> state() == 18);
        assertFalse(phone.is("GameCanvas", "invertColors"));
    }

    @Test
    public void settingsChangeTheStatusBarLineJoiningAndInversion() throws Exception {
        start();
        int end = phone.getInt("GameCanvas", "scrollOffset");
        phone.menu(S, D, S, D, S, D, S);
        assertEquals(phone.string(45) + phone.string(10), phone.menuItems()[1]);
        phone.menu(S);
        assertEquals(phone.string(45) + phone.string(92), phone.menuItems()[1]);
        phone.menu(D, S, D, D, S);
        backToReading(3);
        assertEquals(1, phone.getInt("GameCanvas", "barPosition"));
        assertFalse(phone.is("GameCanvas", "joinLines"));
        assertTrue("hard line ends put fewer bytes on the page", phone.getInt("GameCanvas", "scrollOffset") < end);
        // The pixel at x 0, y 110 is black, so the page background is inverted.
        assertEquals("inverted page", 0, phone.screen()[110 * phone.getInt("GameCanvas", "screenWidth")] & 0xFFFFFF);
    }

    @Test
    public void colourRowsNeedASystemFontAndColourTheirSquaresAndThePage() throws Exception {
        start().menu(S, D, S, D, S, D, D, D, D, D);
        phone.press(S);
        Phone.waitFor(() -> state() == 20);
        assertEquals(0, phone.getInt("GameCanvas", "textColor"));
        // The settings menu is shown once the game thread waits on frameClock again.
        Thread game = (Thread) phone.get(phone.get("MIDlet1", "canvas"), "gameThread");
        Phone.waitFor(() -> state() == 3 && Arrays.stream(game.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("await")));
        // The small system font, then the background colour twice and the stripe colour once.
        phone.menu(C, U, S, U, U, U, U, S, D, S, D, D, D, D, D, D, S, S, D, S);
        int fontHeight = phone.getInt("GameCanvas", "fontHeight");
        // The colour square of a row is side pixels wide and ends 20 pixels from the right edge. x
        // is its centre: with fontHeight 14 and width 176, side is 12 and x is 176 - 20 - 12 + 6 =
        // 150.
        int side = fontHeight - 2;
        int width = phone.getInt("GameCanvas", "screenWidth");
        int x = width - 20 - side + side / 2;
        int[] colours = {0, 0x008000, 0x808000};
        for (int row = 5; row <= 7; ++row) {
            // Rows are fontHeight + 4 high below the header, and the square's top sits 4 pixels
            // into the row.
            int y = phone.getInt("MenuScreen", "headerHeight") + (fontHeight + 4) * row + 4 + side / 2;
            assertEquals("row " + row, colours[row - 5], phone.screen()[y * width + x] & 0xFFFFFF);
        }
        // The page takes the background and stripe colours in turn, one text line each.
        backToReading(3);
        int lineHeight = phone.getInt("PageRenderer", "lineHeight");
        // Samples the middle of the first text line (lineHeight / 2) and a point just past the
        // middle of the second. With lineHeight 14 these are y 7 and y 22.
        assertEquals(0x008000, phone.screen()[lineHeight / 2 * width] & 0xFFFFFF);
        assertEquals(0x808000, phone.screen()[(lineHeight * 3 / 2 + 1) * width] & 0xFFFFFF);
        // While inverted the stripe colour stays.
        phone.menu(S, D, S, D, S, D, D, D, D, S, D, D, D);
        phone.press(S);
        Phone.waitFor(() -> state() == 20);
        assertEquals(4, phone.getInt("GameCanvas", "stripeColor"));
    }

    @Test
    public void valuesMenuStepsItsValues() throws Exception {
        start().menu(S, D, S, D, D, S);
        assertEquals(8, phone.getInt("GameCanvas", "subState"));
        // Each Select adds 100 (1200 to 1300). Eight more presses end at 100, so the value wraps
        // round past its top.
        assertEquals(phone.string(80) + 1 + phone.string(81) + 1200, phone.menuItems()[0]);
        phone.menu(S);
        assertEquals(phone.string(80) + 1 + phone.string(81) + 1300, phone.menuItems()[0]);
        phone.menu(S, S, S, S, S, S, S, S);
        assertEquals(100, ((int[]) phone.get("GameCanvas", "values"))[0]);
        phone.menu(D, D, D, S);
        assertEquals(phone.string(128) + phone.string(130), phone.menuItems()[3]);
        // The last row goes back to subState 2 with the cursor on row 2, the row that opened this
        // menu.
        phone.menu(D, S);
        assertEquals(2, phone.getInt("GameCanvas", "subState"));
        assertEquals(2, phone.getInt("MenuScreen", "selectedRow"));
        backToReading(2);
    }
}
