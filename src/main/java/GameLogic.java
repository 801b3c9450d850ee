import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base MIDlet that owns the game thread, the menu overlay, the text table and the settings buffer
 * kept in RMS.
 */
public class GameLogic extends MIDlet implements Runnable {

    /** Main game loop thread. */
    Thread gameThread;

    /** Base game state container and canvas. */
    GameScreen2 canvas = null;
    boolean quit = false;
    /**
     * Written by the MIDlet lifecycle thread and read by the game thread on every loop pass, hence
     * volatile.
     */
    volatile boolean paused = false;
    long frameStart;
    long lastTick;
    int sleepMs;

    int seedIndex = 0;

    /**
     * Five-slot state for nextRandom; scrambleSeeds mixes the launch time into it once.
     */
    int seeds[] = new int[] { 440777937, 1385877358, -210086711, 541049956, 838251821 };

    static final int STATE_IDLE = 0;
    static final int STATE_PHASE_1 = 1;
    static final int STATE_PHASE_2 = 2;
    static final int STATE_PHASE_3 = 3;
    static final int STATE_PHASE_4 = 4;
    static final int STATE_PHASE_5 = 5;
    static final int STATE_PHASE_6 = 6;
    static final int STATE_PHASE_7 = 7;
    static final int STATE_PHASE_8 = 8;
    static final int STATE_PHASE_9 = 9;
    static final int STATE_PHASE_10 = 10;
    static final int STATE_LOGO = 11;
    static final int STATE_PHASE_12 = 12;

    int keyState;
    int moveY;
    int moveX;
    int digit;
    int keyCode;
    int lastKeyState;
    int lastMoveY;
    int lastMoveX;
    int lastDigit;
    int lastKeyCode;
    int state = STATE_IDLE;
    boolean musicOn = true;
    boolean sfxOn = true;
    String[][] texts;
    int characterCount = 6;

    int intLogoCount = 0;
    int intLogoIndex = 0;
    int[] logoColors;
    int intDelayTime;
    long longStartTime;
    boolean redrawMenu;
    boolean finishRequested;
    Image bgImage;

    /* UI menu state. */
    boolean menuVisible = false;
    boolean repaintNeeded = false;
    int menuMode;
    int menuSelected;
    int menuResult;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int scrollPos;
    int totalHeight;
    int firstVisible;
    int visibleCount;
    Font font;
    String[][] menuItems;
    /**
     * One row per block: {fontMode, result value, current entry index, widest line in pixels, line
     * height in pixels}. The menu logic reads indices 1, 2 and 4.
     */
    int[][] menuLayouts;

    static final int MODE_MESSAGE = 1;
    static final int MODE_SCROLL = 2;
    static final int MODE_SELECT = 3;
    static final int MODE_PAGED = 4;

    boolean redrawScene;

    /**
     * A byte, so an offset inside a record wraps past 127. The current stride is 32.
     */
    byte recordPos = 0;
    int recordIndex = 0;
    int recordCount;
    int headerSize;
    int recordStride;
    byte[] recordData;
    int pendingFlag;

    /** Creates the MIDlet, canvas and worker thread. */
    public GameLogic() {
        System.gc();
        // The cast means only a Game subclass can be constructed; anything else throws
        // ClassCastException here.
        canvas = new GameScreen2((Game) this);
        System.gc();
        Display.getDisplay(this).setCurrent(canvas);
        gameThread = new Thread(this);
        System.gc();
        // run() may start before startApp is called. Because paused starts false, the loop does
        // not wait for startApp.
        gameThread.start();
    }

    /** Resumes updates when the phone starts or resumes the MIDlet. */
    public void startApp(){
        paused = false;
    }

    /** Pauses simulation updates while the MIDlet loses focus. */
    public void pauseApp(){
        paused = true;
    }

    /** Stops the loop and notifies the runtime to destroy the MIDlet. */
    public void destroyApp(boolean unconditional){
        quit = true;
        notifyDestroyed();
    }

