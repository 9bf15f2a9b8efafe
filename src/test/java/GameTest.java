import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Test helper: the MIDlet started as the host starts it, in MicroEmulator's headless host with
 * the keypad stand-in, and driven by key codes as a player presses them. Each test begins on the
 * title of a phone with no save.
 */
public abstract class GameTest {
    /**
     * Numbers, '*' and '#' are pressed as their own chars; these are the codes of the other keys.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, BACK = -12;
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
    static Feanor midlet;
    static NHC c;
    static Thread gameThread;

    @Before
    public void title() throws Exception {
        // The host starts once per run, and every later test reuses the same MIDlet, canvas and
        // game thread.
        if (c == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--device", "keypad/device.xml", "Feanor"});
            midlet = (Feanor) MIDletBridge.getCurrentMIDlet();
            c = midlet.c;
            waitFor(69);
            // The game thread is the one with a frame named gameThread on its stack.
            for (Thread t : Thread.getAllStackTraces().keySet())
                for (StackTraceElement e : t.getStackTrace())
                    if (e.getMethodName().equals("gameThread"))
                        gameThread = t;
        }
        // Back to the title and settled first, so the game thread is idle before the record store
        // is deleted under it.
        c.nState = 69;
        settle();
        // A record store must be closed before it can be deleted; it is then reopened empty for a
        // fresh Man.
        c.closeScoreRecord();
        RecordStore.deleteRecordStore("Feanor");
        c.man = new Man();
        c.man.init();
        c.openScoreRecord();
        // Seed 7 makes the rolls the same in every test.
        c.rnd = new Random(7);
        c.menuval = 0;
        c.page = 0;
    }

    /** Presses a key and waits until the game thread has done what the key asked of it. */
    static void press(int key) throws Exception {
        c.keyPressed(key);
        settle();
    }

    /**
     * The host paints when it likes, and its paint clears bDrawmap too, so the game thread is
     * taken to be done once it has been seen busy-waiting, not asleep, for 30 ms.
     */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000, quiet = System.currentTimeMillis() + 30;
        while (System.currentTimeMillis() < quiet) {
            // States 14, 16 and 21, and a map still to be drawn in play, count as busy, as does a
            // thread that is not running; each restarts the 30 ms wait. State 79 always counts as
            // quiet.
            if (c.nState != 79 && (c.bDrawmap && c.nState == 80 || c.nState == 14 || c.nState == 16
                    || c.nState == 21 || gameThread.getState() != Thread.State.RUNNABLE))
                quiet = System.currentTimeMillis() + 30;
            // Gives up after 5 s, so a thread that never settles fails the test instead of hanging
            // it.
            assertTrue("the game thread did not settle", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static void press(String keys) throws Exception {
        // Each char is pressed as its own key code, so "00" presses '0' twice.
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    /** The value of save record id. */
    static int record(int id) throws Exception {
        return c.getInt(c.rcData.getRecord(id));
    }

    /** Paints the canvas as the display would. */
    static void paint() {
        // Paints onto an off-screen image of the canvas's size.
        c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
    }

    static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (c.nState != state) {
            assertTrue("state " + c.nState + ", not " + state, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Stands the player on map cell (x,y) and presses the keys there. */
    static void standAt(int x, int y, String keys) throws Exception {
        c.man.x = x;
        c.man.y = y;
        press(keys);
    }

    static void at(int x, int y) {
        assertEquals(x, c.man.x);
        assertEquals(y, c.man.y);
    }

    /** In play: right soft key to the in-game menu, up to "Beenden", 5: the title. */
    static void quitToTitle() throws Exception {
        press(RIGHT_SOFT);
        press('2');
        press('5');
    }

    /**
     * Title, right soft key to the create screen, 5 to start: DUNGEON #1, drawn once. The host's
     * paints of the create screen reroll, so the rolls are seeded again in play.
     */
    static void newGame() throws Exception {
        press(RIGHT_SOFT);
        press('5');
        paint();
        // Reseeded after the paint because that paint has already used up rolls.
        c.rnd = new Random(7);
    }
}
