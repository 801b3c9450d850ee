/*
 * Drives the running Game through its canvas and menus, with one test per job a player sees:
 * start, menus, scoring and levels, game over and results, records, settings, help pages, exit and
 * pausing. Each test starts at the main menu. It moves on only by pressing keys, then polls game
 * fields until an expected state appears. State 22 is a menu screen, with mode 0 for the main menu
 * and mode 1 for the in-game menu; stateStep 100 is play, 250 begins game over and 550 shows
 * results or records. Each screen it reaches is painted offscreen, so a drawing error fails the
 * test.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** One test for each job of the game, played through its canvas. */
public class GameJobsTest extends GameRunner {

    /**
     * Reads the highlighted label, then presses down once per line, so a full lap ends on the line
     * where it began.
     */
    List<String> menuLabels() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < game.menuItems.length; i++) {
            labels.add(selectedLabel());
            pressAction(Canvas.DOWN);
        }
        return labels;
    }

    @Test
    public void startShowsTwoLogosThenTheMainMenuWithMusic() {
        assertEquals(2, game.intLogoIndex);
        assertNotNull(game.bgImage);
        assertEquals(5, game.canvas.sounds.length);
        assertEquals(0, game.canvas.playingSound);
        paint();
    }

    @Test
    public void menusCycleWithUpAndDownAndTheLeftSoftKeyOpensTheGameMenu() {
        // Seven downs from Play end on Play again, and one up from Play gives Exit, so the menu
        // wraps at both ends.
        assertEquals(Arrays.asList("Play", "Music on", "Vibration on", "Records", "Help", "About", "Exit"), menuLabels());
        assertEquals("Play", selectedLabel());
        pressAction(Canvas.UP);
        assertEquals("Exit", selectedLabel());
        pressAction(Canvas.DOWN);

        play();
        // During play the left soft key opens the game menu, which has Continue in place of Play
        // and has no Records or About line.
        press(KEY_LEFT_SOFT);
        waitFor("the game menu", () -> game.state == 22 && game.mode == 1);
        paint();
        assertEquals(Arrays.asList("Continue", "Music on", "Vibration on", "Help", "Main menu", "Exit"), menuLabels());
        select(CONTINUE);
        waitFor("the game again", () -> game.state == 0 && game.stateStep == 100);
    }

    @Test
    public void playScoresHitsFliesMolesAndPassesALevel() {
        play();
        // At level 0 a real hit earns 10, is counted once in hitHistory under the item's number,
        // and shows a "+10" message.
        int item = hitRealItem();
        assertEquals(scoreBefore + 10, game.score);
        assertEquals(1, game.hitHistory[item]);
        assertTrue(Arrays.asList(game.canvas.messages).contains("+10"));
        waitFor("a mole flying off", () -> game.moleActive[0] || game.moleActive[1] || game.moleActive[2]);
        paint();

        // Hits real items until the score reaches the level's threshold and roundPending marks the
        // end of the level.
        while (!game.roundPending) {
            hitRealItem();
        }
        assertTrue(game.canvas.messageIndex < game.texts[14].length);
        paint();
        waitFor("the second level", () -> game.level == 1 && !game.roundPending);
        assertTrue(Arrays.asList(game.canvas.messages).contains("Level 2"));
    }

    @Test
    public void gameOverAtZeroRunsTheSequenceThenTheResults() {
        play();
        // A miss costs 5 at level 0, so the next missed item takes the score from 5 to zero and
        // starts the game-over steps at 250.
        game.score = 5;
        waitFor("the game over", () -> game.stateStep == 250);
        sleep(20);
        assertTrue(game.canvas.selected >= 0 && game.canvas.selected < game.characterCount);
        assertTrue(game.canvas.messageIndex < game.texts[15 + game.canvas.selected].length);
        List<Integer> steps = new ArrayList<Integer>();
        // The middle key stays held through the whole sequence, and each newly reached step is
        // recorded and painted once; all five steps must still appear in order.
        game.canvas.keyPressed(KEY_MIDDLE_WINDOW);
        while (game.stateStep < 500) {
            int step = game.stateStep;
            if (!steps.contains(step)) {
                steps.add(step);
                paint();
            }
            sleep(5);
        }
        game.canvas.keyReleased(KEY_MIDDLE_WINDOW);
        assertEquals(Arrays.asList(250, 260, 270, 280, 290), steps);
        waitFor("the results", () -> game.stateStep == 550);
        paint();
        assertTrue(Arrays.asList(game.canvas.messages).contains(game.texts[21][0]));

        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);
        select(PLAY);
        waitFor("a new game", () -> game.stateStep == 100);
        assertFalse(Arrays.asList(game.canvas.messages).contains(game.texts[21][0]));
    }

    @Test
    public void resultsShowANewRecordScrollAndAKeyReturnsToTheMenu() throws Exception {
        play();
        // The score after one hit, 110, stays the best one even after the forced drop to 5 and the
        // final miss.
        int item = hitRealItem();
        game.score = 5;
        waitFor("the game over", () -> game.stateStep == 250);
        game.canvas.keyPressed(KEY_MIDDLE_WINDOW);
        waitFor("the results", () -> game.stateStep == 550);
        game.canvas.keyReleased(KEY_MIDDLE_WINDOW);
        // Gives the game time to write the record store before the saved values are checked.
        sleep(100);
        assertTrue(game.newBest);
        assertEquals(110, game.savedBest);
        assertEquals(1, game.savedHitHistory[item]);
        waitFor("the results scrolling", () -> game.stateStep == 560 && game.canvas.scrollY < -20);
        paint();
        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);
        // Leaving the results clears newBest and the live hit history, and the restart below shows
        // that the saved copies persisted.
        assertFalse(game.newBest);
        assertEquals(0, game.hitHistory[item]);

        restart();
        assertEquals(110, game.savedBest);
        assertEquals(1, game.savedHitHistory[item]);
    }

    @Test
    public void recordsShowTheSavedBestFromTheMainMenu() {
        play();
        int item = hitRealItem();
        press(KEY_LEFT_SOFT);
        waitFor("the game menu", () -> game.state == 22 && game.mode == 1);
        // Choosing Main menu from the game menu ends the game through the results screen and saves
        // a new best there.
        select(MAIN_MENU);
        waitFor("the results", () -> game.stateStep == 550);
        assertTrue(game.newBest);
        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);

        select(RECORDS);
        waitFor("the records", () -> game.stateStep == 550);
        // Records reuses the results screen at step 550, marked lost, without setting newBest.
        assertTrue(game.lost);
        assertFalse(game.newBest);
        assertEquals(game.bestScore + 10, game.savedBest);
        assertEquals(1, game.savedHitHistory[item]);
        paint();
        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);
    }

    @Test
    public void musicAndVibrationOffAreKeptAcrossARestart() throws Exception {
        // Selecting the music line flips its label and stops the tune, leaving playingSound at -1.
        select(MUSIC);
        assertEquals("Music off", selectedLabel());
        assertEquals(-1, game.canvas.playingSound);
        select(VIBRATION);
        assertEquals("Vibration off", selectedLabel());

        restart();
        assertFalse(game.musicOn);
        assertFalse(game.sfxOn);
        assertEquals(-1, game.canvas.playingSound);
        assertTrue(menuLabels().containsAll(Arrays.asList("Music off", "Vibration off")));
    }

    @Test
    public void helpAndAboutArePagedWithFireThenBack() {
        // Each FIRE press shows the next page until the last page returns to the main menu; Help
        // has at least two pages and About at least one.
        for (int page : new int[] {HELP, ABOUT}) {
            select(page);
            waitFor("the page", () -> game.mode == page && game.menuMode == 4);
            int pages = 0;
            while (game.mode == page) {
                assertTrue(game.visibleCount > 0);
                paint();
                pages++;
                pressAction(Canvas.FIRE);
            }
            assertTrue(pages >= (page == HELP ? 2 : 1));
            waitFor("the main menu", () -> game.state == 22 && game.mode == 0 && game.menuMode == 3);
        }
        select(HELP);
        waitFor("the help", () -> game.mode == HELP && game.menuMode == 4);
        // The left soft key leaves Help at once, without paging through it.
        press(KEY_LEFT_SOFT);
        waitFor("the main menu at once", () -> game.mode == 0 && game.menuMode == 3);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMIDlet() throws Exception {
        game.musicOn = false;
        select(EXIT);
        waitFor("the MIDlet ends", () -> !game.gameThread.isAlive());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        RecordStore prefs = RecordStore.openRecordStore("prefs", false);
        byte[] settings = prefs.getRecord(1);
        prefs.closeRecordStore();
        // The first two bytes of record 1 hold the switches, music then vibration, as 0 for off
        // and 1 for on.
        assertArrayEquals(new byte[] {0, 1}, Arrays.copyOf(settings, 2));
    }

    @Test
    public void pauseAndHideStopTheLoopAndResumeGoesOn() throws Exception {
        play();
        // Runs five cycles: while paused, frameStart stays fixed, and within a second of startApp
        // it moves again, so the loop restarts every time.
        for (int cycle = 0; cycle < 5; cycle++) {
            MIDletBridge.getMIDletAccess(game).pauseApp();
            sleep(100);
            long frame = game.frameStart;
            sleep(200);
            assertEquals(frame, game.frameStart);
            MIDletBridge.getMIDletAccess(game).startApp();
            sleep(1000);
            long resumed = game.frameStart;
            sleep(200);
            assertTrue("the loop runs a second after startApp, cycle " + cycle, game.frameStart != resumed);
        }

        // Hiding the canvas stops the loop the same way, and showing it resumes the loop.
        game.canvas.hideNotify();
        sleep(100);
        long hidden = game.frameStart;
        sleep(200);
        assertEquals(hidden, game.frameStart);
        game.canvas.showNotify();
        waitFor("the loop again", () -> game.frameStart != hidden);
    }
}
