/**
 * Runs a hit-the-item game from a per-tick state machine in updateIdle, which steps through
 * loading, the main menu, play, a game-over sequence and a results screen using stateStep and the
 * shared waitTimer countdown. During play, each runRound call advances the sprite animation, moves
 * the flying moles, resolves key presses against three slots, checks for level-up or loss, and
 * lets spawnMole fill empty slots. Each slot keeps an item code in slotOccupant and a countdown in
 * slotLifetime, and cellTaken stops one item from showing in two slots at once. The score starts
 * at 100, changes with hits, wrong hits and misses, and moves to the next level at growing
 * thresholds. The best score and its hit counts are written by saveState and read back by
 * loadState, while openMenu and onMenuResult build the menus and turn choices into stateStep,
 * phase and flag changes.
 */
public class Game extends GameLogic {
    /**
     * Row indexes into texts: TEXT_LEVEL holds the level banner, TEXT_LEVEL_UP the level-up
     * messages, and the rows after it, at TEXT_LEVEL_UP + 1 + character, the game-over messages
     * for each character.
     */
    static final int TEXT_LEVEL = 13;
    static final int TEXT_LEVEL_UP = 14;

    static final int SLOT_NONE = 0;
    static final int SLOT_SMALL = 10;
    static final int SLOT_LARGE = 25;

    /**
     * Reload values for waitTimer: 30 ticks on the first results step and 20 ticks of game-over
     * pose after a loss.
     */
    static final int TIMER_LIMIT = 30;
    static final int TIMER_SHORT = 20;

    /**
     * Current updateIdle step; a value with no case leaves updateIdle doing nothing.
     */
    int stateStep;
    /**
     * Counts down by one at the top of each updateIdle call and stays at zero. While a round is
     * active, runRound holds it at 50, so it only runs down during a level intro or the non-play
     * steps.
     */
    int waitTimer;
    /**
     * Set by menu result 8 so step 500 does not store the best score; cleared again when the
     * results screen is left.
     */
    boolean lost;

    /**
     * Only PHASE_INTRO and PHASE_END are ever assigned; any non-zero phase makes runRound return
     * true.
     */
    static final int PHASE_INTRO = 0;
    static final int PHASE_ACTIVE = 1;
    static final int PHASE_RESULT = 2;
    static final int PHASE_END = 3;

    static final int HIT_NONE = 0;
    static final int HIT_SOFT = 1;
    static final int HIT_HARD = 2;
    static final int HIT_BONUS = 8;

    // region animation frames
    static final int SPRITE_A = 3;
    static final int SPRITE_B = 4;
    /**
     * checkHits sets pose to 2 + slot, which gives 2 to 4, so hit poses share values with SPRITE_A
     * and SPRITE_B.
     */
    static final int POSE_LEVEL_UP = 5;
    static final int SPRITE_D = 6;
    static final int POSE_GAME_OVER = 7;
    // endregion

    //region ui navigation and round tracking
    int mode; // current menu scene
    int previousMode; // menu scene to return to
    int phase; // non-zero ends the running round
    int pose; // current animated sprite pose
    boolean roundPending; // true during the between-rounds transition state
    /**
     * Starts at -1 and becomes 0 at the end of the first intro; score and speed formulas use level
     * + 1.
     */
    int level; // zero-based game round index
    /**
     * Slot lifetime is nextRandom(10) + spawnMaxBase / (level + 1): at level 0 the added part is
     * 40, at level 3 it is 10.
     */
    int spawnMaxBase; // base for slot lifetime randomization
    int spawnIntervalBase; // base for time between spawns
    /**
     * Ticks left before the next spawn try; it counts down during intros too, but spawning only
     * happens outside them.
     */
    int spawnCooldown;
    /**
     * A hit sets the value to 100, which then rises by one each tick until it passes 105 and the
     * slot is freed.
     */
    int[] slotOccupant; // 0 empty, positive real item, negative wrong item, 100 and above for the hit animation
    int[] slotLifetime; // animation state or time left on screen
    /**
     * Indexed by item code minus one, so items 1..characterCount map to 0..characterCount-1.
     */
    boolean[] cellTaken; // duplicate protection across the 3 visible slots
    int score; // current game score
    int bestScore; // highest score reached in the current game
    int[] hitHistory; // slot occurrence & correct hit & wrong hit tracking
    boolean newBest; // true when the last game set a new best score
    int savedBest; // persisted best score
    int[] savedHitHistory; // persisted best score's totals
    //endregion

