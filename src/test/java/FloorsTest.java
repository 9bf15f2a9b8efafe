/*
 * Reaches two special floors from the first floor's downstairs, with the dungeon counter preset
 * one below the target. HP is raised to 100000 so that nothing met there ends the run. The shop
 * test browses, buys, is refused for lack of gold, visits status and leaves. The dragon test
 * checks its hit without the weapon, then kills it with item 13.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The shop of the second floor and the dragon of the last. */
public class FloorsTest extends GameTest {
    /** Down the first floor's stairs, with dungeon set so they lead to the given one. */
    static void downTo(int dungeon) throws Exception {
        newGame();
        // The stairs at (25,18) add one, so downTo(17) sets 16 here and arrives on 17, as the next
        // check confirms.
        c.man.dungeon = dungeon - 1;
        standAt(25, 18, "5");
        assertEquals(dungeon, c.man.dungeon);
        c.man.hp = c.man.maxhp = 100000;
    }

    @Test
    public void shopBrowsesSellsRefusesAndLeaves() throws Exception {
        downTo(1);
        standAt(19, 1, "00");
        // Up from (19,1) steps onto the shop door cell (19,0) and opens the shop, state 75.
        press(UP);
        assertEquals(75, c.nState);
        paint();
        assertEquals("Potion", c.linemsg0);
        assertEquals("30 gold", c.linemsg1);
        // Right, down, left and up cancel out, so the cursor is back on cell (0,0).
        press("6842");
        paint();
        assertEquals(0, c.cx);
        assertEquals(0, c.cy);
        press('5');
        assertEquals(90, c.nState);
        assertEquals("Buy Potion?", c.linemsg1);
        press('6');
        assertEquals(75, c.nState);
        // 100 starting gold less 30 for the potion leaves 70, and the potions go from 5 to 6.
        assertEquals(70, c.man.gold);
        assertEquals(6, c.man.potion);
        press('6');
        paint();
        assertEquals("Angel", c.linemsg0);
        assertEquals("SPD +1", c.linemsg2);
        // Angel costs more than the 70 gold left, so state 91 refuses it and the gold is
        // untouched.
        press(RIGHT_SOFT);
        assertEquals(91, c.nState);
        assertEquals("Not enough gold", c.linemsg1);
        press('1');
        assertEquals(75, c.nState);
        assertEquals(70, c.man.gold);
        press('1');
        assertEquals("*:STATUS 0:EQUIP", c.linemsg1);
        // Status (76) opens from inside the shop, and any key goes back to the shop rather than to
        // play.
        press('*');
        assertEquals(76, c.nState);
        press('3');
        assertEquals(75, c.nState);
        press('#');
        assertEquals(80, c.nState);
        at(19, 1);
    }

    @Test
    public void dragonHalvesHpWithoutTheWeaponAndFallsToIt() throws Exception {
        downTo(17);
        standAt(6, 3, "00");
        press(RIGHT);
        assertEquals("Cursed dragon", c.linemsg1);
        // Without the weapon, the dragon's blow halves 100000 HP or worse and the player does not
        // move.
        assertTrue(c.man.hp <= 50000);
        at(6, 3);
        c.man.hp = 100000;
        // Item 13 has place 2, the weapon slot; three blows take boss from 2 to 4.
        c.man.armitem = STR.getItem(13, null);
        press(RIGHT);
        assertTrue(c.linemsg1.startsWith("Feanot hit ("));
        press(RIGHT);
        assertEquals(2, c.man.boss);
        press(RIGHT);
        assertEquals(4, c.man.boss);
        for (int m = 0; m < 30; m++)
            assertEquals(-1, c.allmons[m].hp);
        // The cell right of the player, where dragon tile 26 stood, becomes tile 3.
        assertEquals(3, c.map_dungeon[c.MAP_Y_UP][c.MAP_X_LEFT + 1]);
    }
}
