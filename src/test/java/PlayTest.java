/*
 * Plays the first floor by key after newGame puts the player at (0,1). It moves into walls and map
 * edges, fights bats placed by monsterAbove and picks up gold, items and swapped gear. It also
 * uses the status screen and the equipment screen's potion, scroll and drop keys. The fight flags
 * are fields so that they gather results over every fight in a test.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Moving, fighting, picking up, the status and equipment screens, on the first floor. */
public class PlayTest extends GameTest {
    /** Puts a monster above the player at (0,1); a key that lets the monsters act marks it. */
    static Monster monsterAbove(int index) throws Exception {
        // The monster is put on (0,0), the cell above the player's start (0,1).
        Monster mon = c.allmons[index];
        mon.x = 0;
        mon.y = 0;
        // "00" opens and shuts the equipment screen, giving the monsters a turn without moving the
        // player.
        press("00");
        return mon;
    }

    @Test
    public void moveStepsOnFloorIsStoppedByWallAndEdgeAndHeals() throws Exception {
        newGame();
        c.man.hp = c.man.maxhp - 5;
        // UP reaches (0,0); then RIGHT, LEFT and '2' are all blocked there, by a wall and by the
        // map edges.
        press(UP);
        at(0, 0);
        press(RIGHT);
        at(0, 0);
        press(LEFT);
        press('2');
        at(0, 0);
        press("68");
        at(0, 1);
        // HP is still max minus 5 after these moves, and only the blocked step that follows raises
        // it by 2.
        assertEquals(c.man.maxhp - 5, c.man.hp);
        press('6');
        at(0, 1);
        assertEquals(c.man.maxhp - 3, c.man.hp);
    }

    /**
     * Gathered over both fights, so one lucky fight need not show a hit, a miss and a counterblow
     * on its own.
     */
    boolean hit, missed, hitBack;

    void fight(Monster bat) throws Exception {
        while (bat.hp > 0) {
            // Each UP attacks the bat on (0,0) instead of moving, until its HP reaches 0.
            press(UP);
            hit |= c.linemsg1.startsWith("You hit Bat(");
            missed |= c.linemsg1.equals("You missed Bat");
            hitBack |= c.linemsg2.startsWith("Bat hit you(");
        }
    }

    @Test
    public void fightHitsMissesKillsAndLevelsUpWithASave() throws Exception {
        newGame();
        c.man.hp = c.man.maxhp = 500;
        Monster bat = monsterAbove(0);
        fight(bat);
        at(0, 1);
        assertEquals(10, c.man.exp);
        // 69 plus the 10 from the next bat crosses the threshold: level 2, experience back to 0,
        // HP refilled.
        c.man.exp = 69;
        fight(monsterAbove(1));
        assertTrue(hit && missed && hitBack);
        assertEquals(2, c.man.level);
        assertEquals(0, c.man.exp);
        assertEquals(c.man.maxhp, c.man.hp);
        // The level-up saves by itself: record 10 holds the level and record 9 the max HP.
        assertEquals(2, record(10));
        assertEquals(c.man.maxhp, record(9));
        // The killed bat, moved to (25,10) with trigger and tick set, has HP above 0 after a turn
        // and is still on x 25.
        bat.x = 25;
        bat.y = 10;
        bat.trigger = true;
        bat.tick = 1;
        press("00");
        assertTrue(bat.hp > 0);
        assertEquals(25, bat.x);
    }

    @Test
    public void pickUpTakesGoldItemsAndSwapsTheWornOne() throws Exception {
        newGame();
        Monster corpse = c.allmons[0];
        corpse.x = 0;
        corpse.y = 1;
        corpse.hp = 0;
        corpse.gold = 42;
        corpse.item.invalid();
        // A corpse on the player's cell with 42 gold and no item adds 42 to the 100 starting gold.
        press('5');
        assertEquals(142, c.man.gold);
        c.putItem(STR.getItem(2, null));
        press('5');
        assertEquals(6, c.man.potion);
        c.putItem(STR.getItem(8, null));
        // Snaketo replaces the worn Dagger, and the Dagger, code 7, is dropped as the last item on
        // (0,1).
        press('5');
        assertEquals("Snaketo", c.man.armitem.itemname);
        Item dropped = c.allitems[c.item_total - 1];
        assertEquals(7, dropped.code);
        assertEquals(0, dropped.x);
        assertEquals(1, dropped.y);
        c.man.potion = 30;
        c.putItem(STR.getItem(2, null));
        // With 30 potions the pickup fails with a broken bottle, and the count stays at 30.
        press('5');
        assertEquals("Bottle broken!", c.linemsg1);
        assertEquals(30, c.man.potion);
        while (c.item_total < 20)
            c.putItem(STR.getItem(9, null));
        // With the item list full at 20, picking up code 9 makes it the weapon and leaves 19
        // items.
        press('5');
        assertEquals(9, c.man.armitem.code);
        assertEquals(19, c.item_total);
    }

    @Test
    public void statusShowsAndAnyKeyReturns() throws Exception {
        newGame();
        press('*');
        assertEquals(76, c.nState);
        paint();
        press('3');
        assertEquals(80, c.nState);
    }

    @Test
    public void equipmentDrinksReadsAndDrops() throws Exception {
        newGame();
        c.man.hp = 3;
        press("04");
        assertEquals(4, c.man.potion);
        // "04" drinks a potion, 5 to 4, and the message gives the HP gained over the 3 set here.
        assertEquals("HP " + (c.man.hp - 3) + " recoverd", c.linemsg1);
        assertTrue(c.man.hp > 3);
        c.man.armorscroll = 2;
        press('0');
        paint();
        press('5');
        assertEquals("+0 -> +1 Tunic", c.linemsg1);
        // '1' on the equipment screen drops the body armour, keeping its +1, onto the player's row
        // 1.
        press("01");
        assertEquals(-1, c.man.bodyitem.code);
        Item dropped = c.allitems[c.item_total - 1];
        assertEquals("+1 Tunic", dropped.itemname);
        assertEquals(1, dropped.y);
        press("05");
        assertEquals("Fizzle", c.linemsg1);
        // The second armour scroll is used up even with no body armour worn, giving Fizzle.
        assertEquals(0, c.man.armorscroll);
        press("09");
        assertEquals(80, c.nState);
    }
}