    //region moving moles and animation
    int[] moleX;
    int[] moleY;
    int moveStepX;
    int moveStepY;
    int moleWidth;
    int moleHeight;
    int[] moleDirection;
    boolean[] moleActive;
    int frameTick;
    int tickDirection;
    /**
     * Row of the records menu label, past the level, level-up and per-character rows; with 5
     * characters it is 13 + 3 + 5 = 21.
     */
    int textRecords;
    int textLoading;
    //endregion

    public Game() {
        stateStep = 0;
        waitTimer = 0;
        lost = false;
        pose = 0;
        roundPending = false;
        level = -1;
        spawnMaxBase = 40;
        spawnIntervalBase = 30;
        spawnCooldown = 10;
        slotOccupant = new int[3];
        slotLifetime = new int[3];
        // The implicit super() call has already run, so characterCount from GameLogic is set
        // before these arrays are sized.
        cellTaken = new boolean[super.characterCount];
        // Score and best start at 100; resetRound and each exit from the results screen restore
        // the same value.
        score = 100;
        bestScore = 100;
        hitHistory = new int[super.characterCount + 1];
        newBest = false;
        savedBest = 100;
        savedHitHistory = new int[super.characterCount + 1];
        //[0] for wrong slot hits
        //[1,numberOfImages] for correct slot hits

        textRecords = TEXT_LEVEL + 3 + super.characterCount;
        textLoading = textRecords + 2;
    }

    @Override
    public void onShowHook() {
    }

    @Override
    public void onHideHook() {
    }

    @Override
    public void updateIdle() {
        // Shared countdown for every step below; it floors at zero, so steps that wait for zero
        // proceed one tick after it runs out.
        if (waitTimer > 0) {
            waitTimer--;
        }

        switch (stateStep) {
            case 0:
                canvas.showLoading();
                startLogoSequence(2, new int[]{0, 0}, 1000);
                canvas.hideProgress();
                stateStep = 10;
                // The record buffer must be allocated here before loadState reads the saved best
                // score from it.
                initRecordLayout();
                loadSettings();
                loadState();
                return;
            case 10:
                bgImage = canvas.loadFrame(0, 1);
                canvas.playSound(0, 0);
                openMenu(0);
                stateStep = 45;
                return;
            case 25:
                // Reached from step 100 on a fresh press of key -1; stepping back to 100 lets play
                // continue from where it stopped.
                openMenu(1);
                stateStep = 100;
                return;
            case 45:
                stateStep = 50;
                redrawScene = true;
                return;
            case 50:
                redrawScene = true;
                // Starts a fresh game: level goes back to -1 and score to 100 before the first
                // round, then control falls through.
                scrambleSeeds();
                resetRound();
                canvas.resetView();
                canvas.initLayout();
                canvas.stopSound();
                stateStep = 75;
                // falls through to start the first round
            case 75:
                // startGame blocks for three seconds, and waitTimer 50 becomes the length of the
                // first level intro.
                startGame();
                waitTimer = 50;
                phase = PHASE_INTRO;
                stateStep = 100;
                redrawScene = true;
                // falls through to run the round
            case 100:
                // keyState -1 counts only on the tick it first appears, when lastKeyState is still
                // 0, so holding it does not reopen the menu.
                if (keyState == -1 && lastKeyState == 0) {
                    stateStep = 25;
                } else if (runRound()) {
                    phase = PHASE_INTRO;
                    if (waitTimer == 0) {
                        stateStep = 75;
                    }
                }
                return;
            case 250:
                // In each game-over step, a held key takes 3 extra ticks off the wait, four per
                // tick in total, but never below 1, so the plain decrement still ends it.
                if (keyState != 0 && waitTimer > 3) {
                    waitTimer -= 3;
                }

                pose = POSE_GAME_OVER;
                redrawScene = true;
                if (waitTimer == 0) {
                    stateStep = 260;
                    // Wait scales with screen width: a width of 240 gives 2 * (120 + 16) = 272
                    // ticks.
                    waitTimer = 2 * (canvas.width / 2 + 16);
                }
                return;
            case 260:
                if (keyState != 0 && waitTimer > 3) {
                    waitTimer -= 3;
                }
                redrawScene = true;
                if (waitTimer == 0) {
                    stateStep = 270;
                    waitTimer = 80;
                }
                return;
            case 270:
                if (keyState != 0 && waitTimer > 3) {
                    waitTimer -= 3;
                }
                redrawScene = true;
                if (waitTimer == 0) {
                    stateStep = 280;
                    waitTimer = 100;
                }
                return;
            case 280:
                if (keyState != 0 && waitTimer > 3) {
                    waitTimer -= 3;
                }
                redrawScene = true;
                if (waitTimer == 0) {
                    waitTimer = 100;
                    stateStep = 290;
                    canvas.playSound(2, 0);
                }
                return;
            case 290:
                if (keyState != 0 && waitTimer > 3) {
                    waitTimer -= 3;
                }
                redrawScene = true;
                if (waitTimer == 0) {
                    stateStep = 500;
                    canvas.stopSound();
                }
                return;
            case 500:
                stateStep = 550;
                canvas.showResults();
                canvas.scrollY = 0;
                waitTimer = TIMER_LIMIT;

                // The best score is stored only when this game's peak beats the saved one and the
                // game was not flagged lost, together with the hit counts that earned it.
                if (bestScore > savedBest && !lost) {
                    newBest = true;
                    savedBest = bestScore;
                    for (int i = 0; i <= super.characterCount; i++) {
                        savedHitHistory[i] = hitHistory[i];
                    }
                    saveState();
                }
                // falls through to the result screen
            case 550:
                redrawScene = true;
                // A fresh press leaves the results and resets the per-game best and hit counts;
                // the score itself is reset later by resetRound at step 50.
                if (keyState != 0 && lastKeyState == 0) {
                    stateStep = 10;
                    newBest = false;
                    lost = false;
                    bestScore = 100;
                    for (int i = 0; i <= super.characterCount; i++) {
                        hitHistory[i] = 0;
                    }
                }
                if (waitTimer == 0) {
                    // Scroll time grows with the number of result rows: with 5 characters and a
                    // height of 320 it is 25 + 7 * 65 + 10 - 320 = 170 ticks.
                    waitTimer = 25 + (super.characterCount + 2) * 65
                            + 10 - canvas.height;
                    stateStep = 560;
                }
                return;
            case 560:
                if (waitTimer == 0) {
                    stateStep = 570;
                    waitTimer = 60;
                }
                // Unlike step 550, any held key leaves here, not only a fresh press.
                if (keyState != 0) {
                    stateStep = 10;
                    newBest = false;
                    lost = false;
                    bestScore = 100;
                    for (int i = 0; i <= super.characterCount; i++) {
                        hitHistory[i] = 0;
                    }
                }
                redrawScene = true;
                return;
            case 570:
                redrawScene = true;
                // Leaves after 60 ticks even with no key, and resets the canvas view as well.
                if (keyState != 0 || waitTimer == 0) {
                    stateStep = 10;
                    newBest = false;
                    lost = false;
                    bestScore = 100;
                    for (int i = 0; i <= super.characterCount; i++) {
                        hitHistory[i] = 0;
                    }
                    canvas.resetView();
                }
                return;
            default:
                return;
        }
    }

