/*
 * Lays out text read byte by byte from GameCanvas.dataFile into lines and draws them into a small
 * ring of off-screen page images on a low-priority worker thread. A caller asks for a page by file
 * position with showPageForward or showPageBackward. These first cancel and wait out any running
 * render, reuse a slot whose recorded bounds already match, or else pick the next slot and wake
 * the worker through wakeSignal. The worker wraps, hyphenates, justifies and places embedded
 * images, then records the page's start and end positions in pageStart and pageEnd and returns to
 * STATE_IDLE. The fields state, cancelled, targetPage and bufferIndex are shared between the
 * caller and the worker, and waitIdle is the handshake between them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageRenderer implements Runnable 
{
    /**
     * Marks a slot in pageStart and pageEnd that holds no rendered page; findBuffer is given
     * EMPTY_SLOT - 1 for a key that must not match, so empty slots are never found by that key.
     */
    private final static int EMPTY_SLOT = -1;
    
    private final static int STATE_IDLE = 0;
    private final static int STATE_RENDERING_FORWARD = 1;
    private final static int STATE_RENDERING_BACKWARD = 2;
    /**
     * Upper bound only: the constructor may keep fewer slots when free memory is low.
     */
    private final static int PAGE_BUFFER_COUNT = 4;
    
    /**
     * Sizes both the line buffer and the image-name buffer; lines are cut once bufLen passes 95
     * and justifyLine stops inserting at 95, which leaves headroom for the byte being read and the
     * shifted tail.
     */
    private final static int BUF_LEN = 100;

    /**
     * Slots actually allocated, from 1 to PAGE_BUFFER_COUNT; every loop over the page arrays uses
     * this, not the array length.
     */
    private int bufferCount;
    /**
     * File positions bounding the page held in each slot; a forward render stores targetPage as
     * the start, a backward render stores it as the end.
     */
    public int[] pageStart;
    public int[] pageEnd;
    public Image[] pageImages;
    public Graphics[] pageGraphics;
    /**
     * Slot being rendered or last matched; the forward path moves it up and the backward path
     * moves it down, wrapping at bufferCount.
     */
    public int bufferIndex;
    public UiElement document;
    /**
     * Rows of text per page, recomputed by computeLinesPerPage whenever the document or the
     * buffers change.
     */
    public static int linesPerPage;
    private static int lineHeight;
    /**
     * Set by waitIdle and cancel and checked by the render loop before each byte, so a running
     * render stops early and leaves its slot empty.
     */
    private boolean cancelled;
    private boolean stopped;
    /**
     * Written by both the caller (through setState) and the worker; waitIdle polls it until the
     * worker sets STATE_IDLE.
     */
    private int state;
    /**
     * File position where a forward render begins or a backward render ends; run clamps it to the
     * file length.
     */
    private int targetPage;
    /**
     * Indexed by unsigned byte value; true marks bytes after which a word may be split with a
     * hyphen.
     */
    private boolean[] breakable;
    private int hyphenWidth;
    private Thread worker;
    /**
     * Index in the line buffer where the current line will be cut; justifyLine moves it when it
     * inserts spaces at or before it.
     */
    private int breakPos;
    private Signal wakeSignal;
    
    /**
     * Allocates the page images (width rounded up by AppUtils.roundUpTo8), then starts the worker,
     * which blocks until the first request.
     */
    public PageRenderer(int imgWidth, int imgHeight) 
    {
        bufferCount = PAGE_BUFFER_COUNT;
        pageStart = new int[bufferCount];
        pageEnd = new int[bufferCount];
        pageImages = new Image[bufferCount];
        pageGraphics = new Graphics[bufferCount];
        breakable = new boolean[256];
        AppUtils.collectGarbageIfLow();
        wakeSignal = new Signal();
        cancelled = false;
        stopped = false;
        state = STATE_IDLE;
        for (int i = 0; i < bufferCount; i++) 
        {
            pageImages[i] = Image.createImage(AppUtils.roundUpTo8(imgWidth), imgHeight);
            pageGraphics[i] = pageImages[i].getGraphics();
            // Keep fewer page buffers when memory runs short
            if (i > 0 && Runtime.getRuntime().freeMemory() < 409600 + (imgWidth * imgHeight << 2) * 3) 
            {
                System.gc();
                if (Runtime.getRuntime().freeMemory() < 409600 + (imgWidth * imgHeight << 2) * 3) 
                {
                    // The image just created at index i is kept, so stopping at i = 2 leaves three
                    // buffers.
                    bufferCount = i + 1;
                    break;
                }
            }
        }
        // Every slot starts empty, so findBuffer cannot match an unrendered image.
        resetPages();
        worker = new Thread(this);
        worker.start();
        // The worker's first action is to wake the game loop and then wait on wakeSignal.
        worker.setPriority(Thread.MIN_PRIORITY);
    }
    
    /**
     * The state is stored before signalling, because the worker reads state right after its wait
     * returns.
     */
    private void setState(final int state) 
    {
        this.state = state;
        wakeSignal.signal();
    }
    
    /**
     * Only the recorded bounds are cleared; the images keep their old pixels but can no longer be
     * matched by findBuffer.
     */
    public final void resetPages() 
    {
        for (int i = 0; i < bufferCount; ++i) 
        {
            pageStart[i] = EMPTY_SLOT;
            pageEnd[i] = EMPTY_SLOT;
        }
    }

    /**
     * Requires document to be set. The extra lineSpacing lets the last line drop its spacing.
     * Example: screenHeight 320, spacing 2, height 16, no bar and no gap give 323 / 18 = 17 lines.
     */
    private final void computeLinesPerPage() {
        int usableHeight = GameCanvas.screenHeight + 1 + GameCanvas.lineSpacing;
        // Any nonzero bar position costs the bar height plus one pixel.
        if (GameCanvas.barPosition != 0) {
            usableHeight -= StatusBar.barHeight + 1;
        }
        if (GameCanvas.topGap) {
            --usableHeight;
        }
        PageRenderer.lineHeight = this.document.height + GameCanvas.lineSpacing;
        PageRenderer.linesPerPage = usableHeight / PageRenderer.lineHeight;
    }
    
    public final void setDocument(final UiElement doc) 
    {
        // A null argument keeps the current document, so one must already be set in that case.
        if (doc != null) 
            this.document = doc;
            
        // Width of the hyphen byte, reserved when choosing a hyphenation point so the added hyphen
        // still fits on the line.
        hyphenWidth = document.byteWidth((byte)45);
        for (int i = 0; i < 256; ++i) 
        {
            breakable[i] = false;
        }
        
        byte[] breakableChars = null;
        // A codeTable of 0 means no table; otherwise the value is a 1-based index into
        // ScreenHost.codeTables.
        if (document.codeTable > 0) 
        {
            breakableChars = ScreenHost.codeTables[document.codeTable - 1];
        }
        
        // Characters above 0x7F are mapped through the document's code table
        for (int i = 0, len = Utils.strings[98].length(); i < len; ++i) 
        {
            char ch;
            // Without a code table each character indexes breakable directly, so the characters
            // must be below 256. With a table, a character of 128 or more is looked up among the
            // table's first 128 entries, and a match at j marks byte j + 128. A character with no
            // match marks nothing.
            if ((ch = Utils.strings[98].charAt(i)) < 128 || breakableChars == null) 
            {
                breakable[ch] = true;
            }
            else 
            {
                for (int j = 0; j < 128; ++j) 
                {
                    if ((breakableChars[j] & 0xFF) == ch) 
                    {
                        breakable[j + 128] = true;
                        break;
                    }
                }
            }
        }
        // The line height depends on the document's font height, so rows are recounted and cached
        // pages, laid out for the old layout, are dropped.
        computeLinesPerPage();
        resetPages();
    }
    
    /**
     * Returns true when a forward render was started or is already running for requestPos. Returns
     * false when a slot already holds a page starting there, and bufferIndex then points at that
     * slot.
     */
    public final boolean showPageForward(final int requestPos) 
    {
        // A repeated request for the page already being rendered forward leaves that render
        // running instead of restarting it.
        if (state == STATE_RENDERING_FORWARD && targetPage == requestPos && !cancelled) 
            return true;
            
        // Any other render is cancelled and allowed to finish before the shared fields are
        // changed.
        waitIdle();
        
        // The end key EMPTY_SLOT - 1 matches nothing, so only a slot whose page starts at
        // requestPos counts.
        if (findBuffer(requestPos, EMPTY_SLOT - 1)) 
            return false;
            
        // Ring step: with four buffers, slot 3 wraps to slot 0.
        if (++bufferIndex == bufferCount) 
            bufferIndex = 0;
            
        targetPage = requestPos;
        cancelled = false;
        setState(STATE_RENDERING_FORWARD);
        return true;
    }
    
    /**
     * Mirror of showPageForward for the page that ends at requestPos. The worker reads backward
     * from that position and fills rows bottom up.
     */
    public final boolean showPageBackward(final int requestPos) 
    {
        if (state == STATE_RENDERING_BACKWARD && targetPage == requestPos && !cancelled) 
        {
            return true;
        }

        waitIdle();

        // Only the end bound is matched here; findBuffer skips slots whose start equals their end.
        if (findBuffer(EMPTY_SLOT - 1, requestPos)) {
            return false;
        }

        // Ring step down: slot 0 wraps to bufferCount - 1.
        if (--bufferIndex < 0) {
            bufferIndex = bufferCount - 1;
        }

        targetPage = requestPos;
        cancelled = false;
        setState(STATE_RENDERING_BACKWARD);
        return true;
    }
    
    /**
     * Sets cancelled first so the render loop leaves at its next check, and cancels the data file
     * so a pending read can return. It then polls the state every 50 ms. Any exception, including
     * an interrupted sleep, ends the wait early.
     */
    public final void waitIdle() 
    {
        cancelled = true;
        try 
        {
            if (GameCanvas.dataFile != null) 
            {
                GameCanvas.dataFile.cancel();
            }
            while (state != STATE_IDLE) 
            {
                Thread.sleep(50L);
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike waitIdle this does not wait, and it requires GameCanvas.dataFile to be non-null.
     */
    public final void cancel() 
    {
        cancelled = true;
        GameCanvas.dataFile.cancel();
    }

    // Justifies a line by doubling spaces; returns the number of inserted spaces
    private int justifyLine(final byte[] buf, int lineEnd, int bufLen, final int maxWidth, final int spaceWidth) {
        // Width is measured over buf[0..lineEnd), which for the hyphen branch of run includes the
        // hyphen.
        int lineWidth = document.bytesWidth(buf, lineEnd);
        int inserted = 0;
        // Trailing spaces are excluded from the width and the scan, though the bytes stay in the
        // buffer.
        while (lineEnd > 0 && buf[lineEnd - 1] == ' ') {
            --lineEnd;
            lineWidth -= spaceWidth;
        }
        int passes = 0;
        int pos;
        // Leading spaces are skipped, so indentation is never widened; every round restarts from
        // markerPos.
        for (pos = 0; pos < lineEnd && buf[pos] == ' '; ++pos) {}
        final int markerPos = pos;
        // One space per step while another fits. Example: width 88, space 4, limit 100 gives three
        // insertions (92, 96, 100), and the fourth would reach 104.
        while (lineWidth + spaceWidth <= maxWidth && bufLen < 95) {
            while (pos < lineEnd && buf[pos] != ' ') {
                ++pos;
            }
            if (pos != lineEnd) {
                // The copy runs through index bufLen, the byte just read, which is not yet part of
                // the line; the bufLen < 95 bound keeps pos + 1 + tailLen inside the 100-byte
                // buffer.
                final int tailLen = bufLen - pos + 1;
                if (tailLen > 0) {
                    System.arraycopy(buf, pos, buf, pos + 1, tailLen);
                }
                ++lineEnd;
                ++bufLen;
                ++inserted;
                // Keeps breakPos on the same byte after the shift.
                if (pos <= this.breakPos) {
                    ++this.breakPos;
                }
                // The whole gap is skipped, so each gap gains at most one space per round.
                while (pos < lineEnd && buf[pos] == ' ') {
                    ++pos;
                }
                if (pos >= lineEnd) {
                    pos = markerPos;
                }
                lineWidth += spaceWidth;
                continue;
            }
            // Each round through all gaps ends here at the last word, so no gap gains more than
            // three spaces, and a line without interior gaps ends after three empty rounds.
            if (++passes == 3) {
                break;
            }
            pos = markerPos;
        }
        return inserted;
    }
    
    /**
     * Worker loop: waits for a signal, renders one page into pageImages[bufferIndex] for a forward
     * or backward request, records its bounds and returns to idle. It exits when dispose sets
     * stopped.
     */
    public final void run() 
    {
        // Holds the line being built plus any bytes carried over from the previous cut; the
        // hyphenation flags live outside the loop and persist across requests.
        final byte[] lineBuf = new byte[BUF_LEN];
        boolean hyphenated = false;
        boolean savedHyphenated = false;
        try 
        {
            while (!stopped) 
            {
                // Runs before every wait, including just after a page finishes.
                GameCanvas.wakeGameLoop();
                // In practice this waits until setState or dispose signals.
                wakeSignal.await(Integer.MAX_VALUE);
                // STATE_IDLE has no case, so the loop simply goes back to waiting.
                switch (state) 
                {
                    case STATE_RENDERING_FORWARD:
                    case STATE_RENDERING_BACKWARD: {
                        // A target past the end is clamped to the length; a forward request at the
                        // length draws only the EOF marker below.
                        if (targetPage >= GameCanvas.dataFile.length) {
                            targetPage = GameCanvas.dataFile.length;
                        }
                        GameCanvas.dataFile.setPosition(targetPage);
                        
                        int number_of_lines_written_to_page_so_far = 0;
                        int bufLen = 0;
                        breakPos = 0;
                        int savedBreakPos = 0;
                        int current_line_length_in_pixels = 0;
                        int space_length_in_pixels = document.byteWidth((byte)' ');
                        // Only a negative width is replaced; a zero width stays zero.
                        if (space_length_in_pixels < 0) {
                            space_length_in_pixels = 1;
                        }
                        final int number_of_pixels_to_reserve_at_the_end_of_line = GameCanvas.showScrollbar ? 3 : 0;
                        final int indentPixels = GameCanvas.leftMargin ? 1 : 0;
                        int y_offset = GameCanvas.topGap ? 1 : 0;
                        if (GameCanvas.barPosition == 1) {
                            y_offset += StatusBar.barHeight + 1;
                        }
                        // Example: screen width 240 with scrollbar and left margin gives 240 - 3 -
                        // 1 = 236 pixels for text.
                        final int available_screen_width_in_pixels = GameCanvas.screenWidth - number_of_pixels_to_reserve_at_the_end_of_line - indentPixels;
                        boolean ignore_space_occurred = false;
                        boolean lastWasSpace = false;
                        boolean pageFull = false;
                        boolean endOfFile = false;
                        boolean afterLineBreak = false;
                        final boolean isForward = state == STATE_RENDERING_FORWARD;
                        boolean sentenceBreak = false;
                        Image pendingImage = null;
                        int imageHeight = 24;
                        boolean imageFailed = false;
                        int imageStartPos = 0;
                        // Striped background: bands of lineHeight alternate between the two
                        // palette colours. Each band is drawn one pixel taller so it meets the
                        // next, and bands start below a top status bar.
                        if (document.fontType == 0 && !GameCanvas.invertColors && GameCanvas.backgroundColor != GameCanvas.stripeColor) 
                        {
                            final Graphics g = pageGraphics[bufferIndex];
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            int stripeY = 0;
                            if (GameCanvas.barPosition == 1) {
                                stripeY += StatusBar.barHeight;
                            }
                            int stripeIndex = 0;
                            while (stripeY < GameCanvas.screenHeight) {
                                if ((stripeIndex & 0x1) == 0x0) {
                                    g.setColor(AppUtils.colorPalette[GameCanvas.backgroundColor]);
                                }
                                else {
                                    g.setColor(AppUtils.colorPalette[GameCanvas.stripeColor]);
                                }
                                g.fillRect(0, stripeY, GameCanvas.screenWidth, PageRenderer.lineHeight + 1);
                                stripeY += PageRenderer.lineHeight;
                                // Only the first band is shifted by the one-pixel top gap,
                                // matching the text rows.
                                if (stripeIndex == 0 && GameCanvas.topGap) {
                                    ++stripeY;
                                }
                                ++stripeIndex;
                            }
                        }
                        else {
                            AppUtils.fillBackground(pageImages[bufferIndex], pageGraphics[bufferIndex], document.backgroundColor);
                        }
                        pageGraphics[bufferIndex].setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (GameCanvas.dataFile.length == targetPage && isForward) {
                            document.drawText(pageGraphics[bufferIndex], 0, y_offset, "EOF");
                        }
                        else {
                            // Each pass reads one byte into lineBuf[bufLen] and either discards
                            // it, keeps it, or uses it to end a line.
                            while (number_of_lines_written_to_page_so_far < PageRenderer.linesPerPage && !cancelled && !pageFull && !endOfFile) 
                            {
                                if (isForward) 
                                {
                                    // A pending sentence break puts one space before the next
                                    // byte, so the following sentence starts one space in.
                                    if (sentenceBreak) 
                                    {
                                        lineBuf[bufLen] = 32;
                                        ++bufLen;
                                        sentenceBreak = false;
                                        current_line_length_in_pixels += document.byteWidth((byte)32);
                                    }
                                    endOfFile = !GameCanvas.dataFile.readInto(lineBuf, bufLen);
                                }
                                else {
                                    // Backward reading fills the buffer in reverse text order;
                                    // lines are later drawn with the reverse flag set.
                                    endOfFile = !GameCanvas.dataFile.readPreviousInto(lineBuf, bufLen);
                                }
                                if (!endOfFile) 
                                {
                                    boolean skipChar = false;
                                    boolean keepNewline = true;
                                    // A hyphen at the end of a source line joins the word halves
                                    if (GameCanvas.joinHyphenatedLines && lineBuf[bufLen] == 13 && bufLen > 0 && lineBuf[bufLen - 1] == 45) {
                                        // The hyphen is dropped and the line end becomes a skipped
                                        // LF. With hyphenation on, the joint becomes a hyphenated
                                        // break point; otherwise the break point saved before the
                                        // hyphen is restored.
                                        --bufLen;
                                        lineBuf[bufLen] = 10;
                                        if (!GameCanvas.hyphenation) {
                                            breakPos = savedBreakPos;
                                            hyphenated = savedHyphenated;
                                        }
                                        else {
                                            savedBreakPos = breakPos;
                                            savedHyphenated = hyphenated;
                                            breakPos = bufLen;
                                            hyphenated = true;
                                        }
                                    }
                                    else if (lineBuf[bufLen] == 10 && !afterLineBreak) {
                                        lineBuf[bufLen] = 13;
                                        keepNewline = false;
                                    }
                                    if (lineBuf[bufLen] == 10 || lineBuf[bufLen] == 0) {
                                        skipChar = true;
                                    }
                                    else if (lineBuf[bufLen] == 12) {
                                        pageFull = true;
                                        lineBuf[bufLen] = 13;
                                    }
                                    else if (lineBuf[bufLen] == 9) {
                                        lineBuf[bufLen] = 32;
                                        ignore_space_occurred = false;
                                    }
                                    else if (lineBuf[bufLen] == 13) {
                                        afterLineBreak = keepNewline;
                                        // A period at the line end starts a sentence break unless
                                        // the byte before it lies in '.'..'9': "end." qualifies,
                                        // "item 2." does not.
                                        if (GameCanvas.sentenceBreaks && bufLen > 1 && lineBuf[bufLen - 1] == 46 && (lineBuf[bufLen - 2] < 46 || lineBuf[bufLen - 2] > 57)) {
                                            sentenceBreak = true;
                                            skipChar = false;
                                        }
                                        else if (GameCanvas.joinLines) {
                                            // The first line end is turned into a space. A second
                                            // one with only spaces between is kept as a real
                                            // break, so a blank line separates paragraphs.
                                            if (!ignore_space_occurred) {
                                                lineBuf[bufLen] = 32;
                                                ignore_space_occurred = true;
                                            }
                                            else if (ignore_space_occurred) {
                                                ignore_space_occurred = true;
                                                if (GameCanvas.sentenceBreaks) {
                                                    sentenceBreak = true;
                                                }
                                            }
                                            else {
                                                skipChar = true;
                                            }
                                        }
                                        else if (GameCanvas.sentenceBreaks) {
                                            sentenceBreak = true;
                                        }
                                    }
                                    else {
                                        // Any byte other than a space ends a run of joined line
                                        // ends.
                                        if (lineBuf[bufLen] != 32) {
                                            ignore_space_occurred = false;
                                        }
                                        afterLineBreak = false;
                                    }
                                    // A space after a sentence-ending period is turned into a line
                                    // end, so each sentence starts on a new line.
                                    if (GameCanvas.sentenceBreaks && lineBuf[bufLen] == 32 && bufLen > 1 && lineBuf[bufLen - 1] == 46 && (lineBuf[bufLen - 2] < 46 || lineBuf[bufLen - 2] > 57)) {
                                        lineBuf[bufLen] = 13;
                                        sentenceBreak = true;
                                        skipChar = false;
                                    }
                                    if (!skipChar) 
                                    {
                                        // With collapseSpaces, a space at the start of the buffer
                                        // or after another space is dropped.
                                        if (GameCanvas.collapseSpaces && lineBuf[bufLen] == 32) {
                                            if (bufLen == 0) {
                                                skipChar = true;
                                            }
                                            else if (lastWasSpace) {
                                                skipChar = true;
                                            }
                                            else {
                                                lastWasSpace = true;
                                            }
                                        }
                                        else {
                                            lastWasSpace = false;
                                        }
                                    }
                                    // A marker that closes a name in the current reading direction
                                    // (2 forward, 1 backward) is discarded; the opening marker is
                                    // handled just below.
                                    if ((lineBuf[bufLen] == 1 && !isForward) || (lineBuf[bufLen] == 2 && isForward)) {
                                        lineBuf[bufLen] = 10;
                                        skipChar = true;
                                    }
                                    // Bytes 1 and 2 enclose the name of an embedded image
                                    if (lineBuf[bufLen] == 1 || lineBuf[bufLen] == 2) 
                                    {
                                        // Position of the opening marker itself, used to re-read
                                        // the image on the next page if it does not fit here.
                                        imageStartPos = (isForward ? GameCanvas.dataFile.getPosition() - 1 : (GameCanvas.dataFile.getPosition() + 1));
                                        
                                        final byte[] nameBuf = new byte[BUF_LEN];
                                        int nameLen = 0;
                                        // The name runs until the closing marker, the end of the
                                        // file or 100 bytes; the closing marker is consumed.
                                        while (nameLen < BUF_LEN) 
                                        {
                                            boolean nameByteRead;
                                            if (isForward) {
                                                nameByteRead = GameCanvas.dataFile.readInto(nameBuf, nameLen);
                                            }
                                            else {
                                                nameByteRead = GameCanvas.dataFile.readPreviousInto(nameBuf, nameLen);
                                            }
                                            if (!nameByteRead || nameBuf[nameLen] == 1 || nameBuf[nameLen] == 2) {
                                                break;
                                            }
                                            ++nameLen;
                                        }
                                        final String imageName = ScreenHost.toText(0, false, (byte)0, nameBuf, 0, nameLen, !isForward);
                                        try {
                                            // Only OutOfMemoryError is caught; a failed load then
                                            // draws a placeholder 24 pixels tall.
                                            pendingImage = AppUtils.loadImage("resource:res/" + imageName);
                                            pendingImage.getWidth();
                                            imageHeight = pendingImage.getHeight();
                                        }
                                        catch (OutOfMemoryError error) {
                                            imageFailed = true;
                                            imageHeight = 24;
                                        }
                                        // The marker becomes a line end at the current position,
                                        // so the text before it is flushed and the image is placed
                                        // after that line.
                                        breakPos = bufLen;
                                        lineBuf[bufLen] = 13;
                                        skipChar = false;
                                    }
                                    if (!skipChar) {
                                        // Hyphenation point before the current byte when the
                                        // previous byte is breakable, the one before that is not a
                                        // space, and the hyphen still fits in the remaining width.
                                        if (GameCanvas.hyphenation && bufLen > 1 && breakable[lineBuf[bufLen - 1] & 0xFF] && lineBuf[bufLen - 2] != 32 && current_line_length_in_pixels < available_screen_width_in_pixels - hyphenWidth) 
                                        {
                                            savedBreakPos = breakPos;
                                            savedHyphenated = hyphenated;
                                            breakPos = bufLen;
                                            hyphenated = true;
                                        }
                                        // Spaces and line ends are always break points. Reading
                                        // backward, a break before punctuation keeps the mark on
                                        // the earlier line with its word.
                                        if (lineBuf[bufLen] == 32 || lineBuf[bufLen] == 13 || (!isForward && (lineBuf[bufLen] == 46 || lineBuf[bufLen] == 44 || lineBuf[bufLen] == 45 || lineBuf[bufLen] == 63))) 
                                        {
                                            savedBreakPos = breakPos;
                                            savedHyphenated = hyphenated;
                                            breakPos = bufLen;
                                            hyphenated = false;
                                        }
                                        current_line_length_in_pixels += document.byteWidth(lineBuf[bufLen]);
                                        // A line ends on more than 95 bytes, on overflowing the
                                        // width, or at a line end.
                                        if (bufLen > 95 || current_line_length_in_pixels > available_screen_width_in_pixels || lineBuf[bufLen] == 13) 
                                        {
                                            int lineEnd;
                                            // Without a break point (index 0 counts as none), the
                                            // word is cut hard at the current byte.
                                            if (breakPos > 0) {
                                                lineEnd = breakPos;
                                            }
                                            else {
                                                lineEnd = bufLen;
                                                breakPos = bufLen;
                                            }
                                            if (isForward) 
                                            {
                                                final int lineY = number_of_lines_written_to_page_so_far * PageRenderer.lineHeight + y_offset;
                                                if (breakPos > 0 && hyphenated) 
                                                {
                                                    // The hyphen briefly replaces the byte at lineEnd
                                                    // and takes part in justifying and drawing.
                                                    // justifyLine shifts the hyphen right, so lineEnd
                                                    // moves with it before the byte is restored.
                                                    final byte savedChar = lineBuf[lineEnd];
                                                    lineBuf[lineEnd] = 45;
                                                    if (GameCanvas.justify && !sentenceBreak) 
                                                    {
                                                        // lineEnd + 1 includes the hyphen, so justification
                                                        // accounts for its width.
                                                        final int inserted = justifyLine(lineBuf, lineEnd + 1, bufLen, available_screen_width_in_pixels, space_length_in_pixels);
                                                        lineEnd += inserted;
                                                        bufLen += inserted;
                                                    }
                                                    document.drawBytes(pageGraphics[bufferIndex], indentPixels, lineY, lineBuf, 0, lineEnd + 1, false);
                                                    lineBuf[lineEnd] = savedChar;
                                                }
                                                else {
                                                    if (GameCanvas.justify && !sentenceBreak) 
                                                    {
                                                        final int inserted = justifyLine(lineBuf, lineEnd, bufLen, available_screen_width_in_pixels, space_length_in_pixels);
                                                        lineEnd += inserted;
                                                        bufLen += inserted;
                                                    }
                                                    document.drawBytes(pageGraphics[bufferIndex], indentPixels, lineY, lineBuf, 0, lineEnd, false);
                                                }
                                            }
                                            else {
                                                // Backward pages fill from the bottom row up: the
                                                // first line read goes to row linesPerPage - 1.
                                                final int lineY = (PageRenderer.linesPerPage - number_of_lines_written_to_page_so_far - 1) * PageRenderer.lineHeight + y_offset;
                                                if (breakPos > 0 && hyphenated) 
                                                {
                                                    document.drawBytes(pageGraphics[bufferIndex], indentPixels, lineY, lineBuf, 0, lineEnd + 1, true);
                                                    // Written after drawing, so the hyphen leads the
                                                    // carried-over bytes and, drawn in reverse, ends the
                                                    // earlier line in text order.
                                                    lineBuf[lineEnd] = 45;
                                                }
                                                else {
                                                    // Backward lines are not justified; only one
                                                    // trailing space is dropped.
                                                    if (lineEnd > 0 && lineBuf[lineEnd - 1] == 32) {
                                                        --lineEnd;
                                                    }
                                                    document.drawBytes(pageGraphics[bufferIndex], indentPixels, lineY, lineBuf, 0, lineEnd, true);
                                                }
                                            }
                                            if (pendingImage != null || imageFailed) 
                                            {
                                                // A marker at the start of the line leaves it empty,
                                                // so that line is not counted; the later increment
                                                // cancels this.
                                                if (bufLen == 0) {
                                                    --number_of_lines_written_to_page_so_far;
                                                }
                                                // Equals h / lineHeight + 1 rounded down: height 24
                                                // with lineHeight 18 gives 42 / 18 = 2 rows, and
                                                // height 36 gives 3.
                                                final int imageLines = (imageHeight + PageRenderer.lineHeight - 1 + 1) / PageRenderer.lineHeight;
                                                // A page that already has text and would fill to its
                                                // last row ends here; on an empty page the image is
                                                // drawn even if taller.
                                                if (number_of_lines_written_to_page_so_far > 0 && number_of_lines_written_to_page_so_far + imageLines >= PageRenderer.linesPerPage) 
                                                {
                                                    // Image does not fit; it starts the next page
                                                    GameCanvas.dataFile.setPosition(imageStartPos);
                                                    pageFull = true;
                                                }
                                                else 
                                                {
                                                    // Centres the image vertically in its rows: 2 rows
                                                    // of 18 for a height of 24 gives (36 - 24) / 2 = 6.
                                                    final int imageOffset = (imageLines * PageRenderer.lineHeight - imageHeight) / 2;
                                                    int imageY;
                                                    if (isForward) {
                                                        // Forward images go in the row below the line just
                                                        // drawn; backward images take the rows above it.
                                                        imageY = (number_of_lines_written_to_page_so_far + 1) * PageRenderer.lineHeight + y_offset + imageOffset;
                                                    }
                                                    else {
                                                        imageY = (PageRenderer.linesPerPage - number_of_lines_written_to_page_so_far - 1 - imageLines) * PageRenderer.lineHeight + y_offset + imageOffset;
                                                    }
                                                    pageGraphics[bufferIndex].setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                                    if (!imageFailed) {
                                                        // Centres the image over the text area.
                                                        pageGraphics[bufferIndex].drawImage(pendingImage, available_screen_width_in_pixels / 2 + indentPixels, imageY, Graphics.HCENTER | Graphics.TOP);
                                                    }
                                                    else {
                                                        // Placeholder frame for an image that could not be loaded
                                                        pageGraphics[bufferIndex].setColor(255, 0, 0);
                                                        // 62 by 22 box with both diagonals, centred by
                                                        // subtracting half its width.
                                                        final int frameX = available_screen_width_in_pixels / 2 + indentPixels - 31;
                                                        pageGraphics[bufferIndex].drawRect(frameX, imageY, 62, 22);
                                                        pageGraphics[bufferIndex].drawLine(frameX, imageY, frameX + 62, imageY + 22);
                                                        pageGraphics[bufferIndex].drawLine(frameX, imageY + 22, frameX + 62, imageY);
                                                    }
                                                    number_of_lines_written_to_page_so_far += imageLines;
                                                    pendingImage = null;
                                                    imageFailed = false;
                                                }
                                            }
                                            // A break at a space or line end drops that byte from
                                            // the carried-over text.
                                            if (lineBuf[breakPos] == 32 || lineBuf[breakPos] == 13) {
                                                ++breakPos;
                                            }
                                            // Bytes from breakPos through the current index are
                                            // carried over. Example: bufLen 40 with a space at 31
                                            // moves 40 + 1 - 32 = 9 bytes to the front.
                                            bufLen = bufLen + 1 - breakPos;
                                            if (bufLen > 0) {
                                                System.arraycopy(lineBuf, breakPos, lineBuf, 0, bufLen);
                                            }
                                            ++number_of_lines_written_to_page_so_far;
                                            // The carried-over bytes start the next line's width.
                                            current_line_length_in_pixels = document.bytesWidth(lineBuf, bufLen);
                                            breakPos = 0;
                                            savedBreakPos = 0;
                                            lastWasSpace = false;
                                        }
                                        else {
                                            // Forward reading breaks after punctuation, keeping it
                                            // on the current line.
                                            if (isForward && (lineBuf[bufLen] == 46 || lineBuf[bufLen] == 44 || lineBuf[bufLen] == 45 || lineBuf[bufLen] == 63)) 
                                            {
                                                savedBreakPos = breakPos;
                                                savedHyphenated = hyphenated;
                                                breakPos = bufLen + 1;
                                                hyphenated = false;
                                            }
                                            ++bufLen;
                                        }
                                    }
                                }
                            }
                        }
                        if (!cancelled) 
                        {
                            // If rows remain, the leftover bytes are drawn as the last line.
                            // Otherwise the file is moved back over them, so the next page
                            // re-reads them.
                            if (number_of_lines_written_to_page_so_far < PageRenderer.linesPerPage && !pageFull) 
                            {
                                final int lineIndex = isForward ? number_of_lines_written_to_page_so_far : (PageRenderer.linesPerPage - number_of_lines_written_to_page_so_far - 1);
                                document.drawBytes(pageGraphics[bufferIndex], indentPixels, lineIndex * PageRenderer.lineHeight + y_offset, lineBuf, 0, bufLen, !isForward);
                            }
                            else if (isForward) {
                                GameCanvas.dataFile.setPosition(GameCanvas.dataFile.getPosition() - bufLen);
                            }
                            else {
                                GameCanvas.dataFile.setPosition(GameCanvas.dataFile.getPosition() + bufLen);
                            }
                            if (isForward) 
                            {
                                // Bounds used later by findBuffer, showPageForward and pushBack to
                                // reuse this slot.
                                pageStart[bufferIndex] = targetPage;
                                pageEnd[bufferIndex] = GameCanvas.dataFile.getPosition();
                            }
                            else {
                                pageEnd[bufferIndex] = targetPage;
                                pageStart[bufferIndex] = GameCanvas.dataFile.getPosition();
                            }
                        }
                        else {
                            // A cancelled render leaves a partial image, so its slot is marked
                            // empty.
                            pageStart[bufferIndex] = EMPTY_SLOT;
                            pageEnd[bufferIndex] = EMPTY_SLOT;
                        }
                        // A backward render that reached the file start is redone forward from 0
                        // into the same slot, so the first page is laid out top down; waitIdle
                        // keeps waiting through it.
                        if (state == STATE_RENDERING_BACKWARD && pageStart[bufferIndex] == 0) 
                        {
                            setState(STATE_RENDERING_FORWARD);
                            targetPage = 0;
                        }
                        else {
                            // Setting idle lets waitIdle return.
                            setState(STATE_IDLE);
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stops the worker after any render finishes; the signal releases its wait so it can see
     * stopped and exit, and join waits for that.
     */
    public final void dispose() 
    {
        waitIdle();
        stopped = true;
        try 
        {
            wakeSignal.signal();
            worker.join();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Picks the first slot whose start equals pageStartKey or whose end equals pageEndKey. An end
     * match requires start differing from end, which excludes empty slots (-1 and -1). On a match
     * bufferIndex is set.
     */
    private boolean findBuffer(final int pageStartKey, final int pageEndKey) 
    {
        for (byte i = 0; i < bufferCount; ++i) 
        {
            if ((pageStart[i] == pageStartKey || (pageEnd[i] == pageEndKey && pageStart[i] != pageEnd[i])) ) 
            {
                bufferIndex = i;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clears the slot just before the one holding the page starting at targetPage and returns its
     * index. Found at 2 clears 1; found at 0 with four buffers clears 3; if no page matches, the
     * slot before the current bufferIndex is cleared.
     */
    public final int pushBack(final int targetPage) {
        waitIdle();
        findBuffer(targetPage, EMPTY_SLOT - 1);
        if (--bufferIndex < 0) {
            bufferIndex = bufferCount - 1;
        }
        pageStart[bufferIndex] = EMPTY_SLOT;
        pageEnd[bufferIndex] = EMPTY_SLOT;
        return bufferIndex;
    }
    
    public final boolean isIdle() 
    {
        if (state == STATE_IDLE)
            return true;
        return false;
    }
    
    /**
     * Recreates every page image at the current screen size after any render stops, keeping the
     * same slot count. The old images are released first, before the new ones are allocated.
     */
    public final void rebuildBuffers() 
    {
        this.waitIdle();
        for (int i = 0; i < bufferCount; ++i) 
        {
            pageImages[i] = null;
            pageGraphics[i] = null;
        }
        for (int i = 0; i < bufferCount; ++i) 
        {
            pageImages[i] = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            pageGraphics[i] = pageImages[i].getGraphics();
        }
        // Sizes may have changed, so rows are recounted and all cached bounds are dropped.
        this.computeLinesPerPage();
        this.resetPages();
    }
}
