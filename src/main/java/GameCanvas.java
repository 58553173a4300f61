/*
 * Runs the reader's full-screen display: the constructor paints a splash into a back buffer and
 * then starts a worker thread. That thread's run loop is a state machine driven by the static
 * state and subState fields. Key handlers only record a pending key and wake the loop through
 * frameClock, and the loop turns that into page moves, menu calls or reloads. Page text comes from
 * a PageRenderer that works asynchronously, so the loop starts a render and on later passes polls
 * isIdle to collect the page's start and end offsets. The reading position lives in static fields
 * shared with other classes and is persisted to a small save file kept for each document.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Main class to manage application. Canvas class
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	// Data file
	public static ByteSource		dataFile				= null;

	// File used for storing the reading position
	private static ByteSource		saveFile				= null;

	// Current path to opened resource
	public static String			currentPath				= "";

	/**
	 * Byte offset in the data file where the shown page starts; page moves round it to a multiple
	 * of 128, and it is stored at offset 1 of the save file.
	 */
	public static int				position				= 0;

	/**
	 * Byte offset where the shown page ends, taken from the renderer; forward renders start from
	 * here.
	 */
	private static int 				scrollOffset 			= 0;
	
	/**
	 * Highest position reached so far, stored right after position in the save file.
	 */
	public static int 				bestPosition 			= 0;	

	/**
	 * Five ints kept after the mode byte in the save file; zeroed before each load, then filled
	 * from the header if it reads.
	 */
	private static int[]			savedStats				= new int[5];

	// Screen size
	public static int				screenWidth, screenHeight;

	// Back buffer
	public static Image				backBuffer;

	// Back buffer graphics
	public static Graphics			backGraphics;

	// Page renderer
	public static PageRenderer		pageRenderer			= null;

	// Pending key action
	public static byte				pendingKey				= 0;

	// Quick key presses in a row
	private int						quickPresses				= 0;

	/**
	 * Deadline 500 ms after the last up/down press; once it passes, quickPresses drops back to 0.
	 */
	private long					nextKeyTime				= System.currentTimeMillis();

	// Need to repaint
	private boolean					needsRender;

	/**
	 * True once a page has been presented; the next render may then show the plain popup at most
	 * once.
	 */
	private boolean					dirty					= true;

	private static boolean			stopRequested			= false;

	/**
	 * Used only as a monitor: the run loop reads state under it, and loadResource sets state 6
	 * under it.
	 */
	private static Integer			stateLock				= new Integer(0);

	// Current state:
	// 0 = idle, waiting for input
	// 1 = move forward
	// 3 = menu
	// 4 = initialization
	// 6 = loading document
	// 10 = move backward
	// 11 = render current page
	// 14 = fatal error
	// 18, 20 = open settings menu after a delay
	// 19 = showing a notice
	public static int				state;

	/**
	 * Step within states 6, 1, 10 and 11; for page moves, 0 computes the move, 1 starts rendering,
	 * 2 waits for and presents the page, and 3 copies the page to the screen.
	 */
	public static int				subState;

	public static boolean			settingsChanged;

	/**
	 * Time of the last accepted key press, for the 50 ms filter.
	 */
	private static long				lastKeyTime				= System.currentTimeMillis();

	private long					frameStartTime;

	/**
	 * Time at which a delayed step fires; 0 means none is pending.
	 */
	public static long				delayUntil				= 0;

	// Accumulator
	private static long				accumulatedTime			= 0;

	// Accumulated state ticks
	private static int				stateTicks				= 0;

	public static byte				menuSource;

	public static boolean			joinLines;

	public static byte				pageNumberMode;

	public static byte				lineSpacing;

	public static byte				letterSpacing;

	public static byte				savedMode;

	public static int				fontId;

	public static byte				backlightLevel;

	public static boolean			joinHyphenatedLines;

	public static boolean			invertColors;

	public static boolean			hyphenation;

	public static boolean			justify;

	// Use scrollbar
	public static boolean			showScrollbar;

	// Status bar position: 0 = hidden, 1 = top, 2 = bottom
	public static byte				barPosition;

	public static boolean			fontStyleFlag;

	public static boolean			collapseSpaces;

	public static boolean			sentenceBreaks;

	public static boolean			topGap;

	public static boolean			leftMargin;

	// Values of the numeric values menu
	public static int[]				values				= new int[3];

	// Palette indices of the text, background and stripe colours; keyCodeD is only kept in the
	// options
	public static byte				textColor, backgroundColor, stripeColor, keyCodeD;

	public static byte				choice				= 0;

	public static boolean			resourceFailed;
	/**
	 * Screen mode applied once a document has loaded; reset to 0 if painting in a mode runs out of
	 * memory.
	 */
	public static byte				pendingMode				= 0;
	public static byte				currentMode				= 0;

	private Thread					gameThread				= null;

	/**
	 * Set once the first document has loaded and cleared by a fatal error; cleanup saves only
	 * while it is set.
	 */
	private boolean					loaded					= false;

	/**
	 * Wakes the run loop; the loop otherwise waits at most 500 ms per pass.
	 */
	public static Signal			frameClock			= new Signal();
	
	public static boolean menuActive = false;
	
	/**
	 * Sampled once in the constructor; if set, initialization forces fontId to 5.
	 */
	private boolean storeFull;
	
	// Font
	public static int			fontHeight		= 0;

	public static Font			font;
	
	/**
	 * Keeps fontHeight in step with the font and applies the font to the back buffer, so
	 * backGraphics must already exist.
	 */
	public static void setFont(Font _font) {
		font = _font;
		fontHeight = font.getHeight();
		backGraphics.setFont(font);
	}

	/**
	 * Fails into showFatalError if Utils.strings is not loaded. The back buffer must exist before
	 * the splash is drawn, and state is set to 4 before the thread starts, so the first loop pass
	 * runs initialization.
	 */
	public GameCanvas() {
		try {
			if (Utils.strings == null) {
				throw new Exception("Unable to load resources");
			}
			// The phase is reported in fatal error messages.
			Utils.phase = 1;
			
			this.storeFull = Storage.isStoreFull();
			AppUtils.collectGarbageIfLow();
			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			backGraphics.setFont(font);
			fontHeight = font.getHeight();
			
			MenuScreen.headerHeight = 19;
			int interline = 2;
			int titleOffset = 5;
			// Screens 70 pixels high or less drop the extra gaps between title lines.
			if (screenHeight <= 70) {
				interline = 0;
				titleOffset = 0;
			}

			Image titleImage = Image.createImage("/publisher.example");
			backGraphics.setColor(0xFFFFFF);
			backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			int leftOffset = screenWidth / 2 - titleImage.getWidth() / 2;
			// Centres the image horizontally and places its centre at a sixth of the height; for
			// example, height 320 and image height 60 give 106 - 30 - 53 = 23.
			int topOffset = screenHeight / 3 - titleImage.getHeight() / 2 - screenHeight / 6;
			backGraphics.drawImage(titleImage, leftOffset, topOffset, 0);
			backGraphics.setColor(0);

			// Titles go below the image
			int textTop = screenHeight / 3 + screenHeight / 6;
			// The default first baseline is half the height (159 for 320); if the image bottom
			// reaches it, the titles start 5 pixels below the image.
			if (textTop <= topOffset + titleImage.getHeight()) {
				textTop = topOffset + titleImage.getHeight() + 5;
			}
			backGraphics.drawString(AppUtils.getConfigValue("Title1"), screenWidth / 2, textTop, Graphics.BASELINE | Graphics.HCENTER);
			textTop += fontHeight + interline;
			backGraphics.drawString(AppUtils.getConfigValue("Title2"), screenWidth / 2, textTop, Graphics.BASELINE | Graphics.HCENTER);
			textTop += fontHeight + interline + titleOffset;
			String title3 = AppUtils.getConfigValue("Title3");
			// The third title line is optional and is skipped when the config returns null.
			if (title3 != null) {
				backGraphics.drawString(title3, screenWidth / 2, textTop, Graphics.BASELINE | Graphics.HCENTER);
			}
			// Pushes the splash to the screen now, before loading starts on the worker thread.
			repaint();
			serviceRepaints();
			// Loading later waits until 2 seconds have passed since this moment.
			splashStartTime = System.currentTimeMillis();

			AppUtils.collectGarbageIfLow();

			// Creating screen host
			MIDlet1.screenHost = new ScreenHost();

			// Defining bar height
			StatusBar.barHeight = fontHeight + 2;

			state = 4;
			frameClock.signal();

			// Set max priority
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// Create and start application thread
			gameThread = new Thread(this);
			gameThread.start();

			// The worker runs at normal priority, while the constructing thread was raised to
			// maximum above.
			gameThread.setPriority(Thread.NORM_PRIORITY);

			// Set current display
			Display.getDisplay(MIDlet1.instance).setCurrent(this);

		}
		catch (Exception e) {
			// Any failure here, including a missing splash image, ends in the fatal error alert.
			e.printStackTrace();
			showFatalError(e.toString() + e.getMessage());
		}

	}

	private long splashStartTime;

	/**
	 * Only updates the size fields; the back buffer and renderer buffers are rebuilt only when
	 * setScreenMode changes the mode.
	 */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		setFullScreenMode(true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			MIDlet1.shutdown();
		}
	}

	/**
	 * A held key repeats as ordinary presses, so repeats also pass through the 50 ms filter and
	 * feed quickPresses.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Counts rapid up/down presses. A press more than 500 ms after the previous one resets the
	 * count; closer presses add 1 plus a fifth of the count, so the count runs 0, 1, 2, 3, 4, 5,
	 * 7, 9, 11, 14.
	 */
	private void onKeyActivity() {
		needsRender = true;
		if (System.currentTimeMillis() > nextKeyTime) {
			quickPresses = 0;
		} else {
			quickPresses += 1 + quickPresses / 5;
		}

		nextKeyTime = System.currentTimeMillis() + 500;
	}

	protected final void keyPressed(int keyCode) {
		// Key code -200 gets game action 0 instead of a lookup.
		int gameAction = (keyCode != -200) ? MIDlet1.canvas.getGameAction(keyCode) : 0;

		// Presses within 50 ms of the last accepted one are dropped without waking the loop, and
		// they do not refresh the timestamp.
		if (System.currentTimeMillis() - lastKeyTime < 50) {
			return;
		}

		lastKeyTime = System.currentTimeMillis();

		// Apply display flag
		Utils.setBacklight(backlightLevel > 0);

		boolean inMenu = (state == 3);
		// Bindings are checked in the order up, down, cancel, select, so a key bound to several
		// actions takes the first match; only up and down count toward quick presses.
		if (AppUtils.isKeyBound("UP", keyCode, gameAction, inMenu)) {
			pendingKey = 1;
			onKeyActivity();
		} else if (AppUtils.isKeyBound("DOWN", keyCode, gameAction, inMenu)) {
			pendingKey = 2;
			onKeyActivity();
		} else if (AppUtils.isKeyBound("CANCEL", keyCode, gameAction, inMenu)) {
			pendingKey = 4;
		} else if (AppUtils.isKeyBound("SELECT", keyCode, gameAction, inMenu)) {
			pendingKey = 3;
		}

		// Wakes the loop for every accepted press, even one with no binding.
		frameClock.signal();
	}

	/**
	 * Called while a render is still running. A new up or down press cancels it and restarts from
	 * subState 0 in the new direction, bumping quickPresses so repeated presses jump further.
	 * Select or cancel restarts reading from offset 0 and keeps the current page end in
	 * bestPosition.
	 */
	private void processPendingInput() {
		// needsRender is set by up/down presses and cleared when a move starts, so here it means a
		// press arrived during this render.
		if (needsRender) {
			pageRenderer.cancel();
			subState = 0;
			needsRender = false;
			if (pendingKey == 2) {
				state = 1;
			}

			if (pendingKey == 1) {
				state = 10;
			}

			quickPresses++;
		}

		// Select or cancel abandons the render; state 11 with both offsets at 0 then re-renders
		// from the start of the file.
		if (pendingKey == 3 || pendingKey == 4 || pendingKey == 5) {
			Utils.showPopup(Utils.strings[115], 0);
			pendingKey = 0;
			pageRenderer.cancel();
			subState = 0;
			state = 11;
			quickPresses = 0;
			nextKeyTime = System.currentTimeMillis();
			bestPosition = scrollOffset;
			position = 0;
			scrollOffset = 0;
		}
	}

	/**
	 * Each pass either continues to the next pass or breaks out to the page-moving code below,
	 * which states 1, 10 and 11 share. Because of the 500 ms wait, timed steps such as the clock
	 * and delays still run without input. An exception in any pass raises the fatal error, and the
	 * loop keeps going.
	 */
	public final void run() {
		int temp;
		while (!stopRequested) {
			frameClock.await(500L);
			// Ends a burst of quick presses once 500 ms pass with no up/down input.
			if (System.currentTimeMillis() > nextKeyTime) {
				quickPresses = 0;
			}

			try {
				int currentState;

				synchronized (stateLock) {
					currentState = state;
				}

				// stateTicks is zeroed whenever the loop is outside the idle and page states.
				if (currentState == 0 || currentState == 1 ||
					currentState == 11 || currentState == 10) {
				} else {
					stateTicks = 0;
				}

				switch (currentState) {
					case 0:
						// An expired delay re-renders the current page.
						if (delayUntil != 0 && delayUntil < System.currentTimeMillis()) {
							state = 11;
							subState = 0;
							frameClock.signal();
							delayUntil = 0;
							continue;
						}

						// Idle passes refresh the status bar, which redraws itself at most about
						// once a second.
						StatusBar.updateBar();

						switch (pendingKey) {
							case 1:
								// Show previous page
								if (position > 0) {
									// Not reached at offset 0, where the up press is simply
									// cleared.
									state = 10;
									subState = 0;
									frameClock.signal();
								}
								pendingKey = 0;
								continue;
							case 2:
								// Show next page
								state = 1;
								subState = 0;
								frameClock.signal();
								pendingKey = 0;
								continue;
							case 3:
								settingsChanged = false;
								MenuScreen.showMainMenu(0);
								pendingKey = 0;
								continue;
							// Cancel (4) and no key land here, and the pending key is left as it
							// is.
							default:
								continue;
						}
					case 1:
					case 10:
						break;
					case 3:
						MenuScreen.handleInput();
						continue;
					case 4:
						AppUtils.collectGarbageIfLow();
						// Menu rows fit between two header bands; for example, height 320, header
						// 19 and font height 16 give (320 - 38) / 18 = 15 rows.
						MenuScreen.visibleRows = (screenHeight - (MenuScreen.headerHeight << 1)) / (fontHeight + 2);
						AppUtils.collectGarbageIfLow();
						Fonts.initFonts(null);
						Utils.loadOptions();
						if (storeFull) {
							fontId = 5;
						}
						AppUtils.collectGarbageIfLow();
						pageRenderer = new PageRenderer(screenWidth, screenHeight);
						state = 6;
						subState = 0;
						frameClock.signal();
						// Continue with loading the document
					case 6:
						switch (subState) {
							case 0:
								// splashStartTime is nonzero only on the first load, where the
								// splash is already showing, so the loading popup appears only on
								// later loads.
								if (this.splashStartTime == 0) {
									Utils.showPopup(Utils.strings[51], 0);
								}

								AppUtils.collectGarbageIfLow();
								Utils.saveOptions(true);

								dataFile = null;
								saveFile = null;

								AppUtils.collectGarbageIfLow();
								try {
									// A path that cannot be opened falls back to the bundled
									// resource path; if that also fails, the exception reaches the
									// fatal error handler.
									dataFile = ByteSource.open(currentPath);
								} catch (Exception e) {
									resourceFailed = false;
									currentPath = "resource:res/nofile.txt";
									dataFile = ByteSource.open(currentPath);
								}

								// The save file comes from the resolved document path; a null
								// result turns off both restoring and saving.
								saveFile = Storage.wrap(ByteSource.resolvePath(currentPath));

								savedStats[0] = 0;
								savedStats[1] = 0;
								savedStats[2] = 0;
								savedStats[3] = 0;
								savedStats[4] = 0;

								// These defaults hold when there is no save file or its header
								// does not read; resource documents also start in mode 0.
								position = 0;
								bestPosition = 0;
								if (currentPath.startsWith("resource:")) {
									savedMode = 0;
								}

								if (saveFile != null) {
									// Locked because the page code and saveProgress seek and write
									// the same object.
									synchronized (saveFile) {
										try {
											saveFile.seek(0);
											byte signature = saveFile.readByte();
											// The header holds signature byte 0x32, then position
											// as an int at offset 1, best at 5, mode byte at 9 and
											// five stat ints, 30 bytes in all. Any exception stops
											// the read and keeps the values read so far, and
											// saveProgress then rewrites a full header with the
											// clamped values.
											if (signature != 0x32) {
												throw new Exception();
											}

											position = saveFile.readInt();

											if (position < 0) {
												position = 0;
											}
											bestPosition = saveFile.readInt();
											savedMode = saveFile.readByte();
											if (savedMode < 0 || savedMode > 3) {
												savedMode = 0;
											}
											savedStats[0] = saveFile.readInt();
											savedStats[1] = saveFile.readInt();
											savedStats[2] = saveFile.readInt();
											savedStats[3] = saveFile.readInt();
											savedStats[4] = saveFile.readInt();
										} catch (Exception e) {
										}
									}

									// Write the header back
									saveProgress();

								}

								AppUtils.collectGarbageIfLow();

								// The font is built from fontId, letterSpacing and the restored
								// mode, so a stored mode takes effect here.
								pageRenderer.setDocument(Fonts.createFont(Fonts.findFontIndex(fontId), letterSpacing, savedMode));

								// Later passes in subState 1 only poll the renderer until the
								// document is ready.
								subState = 1;

								break;
							case 1:
								break;
							default:
								continue;
						}

						if (pageRenderer.isIdle()) {

							Utils.saveOptions(false);
							loaded = true;

							// State 11 with subState 0 renders the page at the restored position.
							// The pending screen mode is applied after this, once the renderer
							// exists, because setScreenMode rebuilds its buffers.
							state = 11;
							subState = 0;
							frameClock.signal();

							// On the first load the splash stays up for at least 2 seconds from
							// when it was painted; zeroing the start time marks it as done for
							// later loads.
							if (this.splashStartTime != 0) {

								// Wait for remaining
								while (System.currentTimeMillis() - this.splashStartTime < 2000L) {
								}
								this.splashStartTime = 0;
							}

							// Set current screen mode
							setScreenMode(pendingMode, false);
						}
						continue;
					case 11:
						// A font fallback is reported once: the flag is cleared, a notice shows
						// for 2 seconds in state 19, and then state 11 renders again.
						if (Fonts.fallbackUsed) {
							Fonts.fallbackUsed = false;
							Utils.showPopup(Utils.strings[119], 0);
							delayUntil = System.currentTimeMillis() + 2000;
							state = 19;
							continue;
						}
						break;
					case 18:
						// States 18 and 20 poll until delayUntil passes, then open the settings
						// menu with argument 4 or 6.
						if (delayUntil <= System.currentTimeMillis()) {
							MenuScreen.showSettingsMenu(4);
							pendingKey = 0;
						}
						continue;
					case 19:
						if (delayUntil <= System.currentTimeMillis()) {
							state = 11;
						}
						continue;
					case 20:
						if (delayUntil <= System.currentTimeMillis()) {
							MenuScreen.showSettingsMenu(6);
							pendingKey = 0;
						}
						continue;
					default:
						continue;
				}

				// Page movement and rendering for states 1, 10 and 11
				delayUntil = 0;

				switch (subState) {
					case 0:

						// Clearing needsRender here means that if it is set again, the press came
						// during this move.
						needsRender = false;
						frameStartTime = System.currentTimeMillis();

						// One page of text
						int pageSize = 1 << 7;

						// steps is how many 128-byte blocks one press jumps. quickPresses 0 gives
						// 0, so the move comes only from the renderer continuing at the current
						// page edge. Values 1 to 3 give one block and 4 to 6 give two.
						int steps = (quickPresses + 2) / 3;

						// For example, quickPresses 5 gives steps 2 and a jump of 256 bytes.
						pageSize = pageSize * steps;

						switch (state) {

							case 10:
								// Move backward
								pageSize = -pageSize;
								// NO break !!!
							case 1:
								// Moving forward
								position += pageSize;

								// scrollOffset moves with position, so a forward render, which
								// starts from scrollOffset, follows the jump.
								scrollOffset += pageSize;

								// Both offsets are clamped to 0..length before rounding.
								if (scrollOffset > dataFile.length) {
									scrollOffset = dataFile.length;
								}

								if (position > dataFile.length) {
									position = dataFile.length;
								}

								if (position < 0) {
									position = 0;
								}

								if (scrollOffset < 0) {
									scrollOffset = 0;
								}

								if (pageSize != 0) {
									// Rounds to the nearest 128-byte block: 200 + 64 = 264, and
									// 264 >> 7 = 2 gives 256, while 190 gives 128. A zero move
									// keeps the renderer's exact page edges.
									position = ((position + 64) >> 7) << 7;
									scrollOffset = ((scrollOffset + 64) >> 7) << 7;
								}

								// Show page number
								if (quickPresses != 0) {
									// Page numbers count 128-byte blocks from 1, so position 256
									// shows 3. Clearing dirty skips the numberless popup further
									// down for this move.
									int percent = position / 128 + 1;
									Utils.showPopup(Utils.strings[57] + percent, 0);
									dirty = false;
								}
								break;
							default:
								break;
						}
						// If the renderer is idle, the shared code below starts rendering on this
						// pass; otherwise later passes in subState 1 retry.
						subState = 1;

						if (!pageRenderer.isIdle()) {
							pageRenderer.cancel();
						}

						break;

					case 1:
						break;

					case 2:
						if (pageRenderer.isIdle()) {

							// The exact start and end of the renderer's current page replace the
							// rounded offsets.
							position = pageRenderer.pageStart[pageRenderer.bufferIndex];
							scrollOffset = pageRenderer.pageEnd[pageRenderer.bufferIndex];

							// Draw status bar
							StatusBar.paintBar(pageRenderer.pageGraphics[pageRenderer.bufferIndex], pageRenderer.pageImages[pageRenderer.bufferIndex]);

							// Draw scroll bar
							Graphics g = pageRenderer.pageGraphics[pageRenderer.bufferIndex];
							// Scroll bar width in pixels, at the right edge.
							int width = 3;

							// Drawn only when the file spans more than one 128-byte page, that is,
							// 128 bytes or more.
							if (showScrollbar && (dataFile.length / 128 + 1 > 1)) {
								g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

								temp = screenHeight;
								if (barPosition != 0) {
									temp -= StatusBar.barHeight;
								}
								int yPos = 0;
								if (barPosition == 1) {
									yPos = StatusBar.barHeight;
								}
								// The track is the text area height less 1; for example, height
								// 320 with an 18-pixel bar on top gives 301 pixels starting at y
								// 18.
								int barHeight = temp - 1;

								// Draw a rectangle at the right side
								g.setColor(0xD8D8D8);
								g.fillRect(screenWidth - width, yPos, width, barHeight);

								int pageNo = position / 128 + 1;
								int totalPages = dataFile.length / 128 + 1;

								// Each page gets an equal slice; for a 1000-byte file, 301 / 8 =
								// 37 pixels, so page 3 starts at 18 + 2 * 37 = 92. The last page
								// is pinned to the bottom of the track.
								int indicatorHeight = (barHeight / totalPages);
								int indicatorTop;

								int bottomRowLimit = screenHeight;

								if (barPosition == 2) {
									bottomRowLimit -= StatusBar.barHeight;
								}

								if (pageNo < totalPages) {
									indicatorTop = yPos + (pageNo - 1) * indicatorHeight;
								} else {
									indicatorTop = bottomRowLimit - indicatorHeight - 1;
								}

								// Draw position indicator
								g.setColor(0xA2ADED);
								g.fillRect(screenWidth - width, indicatorTop, width, indicatorHeight);
							}

							Utils.drawBackground(0, 0, pageRenderer.pageImages[pageRenderer.bufferIndex]);

							// Position is rewritten at offset 1 after each page; best follows at
							// offset 5 only when it grows, since writeInt moves on from offset 1.
							if (saveFile != null) {
								synchronized (saveFile) {
									try {
										saveFile.seek(1);
										saveFile.writeInt(position);
										if (position > bestPosition) {
											bestPosition = position;
											saveFile.writeInt(bestPosition);
										}
									} catch (Exception e) {
									}
								}
							}
							// Starts rendering the next page in the direction of travel from the
							// new edges, while the loop returns to idle.
							switch (state) {
								case 1:
								case 11:
									pageRenderer.showPageForward(scrollOffset);
									break;
								case 10:
									pageRenderer.showPageBackward(position);
									break;
								default:
									break;
							}
							state = 0;
							pendingKey = 0;

							frameClock.signal();
							dirty = true;

							// Adds the time from subState 0 to presentation; resetTimer zeroes the
							// total.
							accumulatedTime += System.currentTimeMillis() - frameStartTime;
							continue;
						}
						// While the page is not ready, a new press can cancel or redirect it.
						processPendingInput();
						continue;

					case 3:
						// Holds the lock that paint uses, so paint does not read the back buffer
						// mid-copy.
						synchronized (Utils.lock) {
							backGraphics.setClip(0, 0, screenWidth, screenHeight);
							backGraphics.drawImage(pageRenderer.pageImages[pageRenderer.bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
						}

						Utils.repaintAll();
						state = 0;
						subState = 0;
						frameClock.signal();
						continue;

					default:
						continue;
				}

				// Start rendering the requested page
				temp = dirty ? 1 : 0;

				if (pageRenderer.isIdle()) {
					subState = 2;
					frameClock.signal();

					boolean changed = false;
					switch (state) {
						case 1:
							changed = pageRenderer.showPageForward(scrollOffset);
							break;
						case 10:
							changed = pageRenderer.showPageBackward(position);
							break;
						case 11:
							// State 11 redraws from position, so scrollOffset is reset to match.
							scrollOffset = position;
							changed = pageRenderer.showPageForward(position);
							break;
						default:
							break;
					}

					if (!changed) {
						temp = 0;
					}
				} else {
					// Renderer still busy: subState stays as it is, so the next pass retries
					// unless new input cancels.
					processPendingInput();
				}

				if (temp != 0) {
					Utils.showPopup(Utils.strings[57], 0);
				}

				dirty = false;
			} catch (Exception e) {
				e.printStackTrace();
				// After a fatal error, state 14 matches no case, so later passes do nothing.
				showFatalError(e.toString() + "\n" + e.getMessage());
			}
		}
	}

	// Saves the reading position and mode to the save file
	public final static void saveProgress() {
		// Writes the whole 30-byte header from offset 0 in the layout the loader reads; write
		// errors are ignored, so the progress goes unsaved.
		if (saveFile != null) {
			synchronized (saveFile) {

				try {

					saveFile.seek(0);
					saveFile.writeByte((byte) 0x32);

					// Position
					saveFile.writeInt(position);

					// Best
					saveFile.writeInt(bestPosition);

					// Mode
					saveFile.writeByte(savedMode);

					// Modes additional information
					saveFile.writeInt(savedStats[0]);
					saveFile.writeInt(savedStats[1]);
					saveFile.writeInt(savedStats[2]);
					saveFile.writeInt(savedStats[3]);
					saveFile.writeInt(savedStats[4]);

				} catch (Exception e) {
				}
			}
		}
	}

	// Load specified resource
	public final static void loadResource(String path) {
		// Waits until the renderer is idle before closing both files, then leaves the loading to
		// the run loop by setting state 6 and subState 0 under stateLock.
		Utils.showNotice();

		if (dataFile != null) {
			pageRenderer.waitIdle();

			// We shall release all resources
			dataFile.close();
			if (saveFile != null) {
				saveFile.close();
			}

			dataFile = null;
			saveFile = null;
		}

		// Request loading of the new document
		currentPath = path;
		synchronized (stateLock) {
			state = 6;
			subState = 0;
			frameClock.signal();
		}
	}

	/**
	 * Moves to state 14 first, then reports the message with Utils.phase and the failing state and
	 * subState. The alert stays until it is dismissed and then returns to this canvas. Clearing
	 * loaded makes cleanup skip saving.
	 */
	private void showFatalError(String message) {
		// error
		int failedState = state;
		state = 14;

		try {
			message += ",phase:" + Utils.phase;
			message += ",task:" + failedState + '/' + subState;
			Alert e = new Alert("Fatal error", message, null, AlertType.ERROR);
			e.setTimeout(Alert.FOREVER);
			Display.getDisplay(MIDlet1.instance).setCurrent(e, this);
			loaded = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		frameClock.signal();
	}

	/**
	 * Options are saved only if a document finished loading. The worker is stopped and joined
	 * before the renderer is disposed and the files are closed, so the loop cannot use them
	 * afterwards.
	 */
	public final void cleanup() {
		if (loaded) {
			Storage.flush();
			Utils.saveOptions(false);
		}

		if (gameThread != null) {
			stopRequested = true;
			try {
				// Wakes a waiting loop so it sees stopRequested without waiting out the 500 ms
				// timeout.
				frameClock.signal();
				gameThread.join();
			} catch (Exception e) {
			}
		}

		if (pageRenderer != null) {
			pageRenderer.waitIdle();
			// Releasing all resources
			pageRenderer.dispose();

			pageRenderer = null;
		}

		if (dataFile != null) {
			dataFile.close();
		}
		if (saveFile != null) {
			saveFile.close();
		}
	}

	/**
	 * Draws the back buffer, rotated for the current mode, under Utils.lock. If that runs out of
	 * memory in a non-default mode, the display drops to mode 0 and pendingMode is cleared, so the
	 * next load does not apply that mode again.
	 */
	protected final void paint(Graphics g) {
		try {
			synchronized (Utils.lock) {
				g.drawImage(Utils.rotateImage(currentMode, backBuffer), 0, 0, Graphics.LEFT|Graphics.TOP);
			}

		} catch (OutOfMemoryError t) {

			if (currentMode != 0) {
				// Fall back to the default mode
				setScreenMode((byte) 0, false);
				pendingMode = 0;
			}
		}
	}

	public static void wakeGameLoop() {
		frameClock.signal();
	}

	public static void resetTimer() {
		stateTicks = 0;
		accumulatedTime = 0;
	}

	// Change screen mode.
	public final static void setScreenMode(byte mode, boolean test) {

		// Check if we have to change anything
		if (currentMode != mode) {

			// Does nothing when the mode is unchanged. Otherwise, holding the lock so paint waits,
			// it recreates the back buffer at the canvas size, recomputes menu rows and has the
			// renderer rebuild its buffers, so pageRenderer must already exist.
			synchronized (Utils.lock) {
				currentMode = mode;

				screenHeight = MIDlet1.canvas.getHeight();
				screenWidth = MIDlet1.canvas.getWidth();

				backBuffer = Image.createImage(screenWidth, screenHeight);
				backGraphics = backBuffer.getGraphics();

				MenuScreen.visibleRows = (screenHeight - (MenuScreen.headerHeight << 1)) / (fontHeight + 2);
				pageRenderer.rebuildBuffers();

			}

		}

	}

}