    public void initRecordLayout() {
        recordIndex = 0;
        recordCount = 1;
        headerSize = 2;
        // One int is 4 bytes: with 5 characters a record is 4 + 4 * 6 = 28 bytes, making a 30-byte
        // buffer with the 2-byte header.
        recordStride = 4 + (4 * (super.characterCount + 1)); // best score + (characterCount + 1) hit counts
        recordData = new byte[headerSize + (recordCount * recordStride)];
    }

    public void saveState() {
        recordPos = 0;
        // Written in the same order loadState reads: the best score, then hit counts
        // 0..characterCount.
        writeInt(savedBest);
        for (int i = 0; i <= super.characterCount; i++) {
            writeInt(savedHitHistory[i]);
        }
        saveRecord(true);
    }

    public void loadState() {
        // saveRecord(false) runs before the buffer is read from position 0.
        saveRecord(false);
        recordPos = 0;
        savedBest = readInt();
        for (int i = 0; i <= super.characterCount; i++) {
            savedHitHistory[i] = readInt();
        }
    }

    @Override
    public void openMenu(int mode) {
        // The mode being left is remembered so a back result (-2 or -3) reopens it; going back
        // also makes the page just left the new previousMode.
        previousMode = this.mode;
        this.mode = mode;
        super.finishRequested = false;
        setMenuBounds(0, 0, canvas.width, canvas.height);

        switch (mode) {
            case 0: // main menu
                clearMenu();
                addMenuOption(0, texts[0], 0);
                // The last argument is the result code that onMenuResult receives for that entry;
                // 6 and 7 also carry the current on/off value.
                addMenuBlock(0, texts[2], 6, musicOn ? 1 : 0);
                addMenuBlock(0, texts[3], 7, sfxOn ? 1 : 0);
                // Records entry, result 8, uses the first line of the records text row.
                addMenuItem(0, texts[textRecords][0], 8);
                addMenuOption(0, texts[6], 2);
                addMenuOption(0, texts[7], 3);
                addMenuOption(0, texts[9], 4);
                showSelectionMenu();
                break;
            case 1: // in-game menu
                clearMenu();
                addMenuOption(0, texts[1], 1);
                addMenuBlock(0, texts[2], 6,
                        musicOn ? 1 : 0);
                addMenuBlock(0, texts[3], 7, sfxOn ? 1 : 0);
                addMenuOption(0, texts[6], 2);
                addMenuOption(0, texts[8], 5);
                addMenuOption(0, texts[9], 4);
                showSelectionMenu();
                break;
            case 2: // text page
                clearMenu();
                addMenuLines(0, texts[11]);
                showPagedList();
                break;
            case 3: // text page
                clearMenu();
                addMenuLines(0, texts[12]);
                showPagedList();
                break;
            default:
                break;
        }
        // Set for every mode, including unknown ones that add no entries.
        state = 22;
    }

