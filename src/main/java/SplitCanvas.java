/*
 * Serves as the abstract MIDP canvas base for a tile-based dungeon game, holding the shared game
 * state that subclasses drive. Each floor's walls come from a fixed per-floor formula, so the same
 * layout is rebuilt on every visit. It is either pre-rendered whole into four quadrant images or
 * rebuilt as a small window around the player in map_dungeon. Each turn, monsters are stamped into
 * that window, moved toward the player and resolved as attacks; items, status bars, help pages and
 * the shop are drawn over it. Character stats go to a RecordStore of twenty 4-byte integer
 * records. Set man before any map or save method runs, and build the window with makeSection
 * before actionMon writes monsters into it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class SplitCanvas extends Canvas {

    protected final Font SFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Mode codes held in nState and nPreState; the numbers only need to stay distinct from each
     * other.
     */
    protected static final int STATE_INIT = 68;
    protected static final int STATE_LOAD = 67;
    protected static final int STATE_TITLE = 69;
    protected static final int STATE_START = 70;
    protected static final int STATE_CREATE = 71;
    protected static final int STATE_HELP = 72;
    protected static final int STATE_ABOUT = 73;
    protected static final int STATE_SHOP = 75;
    protected static final int STATE_STAT = 76;
    protected static final int STATE_EQUIP = 77;
    protected static final int STATE_OVER = 79;
    protected static final int STATE_PLAY = 80;
    protected static final int STATE_SHOP_CONFIRM = 90;
    protected final int STATE_SHOP_MSG = 91;
    /**
     * Pixel edge of one map tile; every sprite sheet here is read as a grid five tiles wide with
     * tiles of this size.
     */
    protected static final int TILE_SIZE = 12;
    /**
     * Open handle to the save store, set by openScoreRecord; setData, fetchdata and
     * closeScoreRecord all use it, so they need a successful open first.
     */
    protected RecordStore rcData = null;
    protected int sWidth;
    protected int sHeight;
    protected Man man = null;
    protected int keyCode;
    protected void startCanvasChain() {}
    protected int menuval = 0;
    protected int page = 0;
    protected int[] c_array;
    protected boolean keyon = false;
    /**
     * Volatile so that a write made on one thread is seen by another thread reading the flag.
     */
    protected volatile boolean bDrawmap = false;
    protected int SCREEN_WIDTH;
    protected int SCREEN_HEIGHT;
    protected int maxrange;
    protected int[] slashX = new int[2];
    protected int[] slashmon_hp_maxhp = new int[2];
    protected String hitmon;
    protected String missmon;
    /**
     * Size of a whole floor in tiles (26 columns by 20 rows); world coordinates man.x, mon.x and
     * item.x run inside these bounds.
     */
    protected final byte MAP_W = 26;
    protected final byte MAP_H = 20;
    /**
     * Visible window around the player, indexed [row][column] over MAP_Y rows by MAP_X columns.
     * The low six bits of a cell hold the tile code; the bits above hold a monster's index plus
     * one, so the cell value is tile + (index+1)*64.
     */
    protected short[][] map_dungeon;
    /**
     * Mask for the tile code in a map_dungeon cell; dividing a cell by LOW_B + 1 (64) gives the
     * monster slot instead.
     */
    protected final short LOW_B = 0x3F;
    /**
     * Window size in tiles: 8 columns by 9 rows.
     */
    protected int MAP_X = 8;
    protected int MAP_Y = 9;
    /**
     * The player sits 3 columns from the window's left edge and 4 rows from its top. With 4 to the
     * right and 4 below, that fills columns 0..7 and rows 0..8, so window cell (row i, col j) is
     * world (man.x - 3 + j, man.y - 4 + i).
     */
    protected int MAP_X_LEFT = 3;
    protected int MAP_X_RIGHT = 4;
    protected int MAP_Y_UP = 4;
    protected int MAP_Y_DOWN = 4;
    /**
     * Monster slots; slot i is written into map cells as i + 1, so a zero in the upper bits means
     * no monster.
     */
    protected Monster[] allmons = new Monster[30];
    /**
     * Items lying on the floor; the first item_total entries are in use, and puttable guards the
     * fixed capacity of 20.
     */
    protected Item[] allitems = new Item[20];
    protected Item citem;
    protected byte mon_cnt;
    protected byte mon_total;
    protected byte item_total;
    /**
     * Shop cursor: cx is the column and cy the row of the item grid described by c_array.
     */
    protected int cx = 0;
    protected int cy = 0;
    /**
     * Rebuilt by drawShop on every call with the ten item codes the shop sells.
     */
    protected Item[] shopallitems = new Item[10];
    /**
     * Shop price per item code, indexed by code - 2; for example, code 2 costs 30 gold and code 12
     * costs price[10] = 100000.
     */
    protected int[] price = {
        30, 0, 0, 1000,
        50000, 0, 500, 3000,
        10000, 30000, 100000, 0,
        0, 5000, 30000, 0
    };
    /**
     * Volatile so that a mode change written by one thread is seen by another thread reading it.
     */
    protected volatile byte nState = STATE_INIT;
    protected byte nPreState = STATE_INIT;
    protected String linemsg0;
    protected String linemsg1;
    protected String linemsg2;
    protected String itemmsg = "";
    protected int itemmsggif;
    protected byte linemsgcnt;
    protected byte msglevel = 0;
    protected boolean attacked = false;
    protected boolean doubleAttack = false;
    protected boolean criticalAttack = false;
    protected int tvalue = 1;
    protected int stair;
    protected Random rnd = new Random();
    protected boolean dir = false;
    protected Image offScreenImage1;
    protected Image offScreenImage2;
    protected Image offScreenImage3;
    protected Image offScreenImage4;
    protected Image gifTITLE;
    protected Image gifCOM2US;
    protected Image gifCMD;
    protected Image gifSTA;
    protected Image gifAGAIN;
    protected Image gifOK;
    protected Image gifARROW;
    protected Image gif2X;
    protected Image gifABOUT;
    protected Image[] gifSTR = new Image[2];
    protected Image gifU;

    /**
     * Loads "/res/<name>.png" from the application resources and returns null instead of throwing
     * if the image can't be created.
     */
    protected Image getImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            image = null;
        } // end of try-catch block
        return image;

    }

    /**
     * True only when (x, y) is a world tile, meaning x in 0..25 and y in 0..19.
     */
    protected boolean inMap(int x, int y) { // 判断点在地图中
        if (0 <= x && x < MAP_W && 0 <= y && y < MAP_H) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides wall or floor for world cell (row y, column x) from a polynomial over x, y and the
     * first two seed values of the current floor. A cell is a wall when that value mod 25 is above
     * 20. Because the result depends only on floor and position, makeSection, makeMapfile and
     * getValid always agree on the layout.
     */
    protected boolean isWall(int y, int x) { // 判断位置是否是墙
        if ((((seed[man.dungeon][1] * x * y * x + 7 * x * y * y + 7 * x + 7 + x * y + 7 * y * y + 7 * y + seed[man.dungeon][0]) % 25) > 20)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the shop tile (25) in window cell [i][j] when world cell (y, x) is the shop spot of
     * this floor, and reports whether it did. Shops exist only on floors where dungeon % 5 == 1
     * (1, 6, 11, 16), and (dungeon - 1) / 5 picks the coordinates; on floor 6 that is index 1,
     * i.e. row 12, column 14. It is called only for wall cells, so the shop replaces a wall.
     */
    private boolean setShop(int y, int x, int i, int j) {// 判断是否是店
        final int[] y1 = {0, 12, 3, 15};
        final int[] x1 = {19, 14, 15, 25};
        short[][] map = map_dungeon;
        if ((man.dungeon % 5 == 1) && (y1[(man.dungeon - 1) / 5] == y && x1[(man.dungeon - 1) / 5] == x)) {
            map[i][j] = 25; // 店
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the 8x9 window around the player from the floor formula, writing tile codes only
     * and clearing any monster stamps left from the last turn. Cells outside the world get the
     * floor's wall tile (dungeon % 3 + 1), and non-wall cells get 0.
     */
    protected void makeSection() { // 生成地图段
        int x = man.x;
        int y = man.y;
        short[][] map = map_dungeon;

        for (int i = 0; i < MAP_Y; i++) {
            for (int j = 0; j < MAP_X; j++) {
                // Window cell [i][j] maps to world column j + x - 3 and row i + y - 4.
                if (inMap(j + x - MAP_X_LEFT, i + y - MAP_Y_UP)) {
                    if (isWall(i + y - MAP_Y_UP, j + x - MAP_X_LEFT)) { // 墙
                        // On floor 0, wall cells in the 4x4 world corner at the origin become tile
                        // 4 instead of a normal wall.
                        if (j + x - MAP_X_LEFT >= 4 || i + y - MAP_Y_UP >= 4 || man.dungeon != 0) {
                            if (!(setShop(i + y - MAP_Y_UP, j + x - MAP_X_LEFT, i, j))) {
                                // 如果没设置店，则
                                map[i][j] = (short) (man.dungeon % 3 + 1); // 设置 i,j 块为墙
                            }
                            // While man.boss is at most 3, floor 17 overrides the 2x2 block at
                            // world columns 7-8, rows 3-4 with tiles 26-29; this only happens
                            // where those cells are walls by the formula.
                            if (man.boss <= 3) {
                            	if(man.dungeon==17&&i + y - MAP_Y_UP==3&&j + x - MAP_X_LEFT==7){
                            		map[i][j] = 26;
                            	}
                            	if(man.dungeon==17&&i +y- MAP_Y_UP==3&&j + x - MAP_X_LEFT==8){
                            		map[i][j] = 27;
                            	}
                            	if(man.dungeon==17&&i + y - MAP_Y_UP==4&&j + x - MAP_X_LEFT==7){
                            		map[i][j] = 28;
                            	}
                            	if(man.dungeon==17&&i + y - MAP_Y_UP==4&&j + x - MAP_X_LEFT==8){
                            		map[i][j] = 29;
                            	}
                            }                           
                        } else {
                            map[i][j] = 4;
                        }
                    } else {
                        map[i][j] = 0; // 否则为空
                    }
                } else { //  外围边界
                    // Off-world cells show the same wall tile as the floor, so the window border
                    // reads as solid.
                    map[i][j] = (short) (man.dungeon % 3 + 1);
                }
            }
        }
    }

    /**
     * Runs one monster turn over the current window. First it stamps every visible monster into
     * map_dungeon, so canMove sees monsters as obstacles. Then it counts down respawn timers,
     * moves and attacks, and sets the status line from the total HP the player lost this turn.
     */
    protected void actionMon() { // 怪物动作
        int x = man.x;
        int y = man.y;
        int temphp = man.hp;

        attacked = false;

        // First pass stamps all visible non-hidden monsters before any move, so each monster's
        // path check sees every other monster.
        for (int i = 0; i < mon_total; i++) { // 怪物数
            Monster mon = allmons[i]; // 取第 i 个怪
            if (mon != null && !mon.hidden) { // 非隐藏
                if (x - MAP_X_LEFT <= mon.x && mon.x <= x + MAP_X_RIGHT && y - MAP_Y_UP <= mon.y && mon.y <= y + MAP_Y_DOWN) { // 可以观察的范围
                    // Keeps the tile bits and replaces the monster bits. For example, slot 2 on
                    // floor tile 0 stores 0 + 3 * 64 = 192.
                    map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] = (short) ((map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] & LOW_B) + (i + 1) * (LOW_B + 1));
                }
            }
        }

        // Second pass: respawn handling, then movement for each monster.
        for (int i = 0; i < mon_total; i++) {
            Monster mon = allmons[i];
            if (mon.trigger) {
                mon.tick = (mon.tick > 0) ? mon.tick - 1 : 0;
                if (mon.tick == 0) {
                    // リポップ
                    // リポップ時のHPを調整
                    mon.hp = (mon.maxhp * (70 + rnd_int(30))) / 100;
                    mon.trigger = false;
                    mon.gotHit = false;
                    mon.item.invalid();

                    // アイテム配布
                    setItem(mon);

                    // リポップ場所をランダムに
                    int pos = getValid(mon.y / 5, mon.x / 5);
                    if (pos > -1) {
                        mon.x = pos % MAP_W;
                        mon.y = pos / MAP_W;
                    }
                }
            }
            // Only live monsters inside the window act, because only there does map_dungeon hold
            // their surroundings.
            if (mon != null && !mon.hidden) {
                if (x - MAP_X_LEFT <= mon.x && mon.x <= x + MAP_X_RIGHT && y - MAP_Y_UP <= mon.y && mon.y <= y + MAP_Y_DOWN) {
                    if (mon.hp > 0) {
                        // Clears the monster's own stamp before moving so that its old cell
                        // doesn't block it, then re-stamps at the new position after monEach.
                        map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] = (short) (map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] & LOW_B);
                        monEach(mon, x, y);
                        map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] = (short) ((map_dungeon[mon.y - (y - MAP_Y_UP)][mon.x - (x - MAP_X_LEFT)] & LOW_B) + (i + 1) * (LOW_B + 1));
                    }
                }
            }
        }
        // Every monster's hit subtracts from man.hp, so the difference from the value saved at the
        // start is the combined damage. The message names only the last monster that hit, as
        // recorded in hitmon.
        int damage = temphp - man.hp; // 总共损失的血量
        if (damage > 0) {
            linemsg2 = "" + hitmon + " hit you(" + damage + ")";
            linemsgcnt = 1;
        } else if (attacked) {
            linemsg2 = "" + missmon + " missed you";
            linemsgcnt = 1;
        }
        // Clamping happens after the damage sum, so the message reports the full damage even when
        // HP drops below zero.
        if (man.hp < 0) {
            man.hp = 0;
        }
        msglevel = 0;

    }

    /**
     * Picks the drop for a monster about to respawn: a type-specific item, a fixed item, gold, or
     * a rare item. getPoss(x, 1000) succeeds with chance (x + 1) / 1001, so column 5 of MonTab
     * acts as a per-mille drop rate and column 6 as the item code requested.
     */
    protected void setItem(Monster mon) {
        int i = mon.type;
        Item item = mon.item;
        // Gold drop is 0..level*20 plus (dungeon + 1) * level. A level-3 monster on floor 2 gives
        // rnd_int(60) + 9, i.e. 9..69 gold.
        int gold = rnd_int(mon.level * 20) + ((man.dungeon + 1) * mon.level);

        mon.gold = 0;
        // The monster's item is replaced only when STR.getItem returns an item; otherwise it keeps
        // the one it had.
        if (getPoss(MonTab[i][5], 1000)) {
            Item it = STR.getItem(MonTab[i][6], item);
            if (it != null) {
                mon.item = it;
            }
        } else if (getPoss(50, 1000)) {
            STR.getItem(2, item);
        } else {
            if (item != null) {
                item.invalid();
            }

            // After the item is invalidated, about 30% of monsters carry gold instead, marked by
            // item code -1.
            if (getPoss(300, 1000)) {
                mon.gold = gold;

                mon.item.code = -1;
            } else if (getPoss(3, 1000)) {
                Item ti;
                if (getPoss(50, 100)) {
                    ti = STR.getItem(3, item);
                } else {
                    ti = STR.getItem(4, item);
                }

                if (ti != null) {
                    mon.item = ti;
                }
            }
        }
    }
    /**
     * Returns a random floor cell inside 5x5 block (y, x), encoded as row * MAP_W + column, or -1
     * if the block has no floor. Cells are scanned row by row, and each floor cell is taken at
     * once with chance 21/101. If none is taken, the last floor cell scanned is returned.
     */
    protected int getValid(int y, int x) {
        int sx = 5 * x;
        int sy = 5 * y;
        int pos = -1;

        for (int y0 = 0; y0 < 5; y0++) {
            for (int x0 = 0; x0 < 5; x0++) {
                if (x0 + sx < MAP_W && !isWall(y0 + sy, x0 + sx)) {
                    // For example, world row 7, column 13 encodes as 7 * 26 + 13 = 195; the caller
                    // decodes it with % MAP_W and / MAP_W.
                    pos = (y0 + sy) * MAP_W + (x0 + sx);
                    if (getPoss(20, 100)) {
                        return pos;
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Moves one monster up to two steps toward the player, or attacks if a step would land on the
     * player's cell. The x and y parameters are the player's position when the turn began; they
     * locate the window cells that monEach reads.
     */
    private void monEach(Monster mon, int x, int y) {
        int steps = 1;
        boolean manFaster = false;
        // Speed uses the player's dexterity plus the shoes' bonus, divided by 4, and is only
        // compared once that sum exceeds 5. With a sum of 20 the threshold is 5: speed 6 gives two
        // steps, while speed 3 (3 * 3 / 2 = 4, which is below 5) lets the player be faster.
        if (man.dex + man.shoesitem.wattr > 5) {
            if (mon.speed > (man.dex + man.shoesitem.wattr) / 4) {
                steps = 2; // 敌人加速
            } else if (mon.speed * 3 / 2 < (man.dex + man.shoesitem.wattr) / 4) {
                manFaster = true; // 人物加速
            }
        }
        // A positive tick means the monster is waiting: it takes no step this turn and the tick
        // counts down by one.
        if (mon.hp > 0) {
            if (mon.tick > 0) {
                steps = 0;
                mon.tick--; // 时间间隔

            }
        }
        for (int j = 0; j < steps; j++) {
            boolean moves = true;
            if (mon.hp <= 0 || mon.hidden) {
                moves = false;
            } else if (man.bodyitem != null && man.bodyitem.code == 16 && (Math.abs(man.x - mon.x) + Math.abs(man.y - mon.y)) <= 3 && getPoss(Math.max(0, (man.level - mon.level) * 2), 100)) {
                moves = false;
            } else if (manFaster && moves && getPoss(25, 100)) {
                moves = false;
            }
            if (moves) {
                int ttx = man.x;
                int tty = man.y;
                int mx = mon.x;
                int my = mon.y;
                // A positive value means the monster is farther off horizontally and tries a
                // horizontal step first. Zero is broken toward horizontal half the time; otherwise
                // the vertical-first branch runs.
                int dir = (Math.abs(mx - man.x) - Math.abs(my - man.y));
                if (dir == 0 && getPoss(50, 100)) {
                    dir = 1;
                }
                // Tries the preferred axis toward the player, then the other axis. If both are
                // blocked or already aligned, it steps sideways in a random direction, falling
                // back to the opposite side when the first choice is blocked.
                if (dir > 0) {
                    if (mx > ttx && canMove(my, mx - 1)) {
                        mx -= 1;
                    } else if (mx < ttx && canMove(my, mx + 1)) {
                        mx += 1;
                    } else {
                        if (my > tty && canMove(my - 1, mx)) {
                            my -= 1;
                        } else if (my < tty && canMove(my + 1, mx)) {
                            my += 1;
                        } else {
                            //  同一高度の場合ランダムに上下どちらかに移動。
                            //  もし上下いずれかに移動不可能なら他方に移動。
                            if (getPoss(50, 100)) {
                                if (canMove(my - 1, mx)) {
                                    my -= 1;
                                } else if (canMove(my + 1, mx)) {
                                    my += 1;
                                }
                            } else if (canMove(my + 1, mx)) {
                                my += 1;
                            } else if (canMove(my - 1, mx)) {
                                my -= 1;
                            }
                        }
                    }
                } else {
                    if (my > tty && canMove(my - 1, mx)) {
                        my -= 1;
                    } else if (my < tty && canMove(my + 1, mx)) {
                        my += 1;
                    } else {
                        if (mx > ttx && canMove(my, mx - 1)) {
                            mx -= 1;
                        } else if (mx < ttx && canMove(my, mx + 1)) {
                            mx += 1;
                        } else {
                            //  同一高度の場合ランダムに左右どちらかに移動。
                            //  もし左右いずれかに移動不可能なら他方に移動。
                            if (getPoss(50, 100)) {
                                if (canMove(my, mx - 1)) {
                                    mx -= 1;
                                } else if (canMove(my, mx + 1)) {
                                    mx += 1;
                                }
                            } else if (canMove(my, mx + 1)) {
                                mx += 1;
                            } else if (canMove(my, mx - 1)) {
                                mx -= 1;
                            }
                        }
                    }
                }
                // The player is never stamped into map_dungeon, so canMove lets a monster step
                // onto the player's cell; reaching that cell is treated as an attack, and the
                // monster's position stays unchanged.
                if (mx == ttx && my == tty) {
                    int atk = 0;
                    int def = man.bodyitem.wval + man.bodyitem.uval + man.shoesitem.wval;
                    // Hit chance in per-mille: 550, plus 40 per level the monster has over the
                    // player, minus 10 per point of effective dexterity above 15, minus defence
                    // squared. With monster level 5, player level 3, effective dexterity 20 and
                    // defence 6, that is 550 + 80 - 50 - 36 = 544.
                    int appar = (550 + (mon.level - man.level) * 40) - (((man.dex + man.shoesitem.wattr) > 15) ? (man.dex + man.shoesitem.wattr - 15) * 10 : 0);
                    appar -= def * def;

                    if (getPoss(appar, 1000)) {
                        // Damage is the monster's dice total (at least 1), reduced by a third of
                        // defence, but never below a random 0..2, so a hit can still deal 0.
                        atk = Math.max(getDice(mon.damage, mon.damagebase), 1);
                        atk = Math.max(atk - def / 3, rnd_int(2));
                        // Body armour code 17 cuts damage to 1 with about 5% chance, or otherwise
                        // to 90% of the rolled value.
                        if (man.bodyitem.code == 17) {
                            if (getPoss(50, 1000)) {
                                atk = 1;
                            } else {
                                atk = atk * 9 / 10;
                            }
                        }
                    }
                    if (atk > 0) {
                        hitmon = mon.monname;
                    } else {
                        missmon = mon.monname;
                    }
                    man.hp -= atk;
                    attacked = true;
                } else {
                    // On floor 0, monsters never enter the 5x5 corner at the world origin.
                    if (mx >= 5 || my >= 5 || man.dungeon != 0) {
                        short aa = map_dungeon[my - (y - MAP_Y_UP)][mx - (x - MAP_X_LEFT)];
                        if (aa == 0) {
                            mon.x = mx;
                            mon.y = my;
                        } else {
                            // A non-zero target cell is entered only when its monster bits point
                            // to a dead monster; a live occupant or a bare non-zero tile blocks
                            // the step.
                            aa /= LOW_B + 1;
                            if (aa <= 100 && aa > 0) {
                                if ((allmons[aa - 1].hp > 0)) { //  判断是否已死
                                } else {
                                    mon.x = mx;
                                    mon.y = my;
                                }
                            }
                        }
                    }
                }
            }
        } // END    for (int j = 0; j < steps; j++) {
    }

    /**
     * True when world cell (y, x) is on the floor and inside the player's window, and the window
     * cell is either fully empty or holds only a hidden or dead monster on a floor tile. Any other
     * cell blocks, including every cell outside the window.
     */
    private boolean canMove(int y, int x) {
        if (0 <= y && 0 <= x && y < MAP_H && x < MAP_W) {
            if (0 <= y - (man.y - MAP_Y_UP) && 0 <= x - (man.x - MAP_X_LEFT)
                    && y - (man.y - MAP_Y_UP) < MAP_Y && x - (man.x - MAP_X_LEFT) < MAP_X) {
                // aa is the tile code and bb the monster slot plus one, decoded as explained at
                // map_dungeon.
                int aa = (map_dungeon[y - (man.y - MAP_Y_UP)][x - (man.x - MAP_X_LEFT)] & LOW_B);
                int bb = map_dungeon[y - (man.y - MAP_Y_UP)][x - (man.x - MAP_X_LEFT)] / (LOW_B + 1);
                if (map_dungeon[y - (man.y - MAP_Y_UP)][x - (man.x - MAP_X_LEFT)] == 0) {
                    return true;
                }
                if (aa == 0) {
                    if (bb > 0 && ((allmons[bb - 1].hidden) || allmons[bb - 1].hp <= 0)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            } // end of 0 <=y - (man.y - MAP_Y_UP) && 0 <= x - (man.x -MAP_X_LEFT)
            return false;
        } // end of if (0 <= y && 0 <= x && y < MAP_H && x < MAP_W)
        return false;
    }

    /**
     * Sum of n rolls, each 0..e; for example, getDice(2, 3) gives 0..6.
     */
    protected int getDice(int n, int e) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += rnd_int(e);
        }
        return sum;
    }

    /**
     * Draws tile value from the item sheet gifU at screen position (x, y). The sheet is five tiles
     * wide, so value 7 sits at source (24, 12). The sheet is drawn shifted by that offset, and the
     * clip shows just the one tile.
     */
    protected void drawUserOn(Graphics g, int x, int y, int value) {
        int wid = TILE_SIZE;
        int hei = TILE_SIZE;
        int srcx = value % 5 * TILE_SIZE;
        int srcy = value / 5 * TILE_SIZE;
        // Near the right or bottom screen edge, the clip shrinks so the tile doesn't spill past
        // sWidth or sHeight.
        if (x + TILE_SIZE > sWidth) {
            wid = sWidth - x;
        }
        if (y + TILE_SIZE > sHeight) {
            hei = sHeight - y;
        }        // draw image
        g.setClip(x, y, wid, hei);

        g.setColor(0xff, 0xff, 0xff); // white
        g.drawImage(gifU, x - srcx, y - srcy, Graphics.TOP | Graphics.LEFT); // draw u

        // Restores the full-screen clip and a black colour for whatever the caller draws next.
        g.setClip(0, 0, sWidth, sHeight); // reset
        g.setColor(0x0, 0x0, 0x0); // black

    }

    /**
     * Draws a map tile: values below 25 (source rows 0-4) come from gifSTR[0]. Values 25 and up
     * come from gifSTR[1]'s first row, using only the column; for example, 27 is drawn from (24,
     * 0) of the second sheet.
     */
    protected void drawStructureOn(Graphics g, int x, int y, int value) {
        int wid = TILE_SIZE;
        int hei = TILE_SIZE;
        int srcx = value % 5 * TILE_SIZE;
        int srcy = value / 5 * TILE_SIZE;
        if (x + TILE_SIZE > sWidth) {
            wid = sWidth - x;
        }
        if (y + TILE_SIZE > sHeight) {
            hei = sHeight - y;
        }
        g.setClip(x, y, wid, hei);

        g.setColor(0xff, 0xff, 0xff); // white
        if (srcy < 60) {
            g.drawImage(gifSTR[0], x - srcx, y - srcy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(gifSTR[1], x - srcx, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, sWidth, sHeight);

    }

    
    /**
     * Draws from gifSTR[0] one tile row lower than value alone would give. Value 7 maps to column
     * 2 with row 1 + 1 = 2, source (24, 24).
     */
    protected void drawMonsterOn(Graphics g, int x, int y, int value) {
        int wid = TILE_SIZE;
        int hei = TILE_SIZE;
        int srcx = value % 5 * TILE_SIZE;
        int srcy = value / 5 * TILE_SIZE;
        if (x + TILE_SIZE > sWidth) {
            wid = sWidth - x;
        }
        if (y + TILE_SIZE > sHeight) {
            hei = sHeight - y;
        }
        g.setClip(x, y, wid, hei);

        g.setColor(0xff, 0xff, 0xff); // white
        g.drawImage(gifSTR[0], x - srcx, y - srcy - TILE_SIZE, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, sWidth, sHeight);
    }

    /**
     * Draws the 8x9 window from tile bits only; monster stamps are masked off, so monsters must be
     * drawn separately.
     */
    protected void drawStructure(Graphics g) {

        short[][] map = map_dungeon;

        for (int j = 0; j < MAP_Y; j++) {
            for (int i = 0; i < MAP_X; i++) {
                drawStructureOn(g, i * TILE_SIZE, j * TILE_SIZE, map[j][i] & LOW_B);
            }
        }

    }

    /**
     * Renders the whole floor and a border of wall tiles around it into four off-screen images,
     * one per quadrant. This needs offScreenImage1-4 and gifSTR to be loaded first.
     */
    protected void makeMapfile() {
        short[][] s = new short[MAP_H][MAP_W];
        final int[] uy = {0, 12, 3, 15};
        final int[] dx = {19, 14, 15, 25};

        short floor = (short) (man.dungeon % 3 + 1); // 确定大墙的种类

        Graphics g0 = offScreenImage1.getGraphics();
        Graphics g1 = offScreenImage2.getGraphics();
        Graphics g2 = offScreenImage3.getGraphics();
        Graphics g3 = offScreenImage4.getGraphics();
        // Split point of the quadrants: ddx = 12 * ((26 + 8) / 2) = 204 and ddy = 12 * ((20 + 9) /
        // 2) = 168 pixels. The full picture is 33 * 12 = 396 by 28 * 12 = 336 pixels.
        int ddx = TILE_SIZE * ((MAP_W + MAP_X) / 2);
        int ddy = TILE_SIZE * ((MAP_H + MAP_Y) / 2);
        // Rows run from -4 to 23 and columns from -3 to 29, so the border matches the window
        // offsets. A world tile (i, j) lands at pixel ((i + 3) * 12, (j + 4) * 12).
        for (int j = -MAP_Y_UP; j < MAP_H + MAP_Y_DOWN; j++) { // 20+8
            for (int i = -MAP_X_LEFT; i < MAP_W + MAP_X_RIGHT; i++) { // 26+7
                int sx = (MAP_X_LEFT + i) * TILE_SIZE;
                int sy = (MAP_Y_UP + j) * TILE_SIZE;
                if (j >= 0 && j < MAP_H && i >= 0 && i < MAP_W) {

                    if (inMap(i, j)) {
                        if (isWall(j, i)) {
                            // Same per-tile choice as makeSection: floor-0 corner tile 4, then
                            // shop tile 25, then the floor-17 tiles 26-29, then the floor's wall,
                            // so that the pre-rendered picture matches the live window.
                            if (i < 4 && j < 4 && man.dungeon == 0) {
                                s[j][i] = 4; // 是边角
                            } else {
                                if ((man.dungeon) % 5 == 1) {
                                    if ((uy[(man.dungeon - 1) / 5] == j && dx[(man.dungeon - 1) / 5] == i)) { // 是否为店
                                        s[j][i] = 25;
                                    } else {
                                        s[j][i] = floor;
                                    }
                                } else {
                                    s[j][i] = floor;
                                }
                                if (man.boss <= 3) {
                                	if(man.dungeon==17&&j==3&&i==7){
                                		s[j][i] = 26;
                                	}
                                	if(man.dungeon==17&&j==3&&i==8){
                                		s[j][i] = 27;
                                	}
                                	if(man.dungeon==17&&j==4&&i==7){
                                		s[j][i] = 28;
                                	}
                                	if(man.dungeon==17&&j==4&&i==8){
                                		s[j][i] = 29;
                                	}
                                }                               
                            }
                        } else {
                            s[j][i] = 0; // 是空
                        }
                    } else {
                        s[j][i] = floor;
                    }                          // (i,j) は地図上の領域にある
                    int value = s[j][i] & LOW_B;
                    // Pixels left of ddx go to images 1 and 3 and pixels right of it to images 2
                    // and 4, shifted by ddx. Top versus bottom is decided the same way by ddy.
                    // World column 15, for example, sits at sx = 216 and lands in a right-hand
                    // image at x = 12.
                    if (sx < ddx) {
                        if (sy < ddy) {
                            if (value < 25) {
                                g0.setClip(sx, sy, TILE_SIZE, TILE_SIZE);
                                g0.drawImage(gifSTR[0], sx - value % 5 * TILE_SIZE, sy - value / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g0.setClip(sx, sy, TILE_SIZE, TILE_SIZE);
                                g0.drawImage(gifSTR[1], sx - value % 5 * TILE_SIZE, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        } else // 第三
                        {
                            if (value < 25) {
                                g2.setClip(sx, sy - ddy, TILE_SIZE, TILE_SIZE);
                                g2.drawImage(gifSTR[0], sx - value % 5 * TILE_SIZE, sy - ddy - value / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g2.setClip(sx, sy - ddy, TILE_SIZE, TILE_SIZE);
                                g2.drawImage(gifSTR[1], sx - value % 5 * TILE_SIZE, sy - ddy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        if (sy < ddy) {
                            if (value < 25) {
                                g1.setClip(sx - ddx, sy, TILE_SIZE, TILE_SIZE);
                                g1.drawImage(gifSTR[0], sx - ddx - value % 5 * TILE_SIZE, sy - value / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g1.setClip(sx - ddx, sy, TILE_SIZE, TILE_SIZE);
                                g1.drawImage(gifSTR[1], sx - ddx - value % 5 * TILE_SIZE, sy, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            if (value < 25) {
                                g3.setClip(sx - ddx, sy - ddy, TILE_SIZE, TILE_SIZE);
                                g3.drawImage(gifSTR[0], sx - ddx - value % 5 * TILE_SIZE, sy - ddy - value / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g3.setClip(sx - ddx, sy - ddy, TILE_SIZE, TILE_SIZE);
                                g3.drawImage(gifSTR[1], sx - ddx - value % 5 * TILE_SIZE, sy - ddy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } // 第二和四象限
                } // END if (j >= 0 && j < MAP_H && i >= 0 && i < MAP_W)
                else {
                    // Cells outside the world are drawn as the floor's wall tile, always from the
                    // first sheet.
                    if (sx < ddx) {
                        if (sy < ddy) {
                            g0.setClip(sx, sy, TILE_SIZE, TILE_SIZE);
                            g0.drawImage(gifSTR[0], sx - floor % 5 * TILE_SIZE, sy - floor / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                        } else // 第三
                        {
                            g2.setClip(sx, sy - ddy, TILE_SIZE, TILE_SIZE);
                            g2.drawImage(gifSTR[0], sx - floor % 5 * TILE_SIZE, sy - ddy - floor / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        if (sy < ddy) {
                            g1.setClip(sx - ddx, sy, TILE_SIZE, TILE_SIZE);
                            g1.drawImage(gifSTR[0], sx - ddx - floor % 5 * TILE_SIZE, sy - floor / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g3.setClip(sx - ddx, sy - ddy, TILE_SIZE, TILE_SIZE);
                            g3.drawImage(gifSTR[0], sx - ddx - floor % 5 * TILE_SIZE, sy - ddy - floor / 5 * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        } // // 地图数据遍历完毕
    }

    /**
     * Draws each visible item inside the player's window at its window position, using
     * STR.getgifinx to turn the item code into a sprite index.
     */
    protected void drawItem(Graphics g) {
        int x0 = man.x;
        int y0 = man.y;

        for (int i = 0; i < item_total; i++) {
            Item it = allitems[i];
            if (it != null && !it.hidden) {
                if (x0 - MAP_X_LEFT <= it.x && it.x <= x0 + MAP_X_RIGHT && y0 - MAP_Y_UP <= it.y && it.y <= y0 + MAP_Y_DOWN) {
                    // Same world-to-window shift as the map: column it.x - man.x + 3 and row it.y
                    // - man.y + 4.
                    drawUserOn(g, (it.x - x0 + MAP_X_LEFT) * TILE_SIZE, (it.y - y0 + MAP_Y_UP) * TILE_SIZE, STR.getgifinx(it.code));
                }
            }
        }
    }

    /**
     * Draws two vertical gauges at the top right: HP above and experience below, each with a label
     * clipped out of gifSTA. Each gauge is a black bar inside a white frame; white is then painted
     * down from the top over the part not yet filled.
     */
    protected void drawPoint(Graphics g) {
        int wid = 10;
        int hei = 20;
        int ex = sWidth - wid - 4;
        int ey = 1;
        int gap = 3;

        // Guards the division below: a zero maximum is reset to a full 100/100 before drawing.
        if (man.maxhp == 0) {
            man.maxhp = 100;
            man.hp = 100;
        }

        g.setColor(0xff, 0xff, 0xff);
        g.fillRect(ex + 1, ey, wid, hei);
        g.fillRect(ex + 1, ey + hei + gap, wid, hei);

        g.setColor(0, 0, 0);
        g.fillRect(ex + 3, ey + 1, wid - 4, hei - 4);
        g.fillRect(ex + 3, ey + hei + gap + 1, wid - 4, hei - 4);

        g.setClip(ex, ey + hei - 3, wid + 1, 7);
        g.drawImage(gifSTA, ex, ey + hei - 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(ex - 3, ey + 2 * hei - 3 + gap, 17, 7);
        g.drawImage(gifSTA, ex - 13, ey + 2 * hei - 3 + gap, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, sWidth, sHeight);
        int v = hei - 6;
        g.setColor(255, 255, 255);
        // The inner height is 14 pixels; with 30 of 100 HP, 14 * 30 / 100 = 4, so 10 pixels are
        // painted white and 4 stay black.
        g.fillRect(ex + 4, ey + 2, 4, v - (v * man.hp / man.maxhp));
        v = hei - 6;
        // Experience needed at the current level. For level 1: (3 + 47 + 226) * 1 * 2 / 12 + 24 =
        // 46 + 24 = 70.
        int needExp = (3 * man.level * man.level + 47 * man.level + 226) * (man.level) * (man.level + 1) / 12 + 24 * man.level;
        g.fillRect(ex + 4, ey + hei + gap + 2, 4, v - (v * man.exp / needExp));

    }

    /**
     * Fills a black box with a one-pixel outline whose corner pixels are left out, then leaves the
     * colour white for text drawn inside it.
     */
    protected void drawBox2(Graphics g, int x, int y, int wid, int hei) {

        g.setColor(0, 0, 0);
        g.fillRect(x + 1, y + 1, wid - 1, hei - 1);
        g.setColor(0, 0, 0);
        g.drawLine(x + 1, y, x + wid - 1, y);
        g.drawLine(x, y + 1, x, y + hei - 1);
        g.drawLine(x + wid, y + 1, x + wid, y + hei - 1);
        g.drawLine(x + 1, y + hei, x + wid - 1, y + hei);
        g.setColor(0xff, 0xff, 0xff);
    }

    /**
     * Draws one of four help pages chosen by page, five lines per page, with arrow hints for the
     * pages before and after.
     */
    protected void drawHelp(Graphics g) {

        int fs = 3;
        int fg = 3;
        // Row pitch: the screen height less a 3-pixel margin top and bottom, divided among five
        // lines.
        int fh = (sHeight - 3 * 2) / 5;
        clearScreen(g);

        g.setColor(0, 0, 0); // black

        if (page == 0) {
            g.drawString("Traue Dich", fg, fs + fh * 0, Graphics.LEFT | Graphics.TOP);
            g.drawString("durch den", fg, fs + fh * 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("Kerker:", fg, fs + fh * 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("Erledige", fg, fs + fh * 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("Monster und", fg, fs + fh * 4, Graphics.LEFT | Graphics.TOP);
        } else if (page == 1) {
            g.drawString("sammle alle", fg, fs + fh * 0, Graphics.LEFT | Graphics.TOP);
            g.drawString("Dinge eine die", fg, fs + fh * 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("du findest.", fg, fs + fh * 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("Benutze die", fg, fs + fh * 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("Richtungstasten", fg, fs + fh * 4, Graphics.LEFT | Graphics.TOP);
        } else if (page == 2) {
            g.drawString("zur Navigation", fg, fs + fh * 0, Graphics.LEFT | Graphics.TOP);
            g.drawString("und die", fg, fs + fh * 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("'OK'-Taste zum", fg, fs + fh * 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("Aufsammeln.", fg, fs + fh * 3, Graphics.LEFT | Graphics.TOP);
            g.drawString("Auch die", fg, fs + fh * 4, Graphics.LEFT | Graphics.TOP);
        } else if (page == 3) {
            g.drawString("Treppen hoch", fg, fs + fh * 0, Graphics.LEFT | Graphics.TOP);
            g.drawString("und runter", fg, fs + fh * 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("solltest du", fg, fs + fh * 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("ausprobieren.", fg, fs + fh * 3, Graphics.LEFT | Graphics.TOP);
        }

        // An arrow at the top appears on every page after the first, showing a previous page
        // exists.
        if (page != 0) {
            g.setClip(sWidth - 8, fs, 7, 4);
            g.drawImage(gifARROW, sWidth - 8, fs, Graphics.LEFT | Graphics.TOP);
        }

        // An arrow at the bottom appears until the last page. The image is drawn 7 pixels further
        // left, so the clip shows the second half of the arrow strip.
        if (page != 3) {
            g.setClip(sWidth - 8, sHeight - 7 - 8, 7, 4);
            g.drawImage(gifARROW, sWidth - 8 - 7, sHeight - 7 - 8, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, sWidth, sHeight);

    }

    /**
     * True while allitems has a free slot; putItem itself doesn't check, so callers test this
     * first.
     */
    protected boolean puttable() {
        if (item_total >= allitems.length) {
            return false;
        }
        return true;
    }

    /**
     * Appends the item at the player's current position and grows item_total; a null item is
     * rejected with false.
     */
    protected boolean putItem(Item i) {
        if (i != null) {
            allitems[item_total] = i;
            allitems[item_total].x = man.x;
            allitems[item_total].y = man.y;
            item_total++;
            return true;
        }
        return false;
    }

    /**
     * Builds the shop's two rows of five items, draws the grid with a red cursor box, and fills
     * the three message lines with the name, price and stats of the item under the cursor.
     */
    protected void drawShop(Graphics g) {
        int cnt = 0;
        int startx = 0;
        // 菜单位置设定
        int x = (sWidth - 16 * 5) / 2;
        int y = 15;
        // 菜单间格
        int mx = 16;
        int my = 14;
        c_array = new int[2];
        c_array[0] = 5;
        c_array[1] = 5;
        // Codes 2..17 minus 3, 4, 7, 13, 14 and 17 leave exactly ten codes (2, 5, 6, 8, 9, 10, 11,
        // 12, 15, 16), which fill shopallitems and the 5 + 5 grid.
        for (int i = 0; i < 16; i++) {
            if (i + 2 != 3 && i + 2 != 4 && i + 2 != 17 && i + 2 != 7 && i + 2 != 13 && i + 2 != 14) {
                shopallitems[cnt] = STR.getItem(i + 2, shopallitems[cnt]);
                cnt++;
            }
        }

        // Flat index = length of all rows above cy + cx. For example, cy = 1 and cx = 2 give 5 + 2
        // = 7, which is code 12.
        for (int i = 0; i < cy; i++) {
            startx += c_array[i];
        }
        citem = shopallitems[startx + cx];
        clearScreen(g);
        drawBox2(g, 1, 1, sWidth - 3, 12);
        g.drawString("" + man.gold + "g", sWidth - 7, 4, Graphics.TOP | Graphics.RIGHT);

        cnt = 0;
        for (int i = 0; i < c_array.length; i++) {
            for (int j = 0; j < c_array[i]; j++) {
                int item = shopallitems[cnt++].code;
                drawUserOn(g, x + mx * j, y + my * i, STR.getgifinx(item));
            }
        }
        g.setColor(218, 0, 0);
        g.drawRect(x + mx * cx, y + my * cy, 12, 12);
        g.setColor(255, 255, 255);

        // The price lookup uses code - 2, matching the layout of price.
        linemsg1 = "" + price[citem.code - 2] + " gold";

        // The second line depends on the item's place value: 1 for speed, 0 for armour class, 2
        // for attack, 3 for healing. Certain codes add the name of their special effect.
        if (shopallitems[startx + cx].place == 1) {
            linemsg2 = "SPD +" + citem.wval;
        } else {
            if (shopallitems[startx + cx].place == 0) {
                linemsg2 = "AC " + citem.wval;
                if (shopallitems[startx + cx].code == 15) {
                    linemsg2 = linemsg2 + ", 2nd sight";
                } else if (shopallitems[startx + cx].code == 16) {
                    linemsg2 = linemsg2 + ", Freeze";
                } else if (shopallitems[startx + cx].code == 17) {
                    linemsg2 = linemsg2 + ", Absorb dmg";
                }
            } else if (shopallitems[startx + cx].place == 2) {
                linemsg2 = "ATK " + citem.wval;
                if (shopallitems[startx + cx].code == 11) {
                    linemsg2 = linemsg2 + ", Rampage";
                } else if (shopallitems[startx + cx].code == 12) {
                    linemsg2 = linemsg2 + ", Stun";
                }
            } else if (shopallitems[startx + cx].place == 3) {
                linemsg2 = "HP recover";
            } else if (shopallitems[startx + cx].code == 4) {
                linemsg2 = "ATK UP";
            } else if (shopallitems[startx + cx].code == 3) {
                linemsg2 = "DEF UP";
            }
        }

        linemsg0 = citem.itemname;

    }

    /**
     * Sets the prompt lines and returns whether the player can afford citem, so a purchase can be
     * gated on the result before bought runs.
     */
    protected boolean confirmWhenbuy() {
        linemsg0 = citem.itemname;
        if (man.gold >= price[citem.code - 2]) {
            linemsg1 = "Buy " + citem.itemname + "?";
            linemsg2 = "4:No     6:Yes";
            linemsgcnt = 1;
            return true;
        } else {
            linemsg1 = "Not enough gold";
            linemsg2 = "";
            linemsgcnt = 1;
            return false;
        }
    }

    /**
     * Moves up one row, wrapping from the top row to the bottom, and pulls cx back if the new row
     * is shorter.
     */
    protected void CursorUp() {
        cy = (cy > 0) ? cy - 1 : c_array.length - 1;
        if (cx >= c_array[cy]) {
            cx = c_array[cy] - 1;
        }
    }

    /**
     * Moves down one row, wrapping from the bottom row back to row 0, and clamps cx the same way.
     */
    protected void CursorDown() {
        cy = (cy + 1) % c_array.length;
        if (cx >= c_array[cy]) {
            cx = c_array[cy] - 1;
        }
    }

    /**
     * Moving left past column 0 wraps to the last column of the row above. From (cx 0, cy 0), the
     * cursor goes to (cx 4, cy 1).
     */
    protected void CursorLeft() {
        if (cx > 0) {
            cx = cx - 1;
        } else {
            CursorUp();
            cx = c_array[cy] - 1;
        }
    }

    /**
     * Moving right past the last column wraps to column 0 of the next row.
     */
    protected void CursorRight() {
        if (cx < c_array[cy] - 1) {
            cx = cx + 1;
        } else {
            CursorDown();
            cx = 0;
        }
    }

    /**
     * Gives the player a copy of citem and charges its price. When addItem refuses, changeItem
     * swaps it in and the returned item is dropped on the floor if there is room. Gold is deducted
     * only when addItem succeeds or changeItem returns an item. This method doesn't check the
     * price itself; confirmWhenbuy does.
     */
    protected void bought() {
        if (!man.addItem(new Item(citem))) {
            Item ti = man.changeItem(new Item(citem));
            if (ti != null) {
                if (puttable()) {
                    putItem(ti);
                }
                man.gold = man.gold - price[citem.code - 2];
                linemsg1 = "Bought";
                linemsg2 = citem.itemname;
            }
        } else {
            man.gold = man.gold - price[citem.code - 2];
            linemsg1 = "Bought";
            linemsg2 = citem.itemname;
        }
    }

    /**
     * Overwrites record i with value as four big-endian bytes; a failing store write is silently
     * ignored.
     */
    protected void setData(int value, int i) {
        byte[] b = new byte[4];
        try {
            this.putInt(b, value);
            this.rcData.setRecord(i, b, 0, b.length);
        } // end of try
        catch (RecordStoreException rse) {
        } // end of catch
    }

    /**
     * Big-endian encoding: 300 becomes the bytes 0, 0, 1, 44.
     */
    protected void putInt(byte[] b, int i) {
        b[0] = (byte) ((i >> 24) & 0xff);
        b[1] = (byte) ((i >> 16) & 0xff);
        b[2] = (byte) ((i >> 8) & 0xff);
        b[3] = (byte) ((i >> 0) & 0xff);
    }

    /**
     * Masking each byte with 0xff stops sign extension, so a stored byte of -1 counts as 255.
     */
    protected int getInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    protected void closeScoreRecord() {
        try {
            rcData.closeRecordStore();
        } // end of try
        catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException rse) {
        } // end of catch
    }

    /**
     * Opens the "Feanor" store and restores the continue flag from record 20. If the store doesn't
     * exist, it creates one and adds 20 zero records, which get IDs 1..20 for setData and
     * fetchdata. Returns false when the store can't be opened or created.
     */
    protected boolean openScoreRecord() {
        byte[] b = new byte[4];
        try {
            rcData = RecordStore.openRecordStore("Feanor", false);
            try {
                man.showcontinue = getInt(rcData.getRecord(20));
            } catch (Exception r) {
            }
        } // end of try statement
        catch (RecordStoreNotFoundException e) {
            // Record IDs start at 1, so these 20 additions line up with the IDs lleSave writes.
            try {
                rcData = RecordStore.openRecordStore("Feanor", true);
                this.putInt(b, 0);
                for (int i = 0; i < 20; i++) {
                    rcData.addRecord(b, 0, b.length);
                }
            } catch (RecordStoreException rse1) {
                return false;
            }
        } catch (RecordStoreException rse) {
            return false;
        }

        if (rcData == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the character into records 1-19: floor, stats, gold, experience, HP, level, potions,
     * equipment codes and their upgrade values, scroll counts and boss progress. fetchdata reads
     * them back in the same order of IDs.
     */
    protected boolean lleSave() {
        setData(man.dungeon, 1);
        setData(man.str, 2);
        setData(man.dex, 3);
        setData(man.con, 4);
        setData(man.ac, 5);
        setData(man.gold, 6);
        setData(man.exp, 7);
        setData(man.hp, 8);
        setData(man.maxhp, 9);
        setData(man.level, 10);
        setData(man.potion, 11);
        setData(man.armitem.code, 12);
        setData(man.shoesitem.code, 13);
        setData(man.bodyitem.code, 14);
        setData(man.bodyitem.uval, 15);
        setData(man.armitem.uval, 16);
        setData(man.armorscroll, 17);
        setData(man.weaponscroll, 18);
        setData(man.boss, 19);
        // Record 20 is written only the first time, when the continue flag turns to 1.
        if (man.showcontinue != 1) {
            man.showcontinue = 1;
            setData(man.showcontinue, 20);
        }
        return true;
    }

    /**
     * Restores the character saved by lleSave. Equipment is rebuilt from the stored item codes
     * through STR.getItem, and upgrade values and names are put back. Any failure while reading
     * returns false.
     */
    protected boolean fetchdata() {

        try {
            man.dungeon = getInt(rcData.getRecord(1));
            man.str = getInt(rcData.getRecord(2));
            man.dex = getInt(rcData.getRecord(3));
            man.con = getInt(rcData.getRecord(4));
            man.ac = getInt(rcData.getRecord(5));
            man.gold = getInt(rcData.getRecord(6));
            man.exp = getInt(rcData.getRecord(7));
            man.hp = getInt(rcData.getRecord(8));
            man.maxhp = getInt(rcData.getRecord(9));
            man.level = getInt(rcData.getRecord(10));
            man.potion = getInt(rcData.getRecord(11));
            // Equipped items are invalidated before their codes are overwritten, so no stale
            // fields are left when STR.getItem rebuilds them.
            man.armitem.invalid();
            man.bodyitem.invalid();
            man.shoesitem.invalid();
            man.armitem.code = getInt(rcData.getRecord(12));
            man.shoesitem.code = getInt(rcData.getRecord(13));
            man.bodyitem.code = getInt(rcData.getRecord(14));
            // A stored code of -1 means no item in that slot, and it is replaced by a default
            // item: code 14 for the body and code 7 for the arm.
            if (man.bodyitem.code == -1) {
                man.bodyitem = STR.getItem(14, man.bodyitem);
            } else {
                man.bodyitem = STR.getItem(man.bodyitem.code, man.bodyitem);
                man.bodyitem.uval = getInt(rcData.getRecord(15));
                man.bodyitem.itemname = STR.getName(man.bodyitem);
            }
            if (man.armitem.code == -1) {
                man.armitem = STR.getItem(7, man.armitem);
            } else {
                man.armitem = STR.getItem(man.armitem.code, man.armitem);

                man.armitem.uval = getInt(rcData.getRecord(16));
                man.armitem.itemname = STR.getName(man.armitem);
            }

            man.shoesitem = STR.getItem(man.shoesitem.code, man.shoesitem);

            man.armorscroll = getInt(rcData.getRecord(17));
            man.weaponscroll = getInt(rcData.getRecord(18));
            man.boss = getInt(rcData.getRecord(19));
        } catch (Exception ex) {
            return false;
        }

        // A character saved at zero or negative HP is loaded with 5 HP.
        if (man.hp <= 0) {
            man.hp = 5;
        }
        return true;
    }

    /**
     * One row per floor, indexed by man.dungeon, so floors 0 to 19; isWall reads columns 0 and 1.
     */
    protected byte[][] seed = {
        {7, 4, 25, 18},
        {7, 5, 20, 6},
        {7, 6, 6, 18},
        {8, 3, 25, 0},
        {8, 4, 13, 16},
        {8, 5, 21, 2},
        {8, 6, 23, 10},
        {9, 3, 3, 18},
        {9, 4, 13, 7},
        {9, 5, 20, 3},
        {9, 6, 21, 14},
        {10, 3, 17, 3},
        {10, 4, 0, 17},
        {10, 5, 12, 10},
        {10, 6, 25, 19},
        {11, 3, 25, 0},
        {11, 4, 23, 9},
        {11, 5, 16, 16},
        {11, 6, 17, 12},
        {11, 3, 0, 0}
    };

    /**
     * One row per monster type, indexed by mon.type; setItem reads column 5 as the drop rate in
     * per mille and column 6 as the item code to drop.
     */
    protected short[][] MonTab = {
        {1, 1, 2, 0, 3, 10, 2, 6, 9},
        {1, 1, 3, 1, 3, 7, 8, 12, 14},
        {2, 2, 2, 2, 2, 25, 2, 25, 23},
        {3, 1, 3, 3, 4, 5, 15, 35, 28},
        {4, 2, 3, 4, 3, 3, 9, 50, 37},
        {5, 3, 3, 5, 4, 8, 9, 83, 50},
        {6, 2, 4, 6, 3, 5, 5, 67, 56},
        {7, 3, 4, 7, 5, 2, 3, 57, 60},
        {8, 4, 5, 8, 4, 5, 10, 90, 67},
        {9, 5, 5, 9, 2, 2, 4, 107, 74},
        {10, 4, 7, 10, 4, 2, 4, 143, 92},
        {12, 4, 8, 11, 5, 5, 16, 175, 125},
        {13, 3, 10, 12, 4, 5, 6, 154, 112},
        {15, 6, 6, 13, 6, 3, 4, 189, 145},
        {16, 5, 8, 14, 4, 5, 11, 200, 157},
        {18, 5, 9, 15, 5, 5, 3, 264, 201},
        {19, 6, 10, 16, 5, 5, 4, 333, 245},
        {21, 7, 10, 17, 6, 5, 12, 407, 320},
        {23, 7, 12, 18, 6, 2, 17, 520, 450},
        {26, 5, 20, 19, 8, 2, 13, 789, 650}
    };

    /**
     * Paints the whole screen in the game's background colour before a page is drawn.
     */
    protected void clearScreen(Graphics g) {
        g.setColor(255, 182, 85); // 棕
        g.fillRect(0, 0, sWidth, sHeight);
    }

    /**
     * Pauses the calling thread; an interruption just ends the pause early.
     */
    protected void sleepFor(int interval) {
        try {
            Thread.sleep(interval);
        } // end of try
        catch (Exception x) {
        } // end of catch
    }

    /**
     * Succeeds when a roll of 0..baseRatio is at most x, i.e. with chance (x + 1) / (baseRatio +
     * 1). getPoss(50, 100) hits 51 times in 101.
     */
    protected boolean getPoss(int x, int baseRatio) {
        if (rnd_int(baseRatio) <= x) {
            return true;
        }
        return false;
    }

    /**
     * Returns an integer from 0 to val inclusive.
     */
    protected int rnd_int(int val) {
        return Math.abs(rnd.nextInt()) % (val + 1);
    }    
    /**
     * Subclasses supply the game start and canvas start behaviour.
     */
    protected abstract void startGame();  
    protected abstract void startCanvas();
}
