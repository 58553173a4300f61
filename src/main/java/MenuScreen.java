/*
 * Runs the reader's list menus: main, book options, font, settings and numeric values, each shown
 * with GameCanvas.state 3 and a subState of 0, 2, 4, 6 or 8. A show method builds the item
 * strings, openMenu stores them and the starting row, drawMessageScreen paints the header and
 * footer, and drawMenu fills the list and highlights the selected row. handleInput then acts on
 * GameCanvas.pendingKey: it moves the highlight, changes a setting and redraws that item with
 * updateItem, or opens another menu. The selected item is scrollOffset + selectedRow, shared by
 * every drawing and input method. Leaving through loadBook applies the changed settings and may
 * rebuild the font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Has only static members, so one menu is active at a time, and all menu state lives in the static
 * fields below.
 */
public final class MenuScreen {

    /**
     * Positions of the back, backlight and cancel rows in the current menuItems. They are fixed
     * when a menu is built because its length depends on the device.
     */
    private static byte backItemIndex;
    private static byte backlightIndex;
    private static byte cancelIndex;
    /**
     * Length of the book menu: 5 with a keyboard, 4 without.
     */
    private static byte menuSize;
    /**
     * One byte decoded with ISO-8859-1 and appended to the label of settings row 3.
     */
    private static byte[] secondSymbolBytes= {-121 };
    /**
     * One byte decoded with ISO-8859-1 and appended to the label of settings row 2.
     */
    private static final byte[] firstSymbolBytes= {-120 };
    /**
     * When non-zero and already past, the next handleInput call clears it and redraws the menu.
     */
    private static long pendingDeadline= 0;
    /**
     * On-screen row of the highlight, from 0 to visibleRows - 1, not an index into menuItems.
     */
    private static int selectedRow;
    /**
     * Index of the first item shown. The item acted on is scrollOffset + selectedRow.
     */
    private static int scrollOffset;
    private static String[] menuItems;
    /**
     * How many item rows fit between the header and footer bars. openMenu, drawMenu and the key
     * handling all rely on it.
     */
    public static int visibleRows;
    /**
     * Index of the back row in the font menu, 3 + Fonts.fontCount, because that menu's length
     * depends on the font count.
     */
    private static int exitItemIndex;

    /**
     * Height of the header bar, also used for the footer bar.
     */
    public static int headerHeight;
    /**
     * Set by drawMenu when there are more items than visible rows. Its 2 px width narrows the
     * highlight band so the bar is not painted over.
     */
    private static boolean hasScrollbar;
    private static int scrollbarWidth;

    /**
     * Clears the whole back buffer and draws the header bar with the title and the footer bar with
     * leftLabel at its left and rightLabel at its right. The caller must run drawMenu afterwards to
     * fill the list area.
     */
    private static void drawMessageScreen(String title, String rightLabel, String leftLabel){
        // Every write to backGraphics in this class happens under Utils.lock, as in drawMenu and
        // highlightRow.
        synchronized (Utils.lock)        {
            GameCanvas.backGraphics.setColor(0x00FFFFFF);
            // Resets the clip to the whole screen so that a clip left by earlier drawing cannot
            // cut off the header or footer.
            GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Bold is set before measuring rightLabel, because stringWidth reads GameCanvas.font.
            // Plain is restored at the end for the list rows.
            GameCanvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            try {
                // The header image is tiled across the width. The do-while draws at least one
                // copy, e.g. a 40 px image on a 176 px screen lands at x = 0, 40, 80, 120 and 160.
                // If the resource cannot be read, the IOException branch draws a flat bar with a
                // darker line on its bottom edge.
                Image image = Image.createImage("/h.png");
                int imgWidth = image.getWidth();
                int x = 0;
                do {
                    GameCanvas.backGraphics.drawImage(image, x, 0, 0);
                    x += imgWidth;
                } while (x < GameCanvas.screenWidth);
            } catch (IOException e) {
                GameCanvas.backGraphics.setColor(0x002D65B7);
                GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.screenWidth, headerHeight);
                GameCanvas.backGraphics.setColor(0x000B3678);
                GameCanvas.backGraphics.drawLine(0, headerHeight, GameCanvas.screenWidth, headerHeight);
            }
            GameCanvas.backGraphics.setColor(0x00FFFFFF);
            // Centres the title in the header, e.g. headerHeight 20 and fontHeight 14 give y = 10
            // - 7 = 3.
            int centerY = headerHeight / 2 - GameCanvas.fontHeight / 2;
            GameCanvas.backGraphics.drawString(title, 5, centerY, 0);
            GameCanvas.backGraphics.setColor(0x00378FC9);
            // Footer bar, whose top is headerHeight above the bottom of the screen.
            GameCanvas.backGraphics.fillRect(0, GameCanvas.screenHeight - headerHeight, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Centres the labels in the footer, e.g. screenHeight 208, headerHeight 20 and
            // fontHeight 14 give 188 + 10 - 7 = 191.
            centerY = GameCanvas.screenHeight - headerHeight + (headerHeight / 2) - (GameCanvas.fontHeight / 2);
            GameCanvas.backGraphics.setColor(0x00FFFFFF);
            GameCanvas.backGraphics.drawString(leftLabel, 5, centerY, 0);
            // rightLabel ends 5 px from the right edge, measured with the bold font that is still
            // set.
            GameCanvas.backGraphics.drawString(rightLabel, GameCanvas.screenWidth - GameCanvas.font.stringWidth(rightLabel) - 5, centerY, 0);
            GameCanvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }

    }

