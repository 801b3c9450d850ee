import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real Game in MicroEmulator, headless, and presses keys on its canvas. */
public abstract class GameRunner {

    /**
     * The three windows, slots 0 to 2, are hit with keys 2, 5 and 8.
     */
    static final int KEY_LEFT_WINDOW = Canvas.KEY_NUM2;
    static final int KEY_MIDDLE_WINDOW = Canvas.KEY_NUM5;
    static final int KEY_RIGHT_WINDOW = Canvas.KEY_NUM8;
    static final int[] WINDOW_KEYS = {KEY_LEFT_WINDOW, KEY_MIDDLE_WINDOW, KEY_RIGHT_WINDOW};
    static final int KEY_LEFT_SOFT = -6;
    // What each menu line yields (onMenuResult)
    static final int PLAY = 0, CONTINUE = 1, HELP = 2, ABOUT = 3, EXIT = 4, MAIN_MENU = 5, MUSIC = 6, VIBRATION = 7, RECORDS = 8;

    Game game;
    int scoreBefore;

    @Before
    public void startGame() throws Exception {
        // With --rms memory, records stay in memory and are never written to disk.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        game = awaitNewGame(null);
    }

    @After
    public void endGame() throws Exception {
        game.quit = true;
        // Bounded so a hung game thread cannot stall the whole run.
        game.gameThread.join(5000);
    }

    /** Ends the MIDlet through its Exit line and starts it again on the same phone. */
    Game restart() throws Exception {
        select(EXIT);
        waitFor("the MIDlet ends", () -> !game.gameThread.isAlive());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        return game = awaitNewGame(game);
    }

    Game awaitNewGame(Game old) {
        // Passing the old instance makes this wait for a new one, not the one that just ended.
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof Game && MIDletBridge.getCurrentMIDlet() != old);
        Game started = (Game) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", () -> started.state == 22 && started.mode == 0 && started.menuVisible);
        return started;
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message dumps the game's state, since a timeout says nothing else.
                throw new AssertionError("timed out waiting for " + what + " " + game.state + "/" + game.stateStep + " level " + game.level + " pending " + game.roundPending + " score " + game.score + " slots " + java.util.Arrays.toString(game.slotOccupant) + java.util.Arrays.toString(game.slotLifetime) + " cd " + game.spawnCooldown + " paused " + game.paused + " alive " + game.gameThread.isAlive());
            }
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for about 0.2 s, past several 40 ms frames. */
    void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        sleep(200);
        game.canvas.keyReleased(keyCode);
        // Lets the game notice the release before the next key.
        sleep(100);
    }

    void pressAction(int gameAction) {
        press(game.canvas.getKeyCode(gameAction));
    }

    String selectedLabel() {
        return game.menuItems[game.menuSelected][game.menuLayouts[game.menuSelected][2]];
    }

    /** Moves down the selection menu to the line that yields the value and picks it. */
    void select(int value) {
        // At most ten steps down; the assert below reports a missing line.
        for (int i = 0; i < 10 && game.menuLayouts[game.menuSelected][1] != value; i++) {
            pressAction(Canvas.DOWN);
        }
        assertTrue("no menu line for " + value, game.menuLayouts[game.menuSelected][1] == value);
        pressAction(Canvas.FIRE);
    }

    /** Paints the canvas into an offscreen image: fails when the screen cannot draw. */
    Image paint() {
        Image shot = Image.createImage(game.canvas.width, game.canvas.height);
        // Forces a full redraw, not only the parts that changed.
        game.redrawScene = true;
        game.redrawMenu = true;
        game.canvas.needsRepaint = true;
        game.canvas.paint(shot.getGraphics());
        return shot;
    }

    /** Picks Play and waits until the first level has begun. */
    void play() {
        select(PLAY);
        waitFor("the first level", () -> game.stateStep == 100 && game.state == 0 && game.level == 0 && !game.roundPending);
    }

    /** Waits until a window holds a real (or a wrong) item that stays a while and no other real item is about to be missed. */
    int awaitItem(boolean real) {
        int[] found = new int[1];
        waitFor("an item", () -> {
            found[0] = -1;
            for (int slot = 0; slot < 3; slot++) {
                int item = game.slotOccupant[slot];
                int life = game.slotLifetime[slot];
                // Items 1 to 99 are real and negative ones are wrong; a lifetime above 4 keeps the
                // item in place through the press.
                if ((real ? item > 0 && item < 100 : item < 0) && life > 4 && found[0] < 0) {
                    found[0] = slot;
                } else if (item > 0 && item < 100 && life < 10) {
                    return false;
                }
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    int awaitRealItem() {
        return awaitItem(true);
    }

    /** Hits a window that holds a real (or a wrong) item; keeps the score before the hit and returns the item. */
    int hitItem(boolean real) {
        int slot = awaitItem(real);
        int item = game.slotOccupant[slot];
        // Taken after the wait, so misses before it are not counted.
        scoreBefore = game.score;
        press(WINDOW_KEYS[slot]);
        return item;
    }

    int hitRealItem() {
        return hitItem(true);
    }
}