    @Override
    public void onMenuResult(int result) {
        switch (result) {
            // -2 and -3 both mean back and reopen the previous menu.
            case -3:
            case -2:
                openMenu(previousMode);
                return;
            case 0:
            case 1:
                // Start (0) and resume (1) only request the menu to finish; updateIdle then
                // continues from the current stateStep.
                finishRequested = true;
                return;
            case 2:
                openMenu(2);
                return;
            case 3:
                openMenu(3);
                return;
            case 4:
                quit = true;
                return;
            case 5:
                // Ending a game jumps straight to the results step, and PHASE_END makes runRound
                // report the round as over.
                stateStep = 500;
                phase = PHASE_END;
                finishRequested = true;
                return;
            case 6:
                musicOn = getSelectedValue() != 0;
                if (!musicOn) {
                    canvas.stopSound();
                } else if (mode == 0) {
                    canvas.playSound(0, 0);
                }
                return;
            case 7:
                sfxOn = getSelectedValue() != 0;
                return;
            case 8:
                // Records shows the results screen with lost set, so the saved best is displayed
                // but not overwritten.
                stateStep = 500;
                lost = true;
                finishRequested = true;
                return;
            default:
                return;
        }
    }

    public void resetRound() {
        canvas.resetBoard(0);

        // Level -1 makes the first intro's increment land on level 0.
        level = -1;
        score = 100;
        canvas.clearEffects();
    }

    public void refreshScreen() {
        canvas.requestRepaint();
    }

    /**
     * Prepares the flying moles and the sprite animation for a new round,
     * then waits before play begins.
     */
    public void startGame() {
        canvas.enterGame();
        roundPending = true; // start with the level intro
        frameTick = 2;
        // frameTick starts at 2 going up and bounces between 0 and 5 in runRound.
        tickDirection = 1; //animation sprite index

        //moles motion
        final int moleCount = 3;
        moleX = new int[moleCount];
        moleY = new int[moleCount];
        moveStepX = 2;
        moveStepY = -3;
        moleWidth = 8;
        moleHeight = 8;

        moleDirection = new int[moleCount];
        moleActive = new boolean[moleCount];
        for (int i = 0; i < moleActive.length; i++) {
            moleX[i] = 0;
            moleY[i] = 0;
            // Directions alternate by index: mole 0 gets -1, mole 1 gets 1, mole 2 gets -1.
            moleDirection[i] = i % 2;
            if (moleDirection[i] == 0) {
                moleDirection[i] = -1;
            }
            moleActive[i] = false;
        }

        canvas.prepareRound();
        // Sleeps inside the update call, so no input or drawing advances for these three seconds.
        sleepMillis(3000);

    }

    public void stopAudio() {
        canvas.stopSound();
    }