    /** Main loop: loads shared assets, drives updates, and persists on exit. */
    public void run() {
        System.gc();
        loadTexts();
        System.gc();
        canvas.loadResources();
        System.gc();
        initStorage();
        System.gc();

        // While paused the loop body is skipped entirely, so there are no frames, input snapshots
        // or sleeps until startApp clears the flag.
        while(!quit) {
            if(!paused) {
                frameStart = System.currentTimeMillis();
                snapshotInput();
                canvas.updateFrame();
                try {
                    // An exception from a state handler is printed and the loop goes on. The
                    // forceRepaint for that frame is skipped.
                    updateState();
                    canvas.forceRepaint();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Frames are paced to 40 ms, which is 25 per second. A frame that took 15 ms
                // sleeps 25 ms; one that took 50 ms still sleeps 1 ms after the clamp.
                sleepMs = 40 - (int)(System.currentTimeMillis() - frameStart);
                if (sleepMs < 1) {
                    sleepMs = 1;
                }

                try {
                    Thread.sleep(sleepMs);
                } catch(Exception e) {
                }
            }
        }
        // Reached only once quit is set. Resources are released and settings written before the
        // runtime is told the MIDlet is done.
        canvas.release();

        saveOnExit();
        destroyApp(true);
    }

    /** Scales value by the ratio newMax / oldMax. */
    public int scaleValue(int newMax, int oldMax, int value) {
        // Multiplies before dividing to keep precision, so scaleValue(176, 240, 120) is 88. An
        // oldMax of 0 throws ArithmeticException, and value * newMax must fit in an int.
        return (value * newMax) / oldMax;
    }

    /** Shuffles the seed table based on the current time. */
    public void scrambleSeeds() {
        for(int idx = 0; idx < seeds.length; idx++) {
            // The long product is narrowed back to int by the compound assignment, so only its low
            // 32 bits are mixed in.
            seeds[idx] ^= (idx + 1) * System.currentTimeMillis();
        }
    }

    /** Generates a pseudo-random byte scaled to the provided range. */
    public int nextRandom(int range) {
        // The left slot is fixed before seedIndex is incremented, so slot n is XORed with slot n+1
        // (mod 5).
        seeds[seedIndex % 5] ^= seeds[++seedIndex % 5];
        // Keeps seedIndex within 0..23, so the 8 bits taken below stay inside the 32-bit slot.
        if(seedIndex > 23) {
            seedIndex = 0;
        }
        // Takes 8 bits starting at bit seedIndex and scales 0..255 into 0..range-1. For example,
        // byte 128 with range 10 gives 1280 >> 8 = 5. A range of 0 always gives 0.
        return (seeds[seedIndex % 5] >> seedIndex & 0xff) * range >> 8;
    }

    /** Returns true if the two axis-aligned rectangles (x, y, w, h) intersect. */
    public boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap: a at x
        // 0 width 10 and b at x 10 give false.
        return bx < ax + aw && bx + bw > ax && by < ay + ah && by + bh > ay;
    }

    /** Loads a binary resource into a newly allocated byte array. */
    public byte[] readResource(String path) {
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        byte[] buffer = new byte[1024];
        try {
            int size = 0;
            int read;
            // The first pass only counts bytes through the 1 KB scratch buffer. The stream is then
            // reopened and read into an array of exactly that size.
            while((read = is.read(buffer, 0, buffer.length)) > 0) {
                size += read;
            }
            System.gc();
            buffer = new byte[size];
            is = getClass().getResourceAsStream(path);
            // Keeps reading until the array is full, because one read call may return fewer bytes.
            for(int total = is.read(buffer, 0, buffer.length); total < buffer.length; total += is.read(buffer, total, buffer.length - total)) {
            }
            is.close();
        } catch(Exception e) {
        }
        System.gc();
        // Exceptions are swallowed. A missing resource returns the zeroed 1 KB scratch buffer, and
        // a failed second pass returns a partly filled array. An empty resource gives a
        // zero-length array.
        return buffer;
    }

    /** Loads a binary resource into a preallocated byte array. */
    public void readResourceInto(byte[] target, String path) {
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        try {
            // This is a single read call. If it returns fewer than target.length bytes, the rest
            // of target keeps its previous contents.
            is.read(target, 0, target.length);
            is.close();
        } catch(Exception e) {
        }
        System.gc();
    }

