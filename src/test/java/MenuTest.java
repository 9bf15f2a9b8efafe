/*
 * Drives the menus by key. It covers cursor moves with wraparound, the extra entry after a save,
 * restarting through the create screen, help paging, the info screen, rerolling stats and the
 * smaller in-game menu. Each step asserts the state it should reach: 69 is the title, 70 the menu,
 * 71 create, 72 help, 73 info and 80 play.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The title's menu, help, info, the create screen and the in-game menu. */
public class MenuTest extends GameTest {
    @Test
    public void menuMovesWrapsAndGoesBack() throws Exception {
        // '1' on the title opens the menu, state 70, with the cursor on entry 0.
        press('1');
        assertEquals(70, c.nState);
        paint();
        // With no save there are four entries: UP wraps 0 to 3 and '6' wraps 3 to 0. Then '8' and
        // DOWN step forward to 2 and '4' steps back to 1.
        press(UP);
        assertEquals(3, c.menuval);
        press('6');
        assertEquals(0, c.menuval);
        press('8');
        press(DOWN);
        press('4');
        assertEquals(1, c.menuval);
        press(BACK);
        assertEquals(69, c.nState);
    }

    @Test
    public void menuAfterASaveContinuesOrRestarts() throws Exception {
        newGame();
        c.man.gold = 250;
        press('#');
        quitToTitle();
        press('1');
        paint();
        // After a save the menu has five entries, since '2' wraps 0 to 4. '8' wraps back to 0,
        // whose '5' continues the saved game.
        press('2');
        assertEquals(4, c.menuval);
        press('8');
        press('5');
        assertEquals(80, c.nState);
        assertEquals(250, c.man.gold);
        c.man.armorscroll = 3;
        c.man.boss = 4;
        quitToTitle();
        press('1');
        // From entry 1 the right soft key opens the create screen, and starting there resets gold
        // to 100 and clears the scrolls and boss kept before.
        press('8');
        press(RIGHT_SOFT);
        assertEquals(71, c.nState);
        press('5');
        assertEquals(100, c.man.gold);
        assertEquals(0, c.man.armorscroll);
        assertEquals(0, c.man.boss);
    }

    @Test
    public void helpTurnsItsFourPagesAndInfoShowsAbout() throws Exception {
        press('1');
        press('8');
        press('5');
        assertEquals(72, c.nState);
        for (int page = 1; page <= 4; page++) {
            paint();
            press(DOWN);
            // Four DOWN presses turn pages 1, 2, 3 and then stay on 3, the last page.
            assertEquals(Math.min(page, 3), c.page);
        }
        press('2');
        assertEquals(2, c.page);
        // Leaving help resets the page to 0, so help opens on its first page next time.
        press('1');
        assertEquals(70, c.nState);
        assertEquals(0, c.page);
        // Two steps down to entry 2 and '5' open the info screen, state 73.
        press("885");
        assertEquals(73, c.nState);
        paint();
        press('7');
        assertEquals(70, c.nState);
    }

    @Test
    public void createRerollsAndStartsTheFirstDungeon() throws Exception {
        press(RIGHT_SOFT);
        assertEquals(71, c.nState);
        paint();
        int[] rolls = new int[12];
        // Four different keys each reroll; every stat must land in 10..17, and at least one of the
        // later rolls must differ from the first roll's matching stat.
        int[] rerolls = {'4', LEFT_SOFT, LEFT, '4'};
        for (int i = 0; i < 4; i++) {
            press(rerolls[i]);
            rolls[3 * i] = c.man.str;
            rolls[3 * i + 1] = c.man.con;
            rolls[3 * i + 2] = c.man.dex;
        }
        boolean changed = false;
        for (int i = 0; i < 12; i++) {
            assertTrue(rolls[i] >= 10 && rolls[i] <= 17);
            changed |= rolls[i] != rolls[i % 3];
        }
        assertTrue(changed);
        press(RIGHT);
        assertEquals(80, c.nState);
        assertEquals("DUNGEON #1", c.linemsg1);
        // The first floor starts with HP of con plus 5, for example 12 con gives 17 HP.
        assertEquals(c.man.con + 5, c.man.hp);
        assertEquals(100, c.man.gold);
        assertEquals(5, c.man.potion);
        assertEquals("Dagger", c.man.armitem.itemname);
        assertEquals("Tunic", c.man.bodyitem.itemname);
        assertEquals(-1, c.man.shoesitem.code);
    }

    @Test
    public void inGameMenuShowsHelpAndReturnsToPlay() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        assertEquals(70, c.nState);
        paint();
        // UP wraps from 0 to 2, so the in-game menu has three entries. '8' then wraps back to 0,
        // which opens help here.
        press(UP);
        assertEquals(2, c.menuval);
        press("85");
        assertEquals(72, c.nState);
        press('1');
        assertEquals(70, c.nState);
        // BACK from the in-game menu returns to play rather than to the title.
        press(BACK);
        assertEquals(80, c.nState);
        quitToTitle();
        assertEquals(69, c.nState);
    }
}