    /**
     * Rows start at headerHeight + 3 and are fontHeight + 4 apart, the same pitch highlightRow
     * uses to find a row. The drawing happens under the lock, then the highlight and a full
     * repaint follow.
     */
    private static void drawMenu() {
        synchronized (Utils.lock)        {
            int y = headerHeight + 3;
            // Recomputed on every draw, because the list may have been replaced since the last
            // one.
            hasScrollbar = menuItems.length > visibleRows;
            scrollbarWidth = hasScrollbar ? 2 : 0;
            GameCanvas.backGraphics.setColor(0x00FFFFFF);
            // Clears only the list area between the bars, so the header and footer from
            // drawMessageScreen stay.
            GameCanvas.backGraphics.fillRect(0, headerHeight + 1, GameCanvas.screenWidth, GameCanvas.screenHeight - (headerHeight << 1) - 1);
            GameCanvas.backGraphics.setColor(0x00000000);

            // Stops at the end of the list when it is shorter than the screen, e.g. 8 items, 6
            // rows and offset 2 draw items 2 to 7.
            for (int i = 0; i < visibleRows && i + scrollOffset < menuItems.length; ++i) {
                GameCanvas.backGraphics.drawString(menuItems[i + scrollOffset], 5, y, 0);
                y += GameCanvas.fontHeight + 4;
            }

            if (hasScrollbar) {
                // The track fills the list area. The thumb is shortened by fontHeight + 2 for each
                // hidden item and moved down by the same step per scrolled item, e.g. a 167 px
                // track with fontHeight 14 and 2 hidden items gives a 135 px thumb, 16 px lower at
                // offset 1.
                int scrollbarHeight = GameCanvas.screenHeight - (headerHeight << 1) - 1;
                GameCanvas.backGraphics.setColor(0x00D8D8D8);
                GameCanvas.backGraphics.fillRect(GameCanvas.screenWidth - scrollbarWidth, headerHeight + 1, scrollbarWidth, scrollbarHeight);
                scrollbarHeight -= (GameCanvas.fontHeight + 2) * (menuItems.length - visibleRows);
                GameCanvas.backGraphics.setColor(0x00A2ADED);
                GameCanvas.backGraphics.fillRect(GameCanvas.screenWidth - scrollbarWidth, headerHeight + 2 + scrollOffset * (GameCanvas.fontHeight + 2), scrollbarWidth, scrollbarHeight);
            }
        }

        // Called after the lock is released because highlightRow takes the lock itself.
        highlightRow(true);
        Utils.repaintAll();
    }