    /** Reads a segment from a resource that is split into multiple parts. */
    public byte[] readResourceSegment(String path, int index, short[] parts) {
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        // parts holds the byte length of each consecutive segment. With parts {100, 40, 60} and
        // index 2, it skips 100 and 40 bytes and reads 60.
        byte[] value = new byte[parts[index]];
        try {
            for(int idx = 0; idx < index; idx++) {
                is.skip(parts[idx]);
            }
            is.read(value, 0, value.length);
            is.close();
        } catch(Exception e) {
        }
        System.gc();
        return value;
    }

    /** Reads a big-endian 16-bit array from the specified resource. */
    public void readShortResource(short[] target, String path) {
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        try {
            for(int idx = 0; idx < target.length; idx++) {
                // Big-endian: the bytes 0x01 0x2C give 300. Past the end of the stream read()
                // returns -1, which makes that entry -1.
                target[idx] = (short)(is.read() << 8);
                target[idx] |= is.read();
            }
            is.close();
        } catch(Exception e) {
        }
        System.gc();
    }

    /** Parses the localized text bundle into an indexable string matrix. */
    String[][] parseTexts(byte[] bytes) {
        int intLength;
        int intNodeIndex;
        short[] array;
        int inToken;
        int intRecordItem;
        int totalRecords;
        boolean boolInSeparator;
        int intAlertSize;
        char[] charArray = null;
        String[][] result;
        int arrayIndex;
        int intSubIndex;

        intLength = 0;
        intNodeIndex = 0;

        // A group's slot holds its string count negated, and each string adds a start/length pair.
        // The 1024 slots cap the table size, and char offsets must stay below 32768 to fit in a
        // short.
        array = new short[1024]; // Start/length pairs and negative group sizes.
        inToken = 0;
        intRecordItem = 0;
        boolInSeparator = true;
        totalRecords = 0;

        // Decoded with the platform default encoding. The byte array is dropped before gc so only
        // the char copy stays alive.
        charArray = new String(bytes).toCharArray();

        bytes = null;
        System.gc();

        for(intAlertSize = 0; intAlertSize < charArray.length; intAlertSize++) {
            if(inToken != 0) {
                // A '}' that ends a string also closes the group; the test below then stores that
                // string's length.
                if(charArray[intAlertSize] == 125) {
                    intRecordItem = 0;
                    inToken = 1;
                }
                if(charArray[intAlertSize] < 32 && charArray[intAlertSize] >= 0 || charArray[intAlertSize] == 124 || charArray[intAlertSize] == 125) {
                    array[intLength + 1] = (short)(intAlertSize - array[intLength]);
                    intLength++;
                    intLength++;
                    inToken = 0;
                }
            } else if(charArray[intAlertSize] == 125) {
                intRecordItem = 0;
            } else if(charArray[intAlertSize] == 123) {
                intNodeIndex = intLength;
                array[intLength] = 0;
                intLength++;
                inToken = 0;
                intRecordItem = 1;
                totalRecords++;
            } else if(intRecordItem != 0 && charArray[intAlertSize] == 10) {
                if(boolInSeparator) {
                    boolInSeparator = false;
                } else {
                    array[intLength] = (short)intAlertSize;
                    intLength++;
                    array[intLength] = 1;
                    intLength++;

                    if(intRecordItem == 0) {
                        totalRecords++;
                    } else {
                        array[intNodeIndex] = (short)(array[intNodeIndex] - 1);
                    }
                }
            } else if(charArray[intAlertSize] >= 32) {
                inToken = 1;
                array[intLength] = (short)intAlertSize;

                if(intRecordItem == 0) {
                    totalRecords++;
                } else {
                    array[intNodeIndex] = (short)(array[intNodeIndex] - 1);
                }

                boolInSeparator = true;
            }
        }

        result = new String[totalRecords][];
        arrayIndex = 0;
        for(intSubIndex = 0; intSubIndex < result.length; intSubIndex++) {
            // A negative slot announces a group of that many strings; any other value is the start
            // of a lone string.
            intLength = array[arrayIndex];
            if(intLength < 0) {
                intLength *= -1;
                arrayIndex++;
            } else {
                intLength = 1;
            }

            result[intSubIndex] = new String[intLength];

            for(intAlertSize = 0; intAlertSize < intLength; intAlertSize++) {
                result[intSubIndex][intAlertSize] = new String(charArray, array[arrayIndex++], array[arrayIndex++]);
                // Strings shorter than two characters, including blank-line entries, become a
                // single space.
                if(result[intSubIndex][intAlertSize].length() < 2) {
                    result[intSubIndex][intAlertSize] = " ";
                }
            }
        }

        return result;
    }

