/*
 * Checks the rules beneath the player-facing jobs against the running game: points for a hit, a
 * wrong hit and a miss by level, the level threshold, game over only at zero, when a best score is
 * saved, text parsing, and record-store round trips. Each test sets the score directly, but only
 * after awaiting an item that stays a while. That way no miss can change the score between setting
 * it and checking it.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, through the running game. */
public class GameRulesTest extends GameRunner {

    /** Waits for the next change of the score while no key is pressed: a real item missed. */
    int awaitMiss() {
        // Only a miss can change the score while the test presses nothing, so the first change is
        // the cost of a miss.
        int before = game.score;
        waitFor("a miss", () -> game.score != before);
        return game.score - before;
    }

    @Test
    public void hitsAndMissesScoreByTheLevel() {
        play();
        game.level = 2;
        game.score = 500; // below the level's threshold, 550, with room for misses
        int item = hitRealItem();
        // At level 2 a real hit earns 30, three times the 10 it earns at level 0.
        assertEquals(scoreBefore + 30, game.score);
        assertEquals(1, game.hitHistory[item]);

        // Hitting a window that holds a wrong item costs 60 and is counted in hitHistory[0].
        hitItem(false);
        assertEquals(scoreBefore - 60, game.score);
        assertEquals(1, game.hitHistory[0]);

        // A miss at level 2 costs 15, three times the 5 it costs at level 0.
        assertEquals(-15, awaitMiss());
    }

    @Test
    public void aLevelEndsOnlyOnceTheScorePassesItsThreshold() {
        play();
        game.level = 1;
        // Level 1's threshold is 325, and a level-1 hit adds 20. So 304 plus 20 gives 324, one
        // short, while 305 plus 20 reaches 325 exactly and ends the level.
        int threshold = 100 + 75 + 150;
        awaitRealItem();
        game.score = threshold - 1 - 20;
        hitRealItem();
        assertEquals(threshold - 1, game.score);
        assertFalse(game.roundPending);

        awaitRealItem();
        game.score = threshold - 20;
        hitRealItem();
        assertTrue(game.roundPending);
        waitFor("the third level", () -> game.level == 2 && !game.roundPending);
    }

    @Test
    public void theGameGoesOnAboveZero() {
        play();
        game.score = 10;
        // At level 0 a miss costs 5, so 10 drops to 5 and play stays at step 100.
        assertEquals(-5, awaitMiss());
        sleep(100);
        assertEquals(100, game.stateStep);
    }

    @Test
    public void aBestScoreIsSavedOnlyWhenItBeatsTheSavedOne() throws Exception {
        play();
        hitRealItem();
        press(KEY_LEFT_SOFT);
        select(MAIN_MENU);
        waitFor("the results", () -> game.stateStep == 550);
        sleep(100);
        assertTrue(game.newBest);
        int saved = game.savedBest;
        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);

        play();
        awaitRealItem();
        // Ten below the saved best plus one 10-point hit only ties it, and a tie is not a new
        // best, so the store keeps the old value.
        game.score = saved - 10;
        hitRealItem();
        assertEquals(saved, game.bestScore);
        press(KEY_LEFT_SOFT);
        select(MAIN_MENU);
        waitFor("the results", () -> game.stateStep == 550);
        sleep(100);
        assertFalse(game.newBest);
        assertEquals(saved, game.savedBest);
        press(KEY_MIDDLE_WINDOW);
        waitFor("the main menu", () -> game.state == 22 && game.mode == 0);

        // Raising bestScore by hand and then opening Records leaves the store untouched, since
        // only a finished game saves.
        game.bestScore = saved + 100;
        select(RECORDS);
        waitFor("the records", () -> game.stateStep == 550);
        sleep(100);
        assertFalse(game.newBest);
        assertEquals(saved, game.savedBest);
    }

    @Test
    public void textsAreParsedIntoEntriesAndGroups() {
        // Each line becomes one entry. "{a|b}" splits into a group on one line, and the lines
        // between "{" and "}" form a group. The lone "x" line parses to a single space.
        String[][] texts = game.parseTexts("Play\n{on|off}\n{\nfirst line\nsecond\n}\nx\nEnd\n".getBytes());
        assertEquals(5, texts.length);
        assertArrayEquals(new String[] {"Play"}, texts[0]);
        assertArrayEquals(new String[] {"on", "off"}, texts[1]);
        assertArrayEquals(new String[] {"first line", "second"}, texts[2]);
        assertArrayEquals(new String[] {" "}, texts[3]);
        assertArrayEquals(new String[] {"End"}, texts[4]);

        // Adds the on/off group as a menu line that yields 9 and selects it as the last line;
        // handleKey(0, true) then moves its value from index 0 to 1.
        game.addMenuOption(0, texts[1], 9);
        game.menuSelected = game.menuLayouts.length - 1;
        game.handleKey(0, true);
        assertEquals(1, game.getSelectedValue());
    }

    @Test
    public void recordsAndSettingsRoundTripThroughTheStore() throws Exception {
        // writeInt and readInt share recordPos, so it is reset to 0 before reading back; a
        // negative value and the maximum int both survive the round trip.
        game.recordPos = 0;
        game.writeInt(-123456789);
        game.writeInt(Integer.MAX_VALUE);
        game.recordPos = 0;
        assertEquals(-123456789, game.readInt());
        assertEquals(Integer.MAX_VALUE, game.readInt());

        game.musicOn = false;
        game.sfxOn = true;
        // Writing the settings and then loading them restores the saved pair over the changed
        // fields, and the pair is kept in a single record of "prefs".
        game.flushSettings();
        game.musicOn = true;
        game.sfxOn = false;
        game.loadSettings();
        assertFalse(game.musicOn);
        assertTrue(game.sfxOn);
        RecordStore prefs = RecordStore.openRecordStore("prefs", false);
        assertEquals(1, prefs.getNumRecords());
        prefs.closeRecordStore();
    }
}
