/*
 * Tests the rules directly, mostly without keys. It covers slot and stack limits on Man and the
 * code table in STR for places, pictures and names. It also covers a save and reload through
 * lleSave and fetchdata, the map and view tiles through makeSection, and enchant and potion
 * outcomes under fixed rolls.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: slots and stacks, item codes, save records, the map, the caps. */
public class RulesTest extends GameTest {
    @Test
    public void manFillsEmptySlotsSwapsWornOnesAndCapsStacksAt30() {
        Man man = new Man();
        man.init();
        Item dagger = STR.getItem(7, null);
        // An empty weapon slot takes the Dagger, but addItem refuses Snaketo, place 2, while the
        // slot is full.
        assertTrue(man.addItem(dagger));
        assertFalse(man.addItem(STR.getItem(8, null)));
        // changeItem hands back the worn item; into an empty slot it gives the empty item with
        // code -1, and for a potion it gives null.
        assertSame(dagger, man.changeItem(STR.getItem(8, null)));
        assertEquals(-1, man.changeItem(STR.getItem(14, null)).code);
        assertNull(man.changeItem(STR.getItem(2, null)));
        // Code 3 stacks in armorscroll up to 30, and the 31st is refused.
        for (int i = 0; i < 30; i++)
            assertTrue(man.addItem(STR.getItem(3, null)));
        assertFalse(man.addItem(STR.getItem(3, null)));
        assertEquals(30, man.armorscroll);
        // getItem(4) gives one armour scroll and takes it off the stack, 30 to 29.
        assertEquals(3, man.getItem(4).code);
        assertEquals(29, man.armorscroll);
        assertNull(man.getItem(3));
        // getItem(2) gives up the worn weapon and leaves code -1, so a second call gives null.
        assertEquals(8, man.getItem(2).code);
        assertEquals(-1, man.armitem.code);
        assertNull(man.getItem(2));
    }

    @Test
    public void strGivesEachCodeItsPlacePictureAndName() {
        int[][] placeOfCode = {{2, 3}, {3, 4}, {4, 4}, {5, 1}, {6, 1}, {7, 2}, {13, 2}, {14, 0}, {17, 0}};
        for (int[] p : placeOfCode)
            assertEquals("code " + p[0], p[1], STR.getItem(p[0], null).place);
        assertNull(STR.getItem(1, null));
        assertEquals(2, STR.getgifinx(2));
        assertEquals(4, STR.getgifinx(6));
        assertEquals(11, STR.getgifinx(14));
        assertEquals(14, STR.getgifinx(19));
        Item dagger = STR.getItem(7, null);
        dagger.uval = 2;
        // The name puts the signed uval before the base name: uval 2 on the Dagger gives "+2
        // Dagger".
        assertEquals("+2 Dagger", STR.getName(dagger));
        assertEquals("Downstairs", STR.getItem(18, null).itemname);
        dagger.code = 0;
        assertEquals("", STR.getName(dagger));
    }

    @Test
    public void savedRecordsLoadBackWithDefaultsForEmptySlotsAndHpAtLeast5() {
        c.man.gold = 1234;
        c.man.hp = 0;
        c.man.armitem = STR.getItem(8, null);
        c.man.armitem.uval = 3;
        c.man.bodyitem.uval = 2;
        c.lleSave();
        c.man = new Man();
        c.man.init();
        assertTrue(c.fetchdata());
        assertEquals(1234, c.man.gold);
        // HP saved as 0 loads back as 5; the weapon keeps its +3, but the Tunic loads without its
        // +2.
        assertEquals(5, c.man.hp);
        assertEquals("+3 Snaketo", c.man.armitem.itemname);
        assertEquals("Tunic", c.man.bodyitem.itemname);
        assertEquals(-1, c.man.shoesitem.code);
    }

    /** The view's tile at map cell (x,y), with the player at (px,py) on the given floor. */
    static int tile(int dungeon, int px, int py, int x, int y) {
        // The player's cell and floor are set first, because makeSection builds the view around
        // them.
        c.man.dungeon = dungeon;
        c.man.x = px;
        c.man.y = py;
        c.makeSection();
        // The view holds the player's cell at row MAP_Y_UP, column MAP_X_LEFT; & 63 keeps the low
        // six bits of the tile.
        return c.map_dungeon[y - py + c.MAP_Y_UP][x - px + c.MAP_X_LEFT] & 63;
    }

    @Test
    public void mapIsTheSameEveryTimeWithShopAndDragonInPlace() {
        boolean[][] walls = new boolean[20][26];
        // Walls are read once here and read again below, so the map must come out the same on
        // every call.
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 26; x++)
                walls[y][x] = c.isWall(y, x);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 26; x++) {
                assertEquals(walls[y][x], c.isWall(y, x));
                // The player stands at least on (6,6), so the target cell is never more than 6
                // cells above or left of him.
                int t = tile(0, Math.max(x, 6), Math.max(y, 6), x, y);
                // Walls show tile 1, except tile 4 in the top-left 4 by 4 block; floor shows 0.
                assertEquals(walls[y][x] ? (x < 4 && y < 4 ? 4 : 1) : 0, t);
            }
        // The shop door (19,0) shows tile 25 on floor 1 and plain tile 3 on floor 2.
        assertEquals(25, tile(1, 19, 1, 19, 0));
        assertEquals(3, tile(2, 19, 1, 19, 0));
        // The dragon takes the 2 by 2 block (7..8, 3..4) on floor 17, as tiles 26 to 29.
        assertEquals(26, tile(17, 6, 3, 7, 3));
        assertEquals(27, tile(17, 6, 3, 8, 3));
        assertEquals(28, tile(17, 6, 3, 7, 4));
        assertEquals(29, tile(17, 6, 3, 8, 4));
    }

    /** Every roll gives n. */
    static void rollAlways(final int n) {
        // Only nextInt() is replaced, so every call to it returns n.
        c.rnd = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    @Test
    public void enchantIsSureBelow5AndNeverBelow5In1000PotionHealsOnlyWhatIsMissing() throws Exception {
        newGame();
        c.man.weaponscroll = 4;
        c.man.armitem.uval = 4;
        rollAlways(1000);
        // At +4 even a roll of 1000 succeeds; at +5 a roll of 201 fizzles.
        press("06");
        assertEquals(5, c.man.armitem.uval);
        rollAlways(201);
        press("06");
        assertEquals("Fizzle!", c.linemsg1);
        c.man.armitem.uval = 30;
        // At +30 a roll of 5 raises it to +31, but a roll of 6 fizzles.
        rollAlways(5);
        press("06");
        assertEquals(31, c.man.armitem.uval);
        rollAlways(6);
        press("06");
        assertEquals("Fizzle!", c.linemsg1);
        press("04");
        // At full HP the potion is still used, 5 to 4, and HP stays at max.
        assertEquals("Taste good!", c.linemsg1);
        assertEquals(c.man.maxhp, c.man.hp);
        assertEquals(4, c.man.potion);
    }
}