    /**
     * The old row is redrawn plain before selectedRow changes, because highlightRow locates its
     * row through selectedRow. Without this step the old highlight would stay on screen.
     */
    private static void setSelectedRow(int row) {
        highlightRow(false);
        MenuScreen.selectedRow = row;
        highlightRow(true);
        Utils.repaintArea(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws nothing. Callers follow it with drawMessageScreen and drawMenu. The page renderer is
     * made idle first, so it is not working while the menu takes over the state.
     */
    private static void openMenu(int subState, String[] items, int row) {
        GameCanvas.pageRenderer.waitIdle();
        GameCanvas.state = 3;
        GameCanvas.subState = subState;
        menuItems = items;
        MenuScreen.selectedRow = row;
        MenuScreen.scrollOffset = 0;

        // A requested row below the visible area is moved into scrollOffset, so the same item is
        // still selected, e.g. row 7 with 5 visible rows gives selectedRow 4 and scrollOffset 3.
        while (MenuScreen.selectedRow >= visibleRows) {
            --MenuScreen.selectedRow;
            ++MenuScreen.scrollOffset;
        }

    }

    /**
     * itemIndex indexes menuItems, not the screen. The whole list is redrawn so that the new text
     * and the highlight appear together.
     */
    private static void updateItem(int itemIndex, String newText) {
        highlightRow(false);
        menuItems[itemIndex] = newText;
        drawMenu();
    }

    /**
     * A character of strings[118] at strIndex decides whether the shown state is the flag or its
     * opposite: an 'n' inverts it. Each toggle passes its own index (0, 1, 8, 9).
     */
    private static boolean resolveToggle(boolean bFlag, int strIndex) {
        return bFlag ^ (Utils.strings[118].charAt(strIndex) == 'n');
    }

    /**
     * The five items match cases 0 to 4 of subState 0 in handleInput, and row picks the
     * highlighted one. Screen mode 0 is set here and loadBook restores pendingMode on the way out.
     * The current reading position is passed to pushBack.
     */
    public static void showMainMenu(int row) {
        GameCanvas.pageRenderer.waitIdle();
        GameCanvas.state = 3;
        GameCanvas.frameClock.reset();
        Utils.showNotice();
        openMenu(0, new String[]{Utils.strings[124], Utils.strings[1], Utils.strings[3], Utils.strings[4], Utils.strings[5]}, row);
        GameCanvas.setScreenMode((byte) 0, false);
        GameCanvas.delayUntil = 0L;
        GameCanvas.pageRenderer.pushBack(GameCanvas.position);
        drawMessageScreen(Utils.strings[6], Utils.strings[7], Utils.strings[8]);
        drawMenu();
    }

    /**
     * With a keyboard there are 5 rows (font, settings, values, backlight, back). Without one
     * there are 4 and no backlight row.
     */
    private static void showBookMenu(int row) {
        Utils.showNotice();
        // backlightIndex is set only when there is a keyboard, the only case in which that row
        // exists.
        if (PlatformInfo.getInstance().hasKeyboard()) {
            cancelIndex = 4;
            menuSize = 5;
            backlightIndex = 3;
        } else {
            cancelIndex = 3;
            menuSize = 4;
        }

        // Rows 0 to 2 match cases 0 to 2 of subState 2 in handleInput. The later rows are matched
        // there through backlightIndex and cancelIndex.
        String[] bookMenuItems = new String[menuSize];

        bookMenuItems[0] = Utils.strings[12];
        bookMenuItems[1] = Utils.strings[15];
        bookMenuItems[2] = Utils.strings[13];
        if (PlatformInfo.getInstance().hasKeyboard()) {
            if (GameCanvas.backlightLevel != 0) {
                // The backlight level shows as its number 1 to 5. Level 0 shows strings[89].
                bookMenuItems[backlightIndex] = Utils.strings[16] + GameCanvas.backlightLevel;
            } else {
                bookMenuItems[backlightIndex] = Utils.strings[16] + Utils.strings[89];
            }
        }

        // The cancel row comes last in both layouts.
        bookMenuItems[cancelIndex] = Utils.strings[4];
        openMenu(2, bookMenuItems, row);
        drawMessageScreen(Utils.strings[26], Utils.strings[7], Utils.strings[8]);
        drawMenu();
    }

    /**
     * Builds the settings list (subState 6): five toggle or cycle rows, three colour rows only on
     * a colour display, then back. The rows and the order of the cases in handleInput must match.
     */
    public static void showSettingsMenu(int row) {
        Utils.showNotice();
        String[] settingsMenuItems;
        int itemCount;
        if (Utils.colorDisplay) {
            itemCount = 8;
            // Back takes the index after the last setting before the count grows, e.g. 8 gives
            // backItemIndex 8 and a 9-item array, and 5 gives 5 and 6.
            backItemIndex = (byte) itemCount++;
        } else {
            itemCount = 5;
            backItemIndex = (byte) itemCount++;
        }

        settingsMenuItems = new String[itemCount];
        settingsMenuItems[0] = Utils.withSuffix(Utils.strings[44], resolveToggle(GameCanvas.showScrollbar, 8));

        settingsMenuItems[1] = StatusBar.modeLabel();
        // The label character is decoded with the charset named here. handleInput rebuilds the
        // same label with decodeBytes while charsetName is set to ISO-8859-1.
        settingsMenuItems[2] = Utils.withSuffix(Utils.strings[46] + AppUtils.decodeBytesWithCharset(firstSymbolBytes, 0, 1, "ISO-8859-1"), GameCanvas.joinLines);
        settingsMenuItems[3] = Utils.withSuffix(Utils.strings[46] + AppUtils.decodeBytesWithCharset(secondSymbolBytes, 0, 1, "ISO-8859-1"), GameCanvas.joinHyphenatedLines);
        settingsMenuItems[4] = Utils.withSuffix(Utils.strings[47], resolveToggle(GameCanvas.invertColors, 9));
        int itemIdx = 5;
        if (Utils.colorDisplay) {
            settingsMenuItems[itemIdx++] = Utils.strings[121];
            settingsMenuItems[itemIdx++] = Utils.strings[122];
            settingsMenuItems[itemIdx++] = Utils.strings[126];
        }
        settingsMenuItems[backItemIndex] = Utils.strings[4];

        openMenu(6, settingsMenuItems, row);
        drawMessageScreen(Utils.strings[48], Utils.strings[7], Utils.strings[8]);
        drawMenu();
    }

    /**
     * Three values and the three-way choice of Utils.getBookSuffix, then back.
     */
    private static void showValuesMenu(int row) {
        // Rows 0 to 2 show the values, row 3 the choice, row 4 back. handleInput's subState 8 uses
        // the same positions.
        Utils.showNotice();
        String[] valuesMenuItems = new String[5];
        // Builds labels such as strings[80] + "2" + strings[81] + values[1].
        for (int i = 0; i < 3; ++i) {
            valuesMenuItems[i] = Utils.strings[80] + (i + 1) + Utils.strings[81] + GameCanvas.values[i];
        }
        valuesMenuItems[3] = Utils.getBookSuffix();
        valuesMenuItems[4] = Utils.strings[4];
        openMenu(8, valuesMenuItems, row);
        drawMessageScreen(Utils.strings[14], Utils.strings[7], Utils.strings[8]);
        drawMenu();
    }

    /**
     * Applies the menu's settings before reading resumes. It returns true when a data file is
     * open, so the caller can switch to state 11. Otherwise it calls loadResource("") and returns
     * false.
     */
    private static boolean loadBook() {

        // Leaving the menus restores the screen mode that showMainMenu set to 0.
        GameCanvas.setScreenMode(GameCanvas.pendingMode, false);
        Utils.showNotice();
        UiElement fontObj = null;

        int textColor, backgroundColor;

        // Same swap as in the FontTextRenderer constructor, so the colours compare equal to those
        // a font built from these settings stores.
        if (GameCanvas.invertColors) {
            backgroundColor = AppUtils.colorPalette[GameCanvas.textColor];
            textColor = AppUtils.colorPalette[GameCanvas.backgroundColor];
        } else {
            textColor = AppUtils.colorPalette[GameCanvas.textColor];
            backgroundColor = AppUtils.colorPalette[GameCanvas.backgroundColor];
        }

        // Rebuild the font when any display setting differs from the current document
        if (GameCanvas.fontId != GameCanvas.pageRenderer.document.fontId || GameCanvas.pageRenderer.document.mode != GameCanvas.savedMode || GameCanvas.pageRenderer.document.padding != GameCanvas.letterSpacing || GameCanvas.pageRenderer.document.inverted != GameCanvas.invertColors || GameCanvas.pageRenderer.document.bold != GameCanvas.fontStyleFlag || GameCanvas.pageRenderer.document.fontType == 0 && (GameCanvas.pageRenderer.document.textColor != textColor || GameCanvas.pageRenderer.document.backgroundColor != backgroundColor)) {
            // The document is dropped before collectGarbageIfLow, so the old font's memory can be
            // freed before the new font is created.
            Utils.showPopup(Utils.strings[50], 0);
            GameCanvas.pageRenderer.document = null;
            AppUtils.collectGarbageIfLow();
            // findFontIndex turns the fontId into a position in the font tables for createFont.
            fontObj = Fonts.createFont(Fonts.findFontIndex(GameCanvas.fontId), GameCanvas.letterSpacing, GameCanvas.savedMode);
            GameCanvas.settingsChanged = true;
        }

        // The flag is also set by the menu toggles without a font rebuild, and in that case
        // fontObj is still null when passed to setDocument.
        if (GameCanvas.settingsChanged) {
            try {
                GameCanvas.pageRenderer.setDocument(fontObj);
                
            } catch (Exception e) {
                // With no document to read, the failure ends in the fatal error, as at the start.
                throw new RuntimeException(e.toString());
            }

            // Progress is saved only after a new document has been set.
            GameCanvas.saveProgress();
        }

        // Options are saved every time the menus are left, changed or not.
        Utils.saveOptions(false);
        if (GameCanvas.dataFile == null) {
            GameCanvas.loadResource("");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The row's band starts at headerHeight + (fontHeight + 4) * selectedRow and is fontHeight + 5
     * tall, e.g. headerHeight 20, fontHeight 14 and row 2 give a band at y 56 with text at 59.
     * true paints the highlight fill and bold text. false paints white with plain text.
     */
    private static void highlightRow(boolean bHighlight) {
        synchronized (Utils.lock)        {
            if (bHighlight) {
                GameCanvas.backGraphics.setColor(14869218);
                GameCanvas.backGraphics.fillRect(0, headerHeight + (GameCanvas.fontHeight + 4) * selectedRow, GameCanvas.screenWidth - scrollbarWidth, GameCanvas.fontHeight + 5);
                GameCanvas.backGraphics.setColor(0x00000000);
                GameCanvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                GameCanvas.backGraphics.drawString(menuItems[selectedRow + scrollOffset], 5, headerHeight + 3 + (GameCanvas.fontHeight + 4) * MenuScreen.selectedRow, 0);
                // Plain is set back after the bold text so later row drawing uses plain text.
                GameCanvas.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            } else {
                GameCanvas.backGraphics.setColor(0x00FFFFFF);
                GameCanvas.backGraphics.fillRect(0, headerHeight + (GameCanvas.fontHeight + 4) * selectedRow, GameCanvas.screenWidth - scrollbarWidth, GameCanvas.fontHeight + 5);
                GameCanvas.backGraphics.setColor(0x00000000);
                GameCanvas.backGraphics.drawString(menuItems[selectedRow + scrollOffset], 5, headerHeight + 3 + (GameCanvas.fontHeight + 4) * MenuScreen.selectedRow, 0);
            }
        }

        // On the colour settings menu, rows 5 to 7 get a square swatch in their palette colour.
        // Its side is fontHeight - 2 and it sits 20 px left of the right edge, one pixel below the
        // top of its row's text, with the rows' pitch of fontHeight + 4.
        if (Utils.colorDisplay && GameCanvas.subState == 6) {
            for (int i = 0; i < visibleRows && i + scrollOffset < menuItems.length; ++i) {
                boolean drawn = false;
                // Swatch colours are read at draw time, so drawMenu after a colour change shows
                // the new colour.
                if (i + scrollOffset == 5) {
                    GameCanvas.backGraphics.setColor(AppUtils.colorPalette[GameCanvas.textColor]);
                    drawn = true;
                }

                if (i + scrollOffset == 6) {
                    GameCanvas.backGraphics.setColor(AppUtils.colorPalette[GameCanvas.backgroundColor]);
                    drawn = true;
                }

                if (i + scrollOffset == 7) {
                    GameCanvas.backGraphics.setColor(AppUtils.colorPalette[GameCanvas.stripeColor]);
                    drawn = true;
                }

                if (drawn) {
                    int rectWidth;
                    int rectHeight = rectWidth = GameCanvas.fontHeight - 2;
                    int rectX = GameCanvas.screenWidth - 20 - rectWidth;
                    int rectY = headerHeight + (GameCanvas.fontHeight + 4) * i + 4;
                    GameCanvas.backGraphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                }
            }

            
        }

    }

    /**
     * Palette changes are allowed only while fontId is between 5 and 8 inclusive. Otherwise a
     * popup shows for 2 s in state 20.
     */
    private static boolean checkSystemFont() {
        if (GameCanvas.fontId >= 5 && GameCanvas.fontId <= 8) {
            return true;
        } else {
            Utils.showPopup(Utils.strings[123], 0);
            GameCanvas.delayUntil = System.currentTimeMillis() + 2000L;
            GameCanvas.state = 20;
            return false;
        }
    }

    public static void handleInput() {

        byte rowIndex;

        // A deadline that has passed triggers one redraw, and setting it to 0 keeps that from
        // repeating.
        if (pendingDeadline != 0 && pendingDeadline < System.currentTimeMillis())
        {
            pendingDeadline = 0;
            drawMenu();
        }

        // Key 1 moves up. Inside the page it only moves the highlight. At the top row it scrolls
        // back one item. At the first item it wraps to the last: 8 items with 5 rows give offset 3
        // and row 4. 3 items with 5 rows give offset 0 and row 4, clamped to 2.
        switch (GameCanvas.pendingKey) {
            case 1:
                if (MenuScreen.selectedRow > 0) {
                    setSelectedRow(MenuScreen.selectedRow - 1);
                } else {
                    if (MenuScreen.scrollOffset > 0) {
                        --MenuScreen.scrollOffset;
                        highlightRow(false);
                    } else {
                        MenuScreen.scrollOffset = menuItems.length - visibleRows;
                        if (MenuScreen.scrollOffset < 0)
                        {
                            MenuScreen.scrollOffset = 0;
                        }

                        highlightRow(false);
                        MenuScreen.selectedRow = MenuScreen.visibleRows - 1;
                        if (MenuScreen.selectedRow > menuItems.length - 1) {
                            MenuScreen.selectedRow = menuItems.length - 1;
                        }
                    }

                    drawMenu();
                }

                GameCanvas.pendingKey = 0;
                break;
            // Key 2 moves down, scrolling at the bottom row and wrapping to the first item after
            // the last, e.g. with 8 items and 5 rows, offset 3 and row 4 (item 7) goes back to 0
            // and 0.
            case 2:
                if (MenuScreen.selectedRow < visibleRows- 1) {
                    if (MenuScreen.selectedRow + MenuScreen.scrollOffset < menuItems.length - 1) {
                        setSelectedRow(MenuScreen.selectedRow + 1);
                    } else {
                        highlightRow(false);
                        MenuScreen.scrollOffset = 0;
                        MenuScreen.selectedRow = 0;
                        drawMenu();
                    }
                } else if (MenuScreen.scrollOffset + MenuScreen.selectedRow < menuItems.length - 1) {
                    ++MenuScreen.scrollOffset;
                    highlightRow(false);
                    drawMenu();
                } else {
                    highlightRow(false);
                    MenuScreen.scrollOffset = 0;
                    MenuScreen.selectedRow = 0;
                    drawMenu();
                }

                GameCanvas.pendingKey = 0;
                break;
            // Keys 3 and 5 both activate the selected item, and subState picks the menu.
            case 3:
            case 5:
                switch (GameCanvas.subState) {
                    case 0:
                        switch (scrollOffset + selectedRow) {
                            case 0:
                                GameCanvas.loadResource("resource2:res/book");
                                break;
                            case 1:
                                showBookMenu(0);
                                break;
                            case 2:
                                Utils.showPopup("BookReader for wapsite.example", 2000);
                                // The list is redrawn after the popup is shown.
                                drawMenu();
                                break;
                            case 3:
                                if (loadBook()) {
                                    GameCanvas.state = 11;
                                    GameCanvas.subState = 0;
                                    GameCanvas.frameClock.reset();
                                }
                                break;
                            case 4:
                                // Item 4 passes control to MIDlet1.scheduleRun.
                                MIDlet1.scheduleRun();
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Kept as a byte so it can be compared with backlightIndex and cancelIndex.
                        rowIndex = (byte)(scrollOffset + selectedRow);

                        switch (scrollOffset + selectedRow) {
                            case 0:
                                Utils.showNotice();
                                String[] fontMenuItems;
                                int nextIndex = 0;

                                // Font menu (subState 4): two toggles, a separator, one row per
                                // font, then back, giving 3 + fontCount + 1 entries.
                                fontMenuItems =  new String[3 +Fonts.fontCount+1];
                                fontMenuItems[0] = Utils.withSuffix(Utils.strings[99], resolveToggle(GameCanvas.letterSpacing != 0, 0));
                                fontMenuItems[1] = Utils.withSuffix(Utils.strings[108], resolveToggle(!GameCanvas.fontStyleFlag, 1));
                                fontMenuItems[2] = "-----------";

                                for (int i = 0; i < Fonts.fontCount; ++i) {
                                    // The shown name is the part after the last backslash (char
                                    // 92) and before the first '.', e.g. "fonts\serif.fnt" gives
                                    // "serif".
                                    int endPos = Fonts.fontNames[i].indexOf(".", 0);
                                    if (endPos < 0) {
                                        endPos = Fonts.fontNames[i].length();
                                    }

                                    int startPos = Fonts.fontNames[i].lastIndexOf(92);
                                    if (startPos < 0) {
                                        startPos = 0;
                                    } else {
                                        ++startPos;
                                    }

                                    fontMenuItems[i + 3] = Fonts.fontNames[i].substring(startPos, endPos);
                                    // Preselects the current font. If none matches, nextIndex
                                    // stays 0 and the first toggle is highlighted.
                                    if (Fonts.fontIds[i] == GameCanvas.fontId) {
                                        nextIndex = i + 3;
                                    }
                                }

                                fontMenuItems[3 + Fonts.fontCount] = Utils.strings[4];
                                exitItemIndex = 3 + Fonts.fontCount;

                                openMenu(4, fontMenuItems, nextIndex);
                                drawMessageScreen(Utils.strings[49], Utils.strings[7], Utils.strings[8]);
                                drawMenu();
                                break;
                            case 1:
                                showSettingsMenu(0);
                                break;
                            case 2:
                                showValuesMenu(0);
                                break;
                            default:
                                // Only rows past index 2 get here. The backlight row exists only
                                // with a keyboard, and the cancel row is the last.
                                if (rowIndex == backlightIndex) {
                                    // Backlight level cycles from 0 to 5 and back to 0.
                                    ++GameCanvas.backlightLevel;
                                    if (GameCanvas.backlightLevel > 5) {
                                        GameCanvas.backlightLevel = 0;
                                    }

                                    if (PlatformInfo.getInstance().hasKeyboard()) {
                                        if (GameCanvas.backlightLevel != 0) {
                                            updateItem(backlightIndex, Utils.strings[16] + GameCanvas.backlightLevel);
                                        } else {
                                            updateItem(backlightIndex, Utils.strings[16] + Utils.strings[89]);
                                        }
                                    }

                                    // Any level from 1 to 5 turns the backlight on and 0 turns it
                                    // off.
                                    Utils.setBacklight(GameCanvas.backlightLevel > 0);
                                } else if (rowIndex == cancelIndex) {
                                    // Returns to the main menu with its book-menu entry, item 1,
                                    // highlighted.
                                    showMainMenu(1);
                                }

                                break;
                        }

                        break;
                    case 4:
                        switch (scrollOffset + selectedRow) {
                            case 0:
                                // Toggles between 0 and 1, and any non-zero spacing becomes 0.
                                if (GameCanvas.letterSpacing != 0) {
                                    GameCanvas.letterSpacing = 0;
                                } else {
                                    GameCanvas.letterSpacing = 1;
                                }

                                updateItem(0, Utils.withSuffix(Utils.strings[99], resolveToggle(GameCanvas.letterSpacing != 0, 0)));
                                GameCanvas.settingsChanged = true;
                                break;
                            case 1:
                                GameCanvas.fontStyleFlag = !GameCanvas.fontStyleFlag;
                                updateItem(1, Utils.withSuffix(Utils.strings[108], resolveToggle(!GameCanvas.fontStyleFlag, 1)));
                                GameCanvas.settingsChanged = true;
                                break;
                            case 2:
                                // The separator row does nothing.
                                break;
                            default:
                                if (scrollOffset + selectedRow == exitItemIndex) {
                                    showBookMenu(0);
                                    break;
                                } else {
                                    // Font rows start at index 3. No settingsChanged is needed
                                    // because loadBook compares fontId with the document
                                    // directly.
                                    GameCanvas.fontId = Fonts.fontIds[scrollOffset + selectedRow- 3];
                                    // Inversion stays on only if fontLoaded is true for the chosen
                                    // font, the same rule settings row 4 enforces before allowing
                                    // inversion.
                                    GameCanvas.invertColors &= Fonts.fontLoaded[scrollOffset + selectedRow - 3];
                                    showBookMenu(0);
                                }
                                break;
                        }
                        break;
                    // The back row is checked first, because its index is 5 or 8 depending on the
                    // display.
                    case 6:
                        if (scrollOffset + selectedRow == backItemIndex) {
                            showBookMenu(1);
                        } else {
                            switch (scrollOffset + selectedRow) {
                                case 0:
                                    GameCanvas.showScrollbar = !GameCanvas.showScrollbar;
                                    updateItem(0, Utils.withSuffix(Utils.strings[44], resolveToggle(GameCanvas.showScrollbar, 8)));
                                    GameCanvas.settingsChanged = true;
                                    break;
                                case 1:
                                    // Bar position cycles 0, 1, 2, 0.
                                    ++GameCanvas.barPosition;
                                    if (GameCanvas.barPosition > 2) {
                                        GameCanvas.barPosition = 0;
                                    }

                                    updateItem(1, StatusBar.modeLabel());
                                    GameCanvas.settingsChanged = true;
                                    break;
                                case 2:
                                    GameCanvas.joinLines = !GameCanvas.joinLines;
                                    // charsetName is set to ISO-8859-1 only while the label is
                                    // built, then restored, so other decoding keeps its charset.
                                    String oldCharset = AppUtils.charsetName;
                                    AppUtils.charsetName = "ISO-8859-1";
                                    updateItem(2, Utils.withSuffix(Utils.strings[46] + AppUtils.decodeBytes(firstSymbolBytes, 0, 1), GameCanvas.joinLines));
                                    AppUtils.charsetName = oldCharset;
                                    GameCanvas.settingsChanged = true;
                                    break;
                                case 3:
                                    GameCanvas.joinHyphenatedLines = !GameCanvas.joinHyphenatedLines;
                                    oldCharset = AppUtils.charsetName;
                                    AppUtils.charsetName = "ISO-8859-1";
                                    updateItem(3, Utils.withSuffix(Utils.strings[46] + AppUtils.decodeBytes(secondSymbolBytes, 0, 1), GameCanvas.joinHyphenatedLines));
                                    AppUtils.charsetName = oldCharset;
                                    GameCanvas.settingsChanged = true;
                                    break;
                                case 4:
                                    // Inversion is refused for a font whose fontLoaded entry is
                                    // false: a popup shows for 2 s in state 18 and the flag stays
                                    // as it was.
                                    if (!Fonts.fontLoaded[Fonts.findFontIndex(GameCanvas.fontId)]) {
                                        Utils.showPopup(Utils.strings[120], 0);
                                        GameCanvas.delayUntil = System.currentTimeMillis() + 2000L;
                                        GameCanvas.state = 18;
                                        break;
                                    }

                                    GameCanvas.invertColors = !GameCanvas.invertColors;
                                    updateItem(4, Utils.withSuffix(Utils.strings[47], resolveToggle(GameCanvas.invertColors, 9)));
                                    GameCanvas.settingsChanged = true;
                                    break;
                                case 5:
                                    if (backItemIndex != 6 && checkSystemFont()) {
                                        // Palette indices cycle from 0 to 15. Colour rows set no
                                        // settingsChanged, because loadBook compares the colours
                                        // itself.
                                        ++GameCanvas.textColor;
                                        if (GameCanvas.textColor >= 16) {
                                            GameCanvas.textColor = 0;
                                        }

                                        drawMenu();
                                    }
                                    break;
                                case 6:
                                    if (checkSystemFont()) {
                                        ++GameCanvas.backgroundColor;
                                        if (GameCanvas.backgroundColor >= 16) {
                                            GameCanvas.backgroundColor = 0;
                                        }

                                        // Changing the background also sets the stripe colour to
                                        // the same index.
                                        GameCanvas.stripeColor = GameCanvas.backgroundColor;
                                        drawMenu();
                                    }
                                    break;
                                case 7:
                                    if (checkSystemFont()) {
                                        // The stripe colour can change only without inversion. The
                                        // pages are reset after it changes. With inversion a popup
                                        // shows for 2 s in state 20.
                                        if (!GameCanvas.invertColors) {
                                            ++GameCanvas.stripeColor;
                                            if (GameCanvas.stripeColor >= 16) {
                                                GameCanvas.stripeColor = 0;
                                            }

                                            drawMenu();
                                            GameCanvas.pageRenderer.resetPages();
                                        } else {
                                            Utils.showPopup(Utils.strings[127], 0);
                                            GameCanvas.delayUntil = System.currentTimeMillis() + 2000L;
                                            GameCanvas.state = 20;
                                        }
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    // Values go up in steps of 100 from 100 to 2000 and then wrap, e.g. 1900
                    // becomes 2000 and 2000 becomes 2100, which resets to 100.
                    case 8:
                        int row = scrollOffset + selectedRow;

                        if (row < 3) {
                            GameCanvas.values[row] += 100;
                            if (GameCanvas.values[row] > 2000) {
                                GameCanvas.values[row] = 100;
                            }

                            updateItem(row, Utils.strings[80] + (row + 1) + Utils.strings[81] + GameCanvas.values[row]);
                        } else if (row == 3) {
                            // choice cycles 0, 1, 2.
                            ++GameCanvas.choice;
                            if (GameCanvas.choice > 2) {
                                GameCanvas.choice = 0;
                            }

                            updateItem(row, Utils.getBookSuffix());
                        } else {
                            // Row 4, back, returns to the book menu with its values entry, row 2,
                            // highlighted.
                            showBookMenu(2);
                        }
                        break;
                    default:
                        break;
                }

                break;
            // Key 4 goes up one level. From the main menu it leaves like main item 3, through
            // loadBook. From a submenu it opens the parent with the entry that led there
            // highlighted.
            case 4:
                switch (GameCanvas.subState) {
                    case 0:
                        if (loadBook()) {
                            GameCanvas.state = 11;
                            GameCanvas.subState = 0;
                            GameCanvas.frameClock.reset();
                        }
                        break;
                    case 2:
                        showMainMenu(1);
                        break;
                    case 4:
                        showBookMenu(0);
                        break;
                    case 6:
                        showBookMenu(1);
                        break;
                    case 8:
                        showBookMenu(2);
                    default:
                        break;
                }

                break;
        }

        // Clearing the key here means each press is handled once, whatever branch ran.
        GameCanvas.pendingKey = 0;
    }

}