    /**
     * Runs one frame of round logic. Returns true once the phase has been set
     * to a non-zero value, which ends the round.
     */
    public boolean runRound() {
        //sprite frame animation
        if (frameTick == 0 || frameTick == 5) {
            tickDirection = tickDirection * (-1);
        }
        frameTick += tickDirection;

        if (!roundPending) {
            // Keeping waitTimer at 50 during play means a level-up that sets roundPending starts a
            // roughly 50-tick intro.
            waitTimer = 50;
            moveMoles();
            checkHits();
            checkProgress();
        } else {
            moveMoles();
            pose = POSE_LEVEL_UP;
            if (waitTimer <= 0) {
                // The intro ends only when the countdown runs out; the banner then shows level +
                // 1, so the first level reads 1.
                level++;
                pose = 0;
                roundPending = false;
                canvas.addMessage(texts[TEXT_LEVEL][0] + " " + (level + 1),
                        canvas.width / 4, canvas.height / 2 - 10,
                        0xFFFFFF, 20);
            }
        }

        if (spawnCooldown > 0) {
            spawnCooldown--;
        } else if (!roundPending) {
            // Spawning is blocked during an intro, but an ongoing cooldown still runs down.
            spawnMole();
        }

        if (phase != PHASE_INTRO) {
            return true;
        }
        redrawScene = true;
        return false;
    }

    public void moveMoles() {
        for (int i = 0; i < moleActive.length; i++) {
            //move active moles
            if (moleActive[i]) {
                // moveStepY is negative, so moles only rise, and each drifts 2 pixels sideways in
                // its own direction; they are dropped once their centre leaves the top, left or
                // right edge.
                moleX[i] += moveStepX * moleDirection[i];
                moleY[i] += moveStepY;
                //deactivate moles that left the screen
                if (0 > moleY[i] + moleHeight / 2
                        || 0 > moleX[i] + moleWidth / 2
                        || canvas.width < moleX[i] - moleWidth / 2) {
                    moleActive[i] = false;
                }
            }
        }
    }

    public void checkProgress() {
        //check level completion
        int threshold = 0;
        // Threshold is 75 * (1 + 2 + ... + (level + 1)): level 0 needs 175 points, level 1 needs
        // 100 + 225 = 325, level 2 needs 550.
        for (int n = 0; n < level + 1; n++) {
            threshold += (n + 1) * 75;
        }
        if (score >= (100 + threshold)) {
            // Only checked while no intro is pending, so each threshold triggers one level-up;
            // clearing the slots also releases cellTaken.
            roundPending = true;
            clearSlots();
            canvas.messageIndex = nextRandom(
                    texts[TEXT_LEVEL_UP].length);
            canvas.playSound(1, 1);
        }

        //check lose
        if (score <= 0) {
            stateStep = 250;
            canvas.showGameOver();
            waitTimer = TIMER_SHORT;
            clearSlots();
            canvas.selected = nextRandom(super.characterCount);
            canvas.messageIndex = nextRandom(texts[TEXT_LEVEL_UP
                    + 1 + canvas.selected].length);
        }
    }

    public void clearSlots() {
        //0:clear slot contents
        for (int i = 0; i < slotOccupant.length; i++) {
            slotOccupant[i] = 0;
        }
        //1:clear slots lifetime
        for (int i = 0; i < slotLifetime.length; i++) {
            slotLifetime[i] = 0;

        }
        //2:clear slots occurrence validation
        for (int i = 0; i < cellTaken.length; i++) {
            cellTaken[i] = false;
        }

    }

    public void spawnMole() {
        //build list of available slots
        final int[] availableSlot =
                new int[3];
        int numAvailableSlots =
                0;
        // Only empty slots (code 0) qualify; slots holding an item or running the hit animation
        // are skipped.
        if (slotOccupant[0] == 0) {
            availableSlot[numAvailableSlots] = 0;
            numAvailableSlots++;
        }
        if (slotOccupant[1] == 0) {
            availableSlot[numAvailableSlots] = 1;
            numAvailableSlots++;
        }
        if (slotOccupant[2] == 0) {
            availableSlot[numAvailableSlots] = 2;
            numAvailableSlots++;
        }
        //if there is available slot, fill randomly and manage lifetime
        if (numAvailableSlots > 0) {
            int slot = availableSlot[nextRandom(numAvailableSlots)];

            //1:pick an item, wrong items get more likely with the level
            slotOccupant[slot] = (nextRandom(super.characterCount + (level / 2)) - (level / 2));
            if (slotOccupant[slot] < 0) {
                slotOccupant[slot] = -1;
            } else {
                slotOccupant[slot] += 1;
            }

            //2:avoid items already shown in another slot
            while (slotOccupant[slot] >= 0) {
                if (cellTaken[slotOccupant[slot] - 1]) {
                    slotOccupant[slot] = (nextRandom(super.characterCount + (level / 2)) - (level / 2));
                    if (slotOccupant[slot] < 0) {
                        slotOccupant[slot] = -1;
                    } else {
                        slotOccupant[slot] += 1;
                    }
                } else {
                    break;
                }
            }
            if (slotOccupant[slot] > 0) {
                cellTaken[slotOccupant[slot] - 1] = true;
            }

            //3:mark slot active
            slotLifetime[slot] = nextRandom(10) + spawnMaxBase / (level + 1);
            if (slotLifetime[slot] < 1) {
                slotLifetime[slot] = 1;
            }

            // Gap before the next spawn: 30 plus a random part at level 0, 10 plus a random part
            // at level 2.
            spawnCooldown = nextRandom(10) + spawnIntervalBase / (level + 1);
        }
    }