    /** Copies current hardware state into a backup and refreshes live input. */
    public void snapshotInput() {
        // The previous values are saved before the canvas is read, so a field differs from its
        // last* copy only on the frame its key changes. Menu input relies on this.
        lastKeyState = keyState;
        lastMoveY = moveY;
        lastMoveX = moveX;
        lastDigit = digit;
        lastKeyCode = keyCode;
        keyState = canvas.softKey;
        moveY = canvas.moveY;
        moveX = canvas.moveX;
        digit = canvas.digit;
        keyCode = canvas.keyCode;
    }

    /** Loads the localized text bundle and seeds the random source. */
    public void loadTexts() {
        texts = parseTexts(readResource("/Textos.txt"));
        // The only call of scrambleSeeds, so each launch mixes its own start time into the seeds.
        scrambleSeeds();
    }

    /** Sets up the layout of the record buffer. */
    public void initRecordLayout() {
        recordIndex = 0;
        recordCount = 1;
        headerSize = 2;
        // Bytes 0 and 1 hold the music and sfx flags, followed by records of recordStride bytes.
        // With characterCount 6 a record is 4 + 4 * 7 = 32 bytes and the buffer is 2 + 32 = 34.
        recordStride = 4 + 4 * (characterCount + 1);
        recordData = new byte[headerSize + recordCount * recordStride];

        recordData[0] = 1;
        recordData[1] = 1;
    }

    /** Sets up the record buffer and loads the stored settings. */
    public void initStorage() {
        // The layout must exist before loadSettings writes bytes 0 and 1.
        initRecordLayout();
        loadSettings();
    }

    /** Persists user preferences. */
    public void saveOnExit() {
        flushSettings();
    }

    /** Orchestrates the active state machine each frame. */
    public void updateState() {
        switch(state) {
            case STATE_IDLE:
                updateIdle();
                return;

            case STATE_LOGO:
                if(advanceLogo()) {
                    state = STATE_IDLE;
                }
                return;

            // Feeds input to the menu overlay and returns to STATE_IDLE once updateMenu reports
            // that it is finished. Unknown states do nothing.
            case 22:
                if(updateMenu()) {
                    state = STATE_IDLE;
                    return;
                }
                return;

            default:
                return;
        }
    }

    /** Starts playing the logo art sequence whenever the intro phase begins. */
    public void startLogoSequence(int logoCount, int[] colors, int delayTime) {
        intLogoCount = logoCount;
        intLogoIndex = 0;
        logoColors = colors;
        intDelayTime = delayTime;
        // Starting one delay in the past shows the first logo on the next frame. With 2 logos and
        // 2000 ms, Logo0 shows at once, Logo1 after 2 s, and advanceLogo returns true 2 s after
        // that.
        longStartTime = System.currentTimeMillis() - intDelayTime;
        state = STATE_LOGO;
    }

    /** Advances through the intro logo images once the delay timer elapses. */
    public boolean advanceLogo() {
        long currentTime = System.currentTimeMillis();
        if(currentTime - longStartTime >= intDelayTime) {
            // True only after the last logo has been shown for a full delay. logoColors needs at
            // least logoCount entries.
            if(intLogoIndex == intLogoCount) {
                return true;
            }
            canvas.setClearColor(logoColors[intLogoIndex]);
            canvas.pendingImage = canvas.loadImage("/Logo" + intLogoIndex + ".png");
            intLogoIndex++;
            longStartTime = System.currentTimeMillis();
        }

        return false;
    }

    public void onIdle() {}

    /** Handles user interaction for the modal menu overlay. */
    public boolean updateMenu() {
        // Map raw input to the UI menu callbacks and short-circuit if a selection exists.
        if((menuMode == MODE_SCROLL || menuMode == MODE_PAGED) && keyState == -1 && keyState != lastKeyState) {
            // The -1 soft key closes scroll and paged lists at once with -2, the same result as
            // running past their end. It acts only on the frame keyState changes.
            onMenuResult(-2);
        } else if(handleKey(moveX != lastMoveX ? moveX : moveY != lastMoveY ? moveY : 0, keyState != lastKeyState ? keyState > 0 : false)) {
            onMenuResult(menuResult);
        }

        if(finishRequested) {
            return true;
        }

        redrawMenu = true;
        return false;
    }

