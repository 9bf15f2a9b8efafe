/*
 * Checks the jobs the game thread runs after a key by reading the record store through record()
 * and the player's fields once the thread has settled. Save is checked record by record, the
 * stairs both ways, continue after unsaved changes, death and revival, and scroll use kept across
 * a fresh player.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs the game thread carries out after a key: save, stairs, continue, death. */
public class GameThreadTest extends GameTest {
    @Test
    public void saveWritesThePlayerAndReturnsToPlay() throws Exception {
        newGame();
        c.man.gold = 321;
        press('#');
        assertEquals(80, c.nState);
        // Record id i must hold saved[i-1]; gold is record 6, and the stat and HP entries come
        // from the rolled player.
        int[] saved = {0, c.man.str, c.man.dex, c.man.con, 0, 321, 0, c.man.hp, c.man.maxhp, 1, 5, 7, -1, 14};
        for (int id = 1; id <= saved.length; id++)
            assertEquals("record " + id, saved[id - 1], record(id));
        assertEquals(1, record(20));
    }

    @Test
    public void stairsLeadDownAndBackUp() throws Exception {
        newGame();
        // On floor 1, '5' at (25,18) takes the stairs down to index 1, shown as DUNGEON #2,
        // arriving at (0,1).
        standAt(25, 18, "5");
        assertEquals(1, c.man.dungeon);
        assertEquals("DUNGEON #2", c.linemsg1);
        at(0, 1);
        // None of the 30 monsters placed on the new floor shares a cell with another.
        for (int m = 0; m < 30; m++)
            for (int n = 0; n < m; n++)
                assertFalse(c.allmons[m].x == c.allmons[n].x && c.allmons[m].y == c.allmons[n].y);
        // The upstairs at (0,0) lead back to the downstairs cell (25,18).
        standAt(0, 0, "5");
        assertEquals(0, c.man.dungeon);
        at(25, 18);
    }

    @Test
    public void continueLoadsTheSavedPlayer() throws Exception {
        newGame();
        standAt(25, 18, "5");
        c.man.gold = 777;
        int str = c.man.str, maxhp = c.man.maxhp;
        press('#');
        standAt(0, 0, "5");
        // Gold 5 is set after the save and is never written, so continuing must bring back the 777
        // and floor 2.
        c.man.gold = 5;
        quitToTitle();
        assertEquals(69, c.nState);
        press(RIGHT_SOFT);
        assertEquals(80, c.nState);
        assertEquals(1, c.man.dungeon);
        assertEquals(777, c.man.gold);
        assertEquals(str, c.man.str);
        assertEquals(maxhp, c.man.maxhp);
        assertEquals("DUNGEON #2", c.linemsg1);
    }

    @Test
    public void deathShowsItsScreenAndAKeyBringsThePlayerBack() throws Exception {
        newGame();
        c.man.exp = 50;
        c.man.hp = 0;
        // Zero HP is noticed by the game thread, so the test waits for state 79 instead of
        // pressing a key.
        waitFor(79);
        assertEquals("Oh..God...", c.linemsg1);
        paint();
        press('5');
        assertEquals(80, c.nState);
        // A key revives the player at (0,1) with half the max HP and 10% of the experience gone:
        // 50 becomes 45.
        assertEquals(45, c.man.exp);
        assertEquals(c.man.maxhp / 2, c.man.hp);
        at(0, 1);
    }

    @Test
    public void scrollsReadAfterASaveComeBackOnContinue() throws Exception {
        newGame();
        c.man.armorscroll = 5;
        c.man.weaponscroll = 1;
        press('#');
        // After the save, "06" reads the weapon scroll onto the Dagger and "05" reads an armour
        // scroll onto the Tunic. The reload shows that both reads were stored without another '#'.
        press("06");
        press("05");
        quitToTitle();
        c.closeScoreRecord();
        c.man = new Man();
        c.man.init();
        c.openScoreRecord();
        press(RIGHT_SOFT);
        assertEquals("+1 Dagger", c.man.armitem.itemname);
        assertEquals("+1 Tunic", c.man.bodyitem.itemname);
        assertEquals(4, c.man.armorscroll);
        assertEquals(0, c.man.weaponscroll);
        assertEquals(0, c.man.boss);
    }
}