    public void checkHits() {
        pose = 0;
        int target = HIT_NONE; //0 nothing, 1,2,3 slot to hit
        // Any key or horizontal move targets the middle slot; vertical moves override it with the
        // top (up) or bottom (down) slot. Targets are 1-based, slot indexes 0-based.
        if (keyState != 0 || moveX != 0) {
            target = 2;
        }

        //up or down picks a side slot
        if (moveY < 0) {
            target = 1;
        }
        if (moveY > 0) {
            target = 3;
        }

        for (int slot = 0; slot < slotLifetime.length; slot++) {
            if (slotOccupant[slot] != 0 && target == slot + 1) {
                pose = 2 + slot;
            }

            //hit animation delayed close
            if (slotOccupant[slot] >= 100) {
                slotOccupant[slot]++;
            }
            if (slotOccupant[slot] > 100 + 5) {
                activateMole(canvas.columnX[slot],
                        canvas.columnY[slot]);
                slotOccupant[slot] = 0;
                slotLifetime[slot] = 0;
            }

            //active timer
            if (slotLifetime[slot] > 0) {
                slotLifetime[slot] -= 1;

                //check hit target
                if (target == slot + 1) {
                    //hit a real item
                    if (slotOccupant[slot] > 0 && slotOccupant[slot] < 100) {
                        canvas.addMessage("+" + (10 * (level + 1)),
                                canvas.columnX[slot] - 10, canvas.columnY[slot],
                                0x00FF00, 20);
                        score += (10 * (level + 1));

                        hitHistory[slotOccupant[slot]]++;
                        cellTaken[slotOccupant[slot] - 1] = false;

                        //start the hit animation
                        slotOccupant[slot] = 100;
                        slotLifetime[slot] = 6;
                        canvas.playSound(3, 1);


                    }

                    // bad pick (negative) scenario
                    if (slotOccupant[slot] < 0 && slotOccupant[slot] < 100) {
                        canvas.addMessage("-" + (20 * (level + 1)),
                                canvas.columnX[slot] - 10, canvas.columnY[slot],
                                0xFF0000, 20);
                        score -= (20 * (level + 1));
                        hitHistory[0]++;

                        //start the hit animation
                        slotOccupant[slot] = 100;
                        slotLifetime[slot] = 6;
                        canvas.playSound(4,
                                1);
                        canvas.vibrate(100);
                    }
                }
            }
            //timer ended, a missed real item costs points
            else {
                // A real item left until its lifetime runs out costs 5 * (level + 1). Wrong items
                // and empty slots just reset to 0 without a penalty.
                if (slotOccupant[slot] > 0 && slotOccupant[slot] < 100) {
                    canvas.addMessage("-" + (5 * (level + 1)),
                            canvas.columnX[slot] - 5, canvas.columnY[slot],
                            0xFFFF00, 20);
                    score -= (5 * (level + 1));
                    cellTaken[slotOccupant[slot] - 1] = false;
                }
                slotOccupant[slot] = 0;
            }

        }

        // Tracks the peak score reached, which step 500 compares with the saved best.
        if (score > bestScore) {
            bestScore = score;
        }
    }

    public void activateMole(int x, int y) {
        //take the first free mole, or else the one highest on screen
        int index = 0;
        // Takes the first inactive mole; until one is found it tracks the active mole with the
        // smallest y, which is the one highest on screen. Setting i to the length ends the loop
        // early.
        for (int i = 0; i < moleActive.length; i++) {
            if (!moleActive[i]) {
                index = i;
                i = moleActive.length; //stop at the first free mole
            } else {
                if (moleY[i] < moleY[index]) {
                    index = i;
                }
            }
        }
        moleX[index] = x;
        moleY[index] = y;
        // Flipping direction on each launch sends a reused mole toward the other side.
        moleDirection[index] = moleDirection[index] * -1;
        moleActive[index] = true;

    }
}