    /** Sets the on-screen area that the menu drawing occupies. */
    public void setMenuBounds(int x, int y, int width, int height) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
    }

    /** Hides and resets any pending menu content. */
    public void clearMenu() {
        menuVisible = false;
        repaintNeeded = false;
        menuItems = null;
        menuLayouts = null;
        menuSelected = 0;
    }

    /** Adds text to the menu, automatically wrapping as needed. */
    public void addMenuText(int fontMode, String text) {
        // Text wider than menuWidth becomes one block per wrapped line, each with result value 0.
        if(getMenuFont(fontMode).stringWidth(text) > menuWidth) {
            String[] lines = wrapText(fontMode, text);
            for(int idx = 0; idx < lines.length; idx++) {
                addMenuBlock(fontMode, new String[]{lines[idx]}, 0, 0);
            }
        } else {
            addMenuBlock(fontMode, new String[]{text}, 0, 0);
        }
    }

    /** Adds multiple lines to the menu using addMenuText. */
    public void addMenuLines(int fontMode, String[] items) {
        for(int idx = 0; idx < items.length; idx++) {
            addMenuText(0, items[idx]);
        }
    }

    /** Adds a simple selectable option. */
    public void addMenuItem(int fontMode, String text, int value) {
        addMenuBlock(fontMode, new String[] { text }, value, 0);
    }

    /** Adds a selectable multi-entry option. */
    public void addMenuOption(int fontMode, String[] labels, int value) {
        addMenuBlock(fontMode, labels, value, 0);
    }

    /** Accumulates block information for the current menu. */
    public void addMenuBlock(int fontMode, String[] items, int value, int selected) {
        // Both arrays are rebuilt one row longer on each call, keeping menuItems and menuLayouts
        // index-aligned.
        int idx = menuLayouts != null ? menuLayouts.length : 0;
        String[][] outItems = new String[idx + 1][];
        int[][] outLayouts = new int[idx + 1][];

        int i;
        for(i = 0; i < idx; i++) {
            outLayouts[i] = menuLayouts[i];
            outItems[i] = menuItems[i];
        }

        // Width of the widest line, at least 8 pixels.
        Font font = getMenuFont(fontMode);
        int width = 8;
        for(int line = 0; line < items.length; line++) {
            int len = font.stringWidth(items[line]);
            if(width < len) {
                width = len;
            }
        }

        outItems[i] = items;
        outLayouts[i] = new int[] {fontMode, value, selected, width, font.getHeight()};
        menuItems = outItems;
        menuLayouts = outLayouts;
    }

    /** Returns the font associated with the requested menu font mode. */
    public Font getMenuFont(int fontMode) {
        // fontMode is not consulted. Every mode measures with the font paintMenu draws with, so
        // measured and drawn widths agree.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /** Configures the controller to display a message-style modal. */
    public void showMessage() {
        menuVisible = true;
        repaintNeeded = true;
        menuMode = MODE_MESSAGE;
    }

    /** Shows a scrolling list menu. */
    public void showScrollList() {
        // The list starts at y = menuHeight and rises one pixel per frame, closing once scrollPos
        // < -totalHeight. With menuHeight 200 and totalHeight 120 this takes 321 frames, about
        // 12.8 s at the 40 ms pace.
        scrollPos = menuHeight;
        menuVisible = true;
        repaintNeeded = true;
        menuMode = MODE_SCROLL;

        totalHeight = 0;
        for(int i = 0; i < menuLayouts.length; i++) {
            totalHeight += menuLayouts[i][4];
        }
    }

    /** Shows a selection menu where the user can cycle through options. */
    public void showSelectionMenu() {
        showSelectionAt(0);
    }

    /** Shows a selection menu starting at the specified option. */
    public void showSelectionAt(int startIndex) {
        menuSelected = startIndex;
        menuVisible = true;
        repaintNeeded = true;
        menuMode = MODE_SELECT;
    }

    /** Shows a paged list. */
    public void showPagedList() {
        menuVisible = true;
        repaintNeeded = true;
        menuMode = MODE_PAGED;
        firstVisible = 0;
        visibleCount = 0;

        // Counts leading rows whose running height stays below menuHeight. With 20 px rows and
        // menuHeight 100, four rows fit because the fifth brings the sum to 100. If the first row
        // alone reaches menuHeight, the count is 0 and the first fire closes the list.
        int totalSize = 0;
        for(int i = 0; i < menuLayouts.length; i++) {
            totalSize += menuLayouts[i][4];
            if(totalSize >= menuHeight) {
                break;
            }
            visibleCount++;
        }
    }

    /** Handles modal input for the menu overlay and returns true when closing. */
    public boolean handleKey(int scrollDir, boolean fire) {
        if(menuMode == MODE_SELECT) {
            // Up and down wrap: -1 on the first option goes to the last, and 1 on the last goes to
            // the first. Other scrollDir values are ignored.
            if(scrollDir == -1 && menuSelected > 0) {
                menuSelected -= 1;
                repaintNeeded = true;
            } else if(scrollDir == 1 && menuSelected < menuLayouts.length - 1) {
                menuSelected += 1;
                repaintNeeded = true;
            } else if(scrollDir == -1 && menuSelected == 0) {
                menuSelected = menuLayouts.length - 1;
                repaintNeeded = true;
            } else if(scrollDir == 1 && menuSelected == menuLayouts.length - 1) {
                menuSelected = 0;
                repaintNeeded = true;
            }

            // Moves are applied before fire, so a frame with both acts on the newly selected
            // option. Fire cycles that option's entry index (0, 1, 0 for two labels) and reports
            // the option's value.
            if(fire) {
                menuLayouts[menuSelected][2] += 1;
                if(menuLayouts[menuSelected][2] == menuItems[menuSelected].length) {
                    menuLayouts[menuSelected][2] = 0;
                }

                menuResult = menuLayouts[menuSelected][1];
                repaintNeeded = true;
                return true;
            }
        }

        if(menuMode == MODE_SCROLL) {
            // Runs on every call, not only on input. The result is -2 when the list has run out
            // and -3 when fire skipped it.
            scrollPos -= 1;
            if(scrollPos < -totalHeight) {
                menuResult = -2;
                return true;
            }

            if(fire) {
                menuResult = -3;
                return true;
            }

            repaintNeeded = true;
        }

        if(menuMode == MODE_PAGED) {
            if(fire) {
                // Fire moves to the next page, sized as in showPagedList. When no row is left, the
                // list closes with -2.
                firstVisible += visibleCount;
                visibleCount = 0;
                int size = 0;
                for(int i = firstVisible; i < menuLayouts.length; i++) {
                    size += menuLayouts[i][4];
                    if(size >= menuHeight) {
                        break;
                    }
                    visibleCount++;
                }

                if(visibleCount == 0) {
                    menuResult = -2;
                    return true;
                }

                repaintNeeded = true;
            }
        }

        return false;
    }

    /** Returns the current entry index of the selected option. */
    public int getSelectedValue() {
        // Returns the entry index at layout index 2, not the option's result value.
        return menuLayouts[menuSelected][2];
    }

    /** Draws the menu overlay. */
    public void paintMenu(Graphics g) {
        if(!menuVisible) {
            return;
        }

        // Mark as consumed before painting so we only draw once per request.
        repaintNeeded = false;

        if(bgImage != null) {
            canvas.pendingImage = bgImage;
        } else {
            canvas.frame--;
            redrawScene = true;
        }

        // Sets the font field that drawOutlinedText measures with.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);

        int y;
        switch(menuMode) {
            case MODE_SCROLL:
                // Scroll positions are absolute screen y values and ignore menuY; paged lists
                // likewise start at y = 10.
                y = scrollPos;
                for(int idx = 0; idx < menuItems.length; idx++) {
                    drawOutlinedText(g, 0, menuItems[idx][0], 0, y);
                    y += menuLayouts[idx][4];
                }
                break;

            case MODE_SELECT:
                String[] lines = wrapText(0, menuItems[menuSelected][menuLayouts[menuSelected][2]]);
                // Centres the wrapped entry on a point three quarters down the menu. With menuY 0,
                // menuHeight 200 and two 16 px lines, y starts at 150 - 16 = 134.
                y = menuY + menuHeight / 4 * 3 - lines.length * menuLayouts[menuSelected][4] / 2;
                for(int idx = 0; idx < lines.length; idx++) {
                    drawOutlinedText(g, 0, lines[idx], 0, y);
                    y += menuLayouts[menuSelected][4];
                }
                break;

            case MODE_PAGED:
                y = 10;
                for(int idx = firstVisible; idx < firstVisible + visibleCount; idx++) {
                    drawOutlinedText(g, 0, menuItems[idx][0], 0, y);
                    y += menuLayouts[idx][4];
                }
                break;
        }
    }

    /** Draws white text with a black outline, centred within the menu width. */
    public void drawOutlinedText(Graphics g, int unused, String text, int ignored, int y) {
        // Centred within the menu: menuX 0, menuWidth 176 and a 60 px string give x = 58. Relies
        // on the font field set by paintMenu.
        int x = menuX + (menuWidth - font.stringWidth(text)) / 2;
        // Four black copies offset one pixel diagonally form the outline; the white copy drawn
        // last stays on top.
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Wraps a string into multiple lines that fit within the menu width. */
    public String[] wrapText(int fontMode, String source) {
        String[] lines = new String[0];
        byte[] bytes;
        int offset = 0;
        int end = 0;

        // Byte indices are used as char indices into source, so the positions match only for text
        // whose characters each encode to one byte.
        bytes = source.getBytes();
        Font font = getMenuFont(fontMode);
        while(end < bytes.length) {
            // Walk forward until the width is used up; remember the last space we saw.
            int start = offset;
            int b = 0;
            // The character that pushes width past menuWidth is already consumed, and end
            // remembers the last space. With 6 px characters and menuWidth 40, "one two three"
            // wraps to "one", "two", "three".
            for(int width = 0; width < menuWidth; width += font.charWidth((char)b)) {
                if(start == bytes.length) {
                    end = start;
                    break;
                }

                b = bytes[start++];
                if(b == 32) {
                    end = start - 1;
                }
            }

            // If no space was found, keep advancing over the following characters.
            if(end - offset < 1) {
                // Stops at the first byte below 48, which covers space and common punctuation. A
                // long word therefore stays whole even past menuWidth.
                while(start < bytes.length && bytes[start] >= 48) {
                    start++;
                }
                end = start;
            }

            int i; // Current index used for final line length.
            String[] newLines = new String[lines.length + 1];
            for(i = 0; i < lines.length; i++) {
                newLines[i] = lines[i];
            }

            lines = newLines;
            lines[i] = source.substring(offset, end);
            // Skips the space that ended the line.
            offset = end + 1;
        }

        return lines;
    }

    /** Sleeps the current thread for the requested number of milliseconds. */
    public void sleepMillis(int delay) {
        try {
            Thread.sleep(delay);
        } catch(Exception e) {
        }
    }

    /** Appends a raw byte into the active record. */
    public void writeByte(byte value) {
        // A record starts at headerSize + recordStride * recordIndex; recordPos is the offset
        // inside it and advances after each access.
        recordData[headerSize + recordStride * recordIndex + recordPos] = value;
        recordPos++;
    }

    /** Appends a boolean into the active record. */
    public void writeBoolean(boolean value) {
        if(value) {
            recordData[headerSize + recordStride * recordIndex + recordPos] = 1;
        } else {
            recordData[headerSize + recordStride * recordIndex + recordPos] = 0;
        }

        recordPos++;
    }

    /** Appends a signed integer into the active record. */
    public void writeInt(int value) {
        // Little-endian: 300 is stored as 0x2C, 0x01, 0x00, 0x00. readInt and readIntAt reverse
        // this order.
        recordData[headerSize + recordStride * recordIndex + recordPos + 0] = (byte)(value >> 0 & 0xFF);
        recordData[headerSize + recordStride * recordIndex + recordPos + 1] = (byte)(value >> 8 & 0xFF);
        recordData[headerSize + recordStride * recordIndex + recordPos + 2] = (byte)(value >> 16 & 0xFF);
        recordData[headerSize + recordStride * recordIndex + recordPos + 3] = (byte)(value >> 24 & 0xFF);
        recordPos += 4;
    }

    /** Reads the next byte from the active record. */
    public byte readByte() {
        recordPos++;
        return recordData[headerSize + recordStride * recordIndex + recordPos - 1];
    }

    /** Reads the next boolean from the active record. */
    public boolean readBoolean() {
        recordPos++;
        if(recordData[headerSize + recordStride * recordIndex + recordPos - 1] == 0) {
            return false;
        }

        return true;
    }

    /** Reads the next integer from the active record. */
    public int readInt() {
        int value;
        // Masking with 0xFF stops negative bytes from sign-extending over the higher bytes.
        value = (0 | (0xFF & recordData[headerSize + recordStride * recordIndex + recordPos + 3])) << 8;
        value |= (0xFF & recordData[headerSize + recordStride * recordIndex + recordPos + 2]);
        value <<= 8;
        value |= (0xFF & recordData[headerSize + recordStride * recordIndex + recordPos + 1]);
        value <<= 8;
        value |= (0xFF & recordData[headerSize + recordStride * recordIndex + recordPos + 0]);
        recordPos += 4;
        return value;
    }

    /** Writes a byte to a specific record offset. */
    public void writeByteAt(byte value, int offset) {
        // Offsets here are absolute into recordData, header included, so 0 and 1 address the
        // settings flags.
        recordData[offset] = value;
    }

    /** Writes a boolean to a specific record offset. */
    public void writeBooleanAt(boolean value, int offset) {
        if(value) {
            recordData[offset] = 1;
        } else {
            recordData[offset] = 0;
        }
    }

    /** Writes an integer to a specific record offset. */
    public void writeIntAt(int value, int offset) {
        recordData[offset + 0] = (byte)(value >> 0 & 0xFF);
        recordData[offset + 1] = (byte)(value >> 8 & 0xFF);
        recordData[offset + 2] = (byte)(value >> 16 & 0xFF);
        recordData[offset + 3] = (byte)(value >> 24 & 0xFF);
    }

    /** Reads a byte from a specific record offset. */
    public byte readByteAt(int offset) {
        return recordData[offset];
    }

    /** Reads a boolean from a specific record offset. */
    public boolean readBooleanAt(int offset) {
        if(recordData[offset] == 0) {
            return false;
        }

        return true;
    }

    /** Reads an integer from a specific record offset. */
    public int readIntAt(int offset) {
        int value;

        value = 0 + (recordData[offset + 3] & 0xFF);
        value = (value << 8) + (recordData[offset + 2] & 0xFF);
        value = (value << 8) + (recordData[offset + 1] & 0xFF);
        value = (value << 8) + (recordData[offset] & 0xFF);
        return value;
    }

    /** Loads persisted settings from RMS into musicOn/sfxOn. */
    public void loadSettings() {
        // On a fresh store these defaults are what saveRecord adds. If RMS fails they stay in
        // place, so both flags come out on.
        recordData[0] = 1;
        recordData[1] = 1;
        saveRecord(false);

        this.musicOn = (recordData[0] != 0);
        this.sfxOn = (recordData[1] != 0);
    }

    /** Writes current musicOn/sfxOn flags to the record store. */
    public void flushSettings() {
        recordData[0] = this.musicOn ? (byte)1 : 0;
        recordData[1] = this.sfxOn ? (byte)1 : 0;
        saveRecord(true);
    }

    /** Persists settings; when save is false, reloads persisted data into the cache. */
    public void saveRecord(boolean save) {
        try {
            // "prefs" is created if missing. An empty store always gets the buffer added, even on
            // a load; after that the settings live in record 1, the first ID RMS assigns. Any RMS
            // failure is swallowed and leaves recordData unchanged.
            RecordStore db = RecordStore.openRecordStore("prefs", true);

            if(db.getNumRecords() == 0) {
                db.addRecord(recordData, 0, recordData.length);
            } else if(save) {
                db.setRecord(1, recordData, 0, recordData.length);
            } else {
                // Replaces the buffer with the stored record, whose length is whatever was last
                // saved.
                recordData = db.getRecord(1);
            }
            db.closeRecordStore();
        } catch(Exception e) {
        }
    }

    /** Overridable hook; empty here. */
    public void onShowHook() {}

    /** Overridable hook; empty here. */
    public void onHideHook() {}

    /** Per-frame update for the default state; empty here. */
    public void updateIdle() {}

    /** Overridable hook; empty here. */
    public void openMenu(int menu) {}

    /** Called with the menu result; empty here. */
    public void onMenuResult(int result) {}
}
