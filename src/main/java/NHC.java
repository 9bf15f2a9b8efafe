/*
 * Runs a tile-based dungeon game on a single canvas; a state value kept in superclass fields
 * selects what paint draws and how keyCommand treats a key. startCanvas creates the player and
 * opens the score record, then starts a thread whose run sizes the visible map window, allocates
 * four off-screen images, loads images and monster objects, and enters gameThread, an endless loop
 * that reacts to states and flags set by key handling: stair changes, death, save and load. Key
 * presses reach keyCommand through keyPressed, which the on_key flag limits to one key at a time.
 * During play, lleRun moves the player or takes loot, rebuilds the visible section, runs actionMon
 * and raises bDrawmap, which gameThread turns into a repaint. The key thread, the game thread and
 * paint all share the inherited fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run, and the endless gameThread loop it calls, execute on their own
 * thread, separate from key events and painting.
 */
public class NHC extends SplitCanvas  implements Runnable{
	/**
	 * Application object that destroyApplication asks to shut down.
	 */
	Feanor sfapp;

	private void upTitle(){
		// The current state is saved first, so code that later returns to nPreState comes back to
		// the screen the title replaced.
		super.nPreState = super.nState;
		super.nState = STATE_TITLE;
		repaint();
	}

	/**
	 * tvalue records where the menu was opened from: 1 from the title, so the menu also lists play
	 * or continue entries, and 0 from play, so only three entries appear. Coming from any other
	 * state leaves tvalue unchanged. drawMenu and the STATE_START key handling both size the menu
	 * from it.
	 */
	private void upStart(){  
		if(super.nState == STATE_TITLE)  
		super.tvalue = 1;
		else if(super.nState==STATE_PLAY) 
			super.tvalue = 0;
		super.nPreState = super.nState;
		super.nState = STATE_START; 
		repaint();                
	}
		
	/**
	 * Unlike upTitle and upStart, this does not save the old state in nPreState.
	 */
	private void setState(int state) {
		super.nState = (byte)state;
		repaint();
	}	

	NHC(Feanor sfapp) {
		this.sfapp = sfapp;
	}

	/**
	 * Screen size is read here and copied into sWidth and sHeight, which run uses to size the map
	 * window. nState is set to STATE_INIT just before the test, so startGame always runs.
	 */
	public void startCanvas() {
		super.man = new Man();
		super.man.init();
		openScoreRecord();
		super.startCanvasChain();
		super.nState = STATE_INIT;
		super.SCREEN_WIDTH = this.getWidth();
		super.SCREEN_HEIGHT =   this.getHeight();
		super.sWidth = super.SCREEN_WIDTH;
		super.sHeight = super.SCREEN_HEIGHT;
		if (super.nState == STATE_INIT)
			startGame();
	}

	protected void startGame() {
		new Thread(this).start();
	}
	
	public void run() {
		// Sizes the visible window in whole tiles and places the player inside it. For a window 8
		// tiles wide, MAP_X_LEFT = 8/2 - 1 = 3 and MAP_X_RIGHT = 8 - 3 - 1 = 4, so the player
		// column has 3 tiles on its left and 4 on its right.
		super.MAP_X = super.sWidth/TILE_SIZE;
		super.MAP_Y = super.sHeight/TILE_SIZE;
		super.MAP_X_LEFT = super.sWidth/TILE_SIZE/2 - 1;
		// Twenty pixels are taken from the height before halving, which moves the player row up,
		// away from the bottom strip where the message box is drawn.
		super.MAP_Y_UP   = (super.sHeight - 20)/TILE_SIZE/2 ;

		super.MAP_X_RIGHT = super.MAP_X - super.MAP_X_LEFT - 1;
		super.MAP_Y_DOWN = super.MAP_Y - super.MAP_Y_UP - 1;

		// Holds only the visible section, one cell per window tile. getMon and lleMove index it
		// relative to the player position.
		super.map_dungeon  = new short[super.MAP_Y][super.MAP_X];

		try {
			// Each image covers (MAP_W + MAP_X)/2 by (MAP_H + MAP_Y)/2 tiles. drawMap lays the
			// four out as a 2x2 grid, offset by these same sizes. If any allocation throws, the
			// application is shut down.
			int n = ((MAP_W + super.MAP_X) / 2);
			int m = ((MAP_H + super.MAP_Y) / 2);
			super.offScreenImage1 = Image.createImage(n * TILE_SIZE, m * TILE_SIZE);
			super.offScreenImage2 = Image.createImage(n * TILE_SIZE, m * TILE_SIZE);
			super.offScreenImage3 = Image.createImage(n * TILE_SIZE, m * TILE_SIZE);
			super.offScreenImage4 = Image.createImage(n * TILE_SIZE, m * TILE_SIZE);
		} catch (Exception e) {
			destroyApplication();
		}

		super.nState = STATE_LOAD;
		init_game();

		gameThread();
	}

	private void init_game() {
		System.gc();
		System.gc();
		// A failed load is ignored, so fields not yet assigned keep their earlier values and the
		// remaining steps still run.
		try {
			super.gifTITLE = getImage("title");
			super.gifCOM2US = getImage("com2us");
			super.gifSTA = getImage("sta");
			super.gifU =   getImage("u");			
			super.gifSTR[0] = getImage("str" + 0);
			super.gifSTR[1] = getImage("str" + 1);
			super.gifAGAIN = getImage("again");
			super.gifOK = getImage("ok");
			super.gifCMD = getImage("cmd");
			super.gifARROW = getImage("arrow");
			super.gif2X = getImage("double");
			super.gifABOUT = getImage("about");
		} catch (Exception e) {
		}

		// Every slot gets a Monster once here, so loadMap can refill the same objects on each
		// floor instead of allocating new ones.
		for (int m = 0; m < super.allmons.length; m++)
			super.allmons[m] = new Monster();

		// A value of -1 marks a free slash slot. drawMonster fills slot 0 first, then slot 1.
		super.slashX[0] = -1;
		super.slashX[1] = -1;
	}

	/**
	 * Polls nState forever. The play branch does work only when bDrawmap is set. The other
	 * branches drive the death animation, saving and loading.
	 */
	public void gameThread() {

		sleepFor(500);
		upTitle();

		while (true) {
			if (super.nState == STATE_PLAY) {
				// On death, maxrange is set to the largest distance from the player tile's centre
				// (8 pixels into the tile) to any screen edge. The shrinking square drawn in paint
				// therefore starts by framing the whole screen. For example, with the centre at x
				// 56 on a 128-pixel-wide screen, the horizontal part is max(56, 72) = 72.
				if(super.man.hp<=0)
				{
					sleepFor(100);
					super.linemsg1 = "Oh..God...";
					super.linemsg2 = "Save my soul..";
					super.linemsgcnt = 1; 
					super.maxrange = Math.max(Math.max(super.MAP_Y_UP*TILE_SIZE+8,super.sHeight-(super.MAP_Y_UP*TILE_SIZE+8)),Math.max(super.MAP_X_LEFT*TILE_SIZE+8,super.sWidth-(super.MAP_X_LEFT*TILE_SIZE+8)));
					super.nState = STATE_OVER;
				}
				if (super.bDrawmap) {
					// stair is set to 18 or 19 by itemTake when the player takes a stair. The
					// floor number is clamped to 0..17. dir tells setMan whether to place the
					// player at the floor entrance or at the down-stair position. stair is reset
					// afterwards so the change happens only once.
					if (super.stair == 18) {
						super.man.dungeon++;
						if (super.man.dungeon >= 18)
							super.man.dungeon--;
						super.dir = false;
						enterDungeon();
						sleepFor(50);
						super.stair = 0;
					} else if (super.stair == 19) {
						super.man.dungeon--;
						if (super.man.dungeon < 0)
							super.man.dungeon = 0;
						super.dir = true;
						enterDungeon();
						sleepFor(50);
						super.stair = 0;
					}

					// serviceRepaints makes the paint finish before bDrawmap is cleared, so the
					// next key is not handled against a half-drawn map.
					repaint();
					this.serviceRepaints();
					sleepFor(50);
					super.bDrawmap = false;
					
					// lleMove sets boss to 3 on the third bump with weapon code 13. After a pause,
					// boss becomes 4 and every monster gets hp -1. drawMonster then skips them
					// all, and lleTake cannot loot them because it needs hp 0.
					if (super.man.boss == 3) {
						sleepFor(1000);
						super.man.boss = 4;
						for (int m = 0; m < super.allmons.length; m++ )
	                                        {
							super.allmons[m].hp = -1;
	                                        }

						makeSection();
						repaint();
						this.serviceRepaints();
						sleepFor(50);

					}
				}
			} else if (super.nState == STATE_OVER) {
				// Each paint in STATE_OVER lowers maxrange by 3, so repainting every 100 ms
				// shrinks the square until maxrange is 12 or less. Any key then revives the player
				// in keyCommand.
				sleepFor(100);
				if(super.maxrange > 12)
					repaint();
			} else if (super.nState == 14) {
				// The first paint shows "SAVE". State 16 or 17 then shows the result of lleSave,
				// and the loop returns to nPreState, which lleRun saved when '#' was pressed.
				sleepFor(100);
				repaint();
				this.serviceRepaints();
				
				if(lleSave())
					super.nState = 16;
				else
					super.nState = 17;
				repaint();
				this.serviceRepaints();

				super.nState = super.nPreState;
				repaint();
			} else if (super.nState == 21) {
				// Paints "LOADING..." before fetchdata runs, then enters the loaded floor at its
				// entrance (dir false) and starts play.
				repaint();
				this.serviceRepaints();
				fetchdata(); 
				super.dir = false;
				enterDungeon();
				setState(STATE_PLAY);
			}

		}
	}

	/**
	 * valid is a flat map index, y * MAP_W + x; for example, 2 * MAP_W + 5 gives y 2, x 5. Only
	 * the first mon_cnt slots are checked, which are the monsters already placed on this floor.
	 */
	private boolean dup(int valid) {
		int y = valid / MAP_W;
		int x = valid % MAP_W;
		for (int m = 0; m < super.mon_cnt; m++) {
			if (super.allmons[m].x == x && super.allmons[m].y == y)
				return true;
		}
		return false;
	}

	private void setMan() {
		// dir true places the player on the seed coordinates, where loadMap puts the down stair.
		// dir false places the player at (0,1), next to the up stair at (0,0).
		if (super.dir) {
			super.man.x = super.seed[super.man.dungeon][2];
			super.man.y = super.seed[super.man.dungeon][3];
		} else {
			super.man.x = 0;
			super.man.y = 1;
		}
	}

	/**
	 * Resets the item and monster counts, places the player and builds the section. It then adds
	 * the stair items and fills every monster slot before makeMapfile runs.
	 */
	private void loadMap() {
		super.item_total = 0;
		super.mon_cnt = 0;
		super.mon_total =0;
		setMan();
		makeSection();
		// Floors below 17 get a down stair (code 18) at the seed position. Every floor above 0
		// gets an up stair (code 19) at (0,0).
		if (super.man.dungeon < 17) {
			super.allitems[super.item_total] = STR.getItem(18, super.allitems[super.item_total]);
			super.allitems[super.item_total].x = super.seed[super.man.dungeon][2];
			super.allitems[super.item_total].y = super.seed[super.man.dungeon][3];
			super.item_total++;
		}
		if (super.man.dungeon > 0) {
			super.allitems[super.item_total] = STR.getItem(19, super.allitems[super.item_total]);
			super.allitems[super.item_total].x = 0;
			super.allitems[super.item_total].y = 0;
			super.item_total++;
		}

		int valid = 0;
		int mtype = 0;

		int mv = super.allmons.length;
		// Walks the 4x5 grid of getValid(i, j) cells, skipping (0,0), and repeats the whole grid
		// until every monster slot is filled. mon_cnt grows only when a placement succeeds.
		while (super.mon_cnt < mv) {
			for (int i = 0; i < 4 ; i++)
				for (int j = 0; j < 5 && super.mon_cnt < mv; j++) {
					if (i == 0 && j == 0)
						continue;
					valid = getValid(i, j);

					// Monster type rises with the floor and with the slot index. With 20 slots on
					// floor 0, the divisor is 20/3 + 1 = 7, so monsters 0-6 get type 0, 7-13 type
					// 1 and 14-19 type 2. Type 2 on floor 0 is then turned into 0. For floors
					// below 20, dungeon/20 is 0.
					mtype = (super.man.dungeon + super.mon_cnt
							/ (mv / (3 + super.man.dungeon / 20) + 1));
					if (mtype > 19)
						mtype = 19;
					if (super.man.dungeon == 0)
						if (mtype == 2)
							mtype = 0;

					// An invalid or already occupied cell is skipped, and the loop tries the next
					// grid cell for the same slot.
					if (valid > -1 && !dup(valid)) {
						Monster mon = super.allmons[super.mon_cnt];
						mon.item.invalid();

						mon.type = mtype;
						mon.x =  valid % MAP_W;
						mon.y =  valid / MAP_W;
						// MonTab columns used here: 0 level, 1 damage, 2 damagebase, 3 image index
						// (also the index into STR.mon for the name), 4 speed, 7 hit points, 8
						// experience.
						mon.level =  super.MonTab[mon.type][0];
						mon.damage =  super.MonTab[mon.type][1];
						mon.damagebase =  super.MonTab[mon.type][2];
						mon.gifinx =  super.MonTab[mon.type][3];
						mon.monname = STR.mon[super.MonTab[mon.type][3]];
						mon.speed =  super.MonTab[mon.type][4];
						// Integer division: level 1 gives 80 and level 4 gives 80 + 9/2 = 84.
						// cutoff and lleTake copy this value into tick.
						mon.survive = (80 + 3 * (super.man.level - 1)
								/ 2);
						mon.tick = 0;
						mon.trigger = false;
						mon.gotHit = false;
						mon.hp = super.MonTab[mon.type][7];
						mon.maxhp = super.MonTab[mon.type][7];
						mon.exp = super.MonTab[mon.type][8];
						mon.hidden = false;
						setItem(mon);
						super.mon_cnt++;
					}
				}
		}
		// drawMonster and lleTake iterate up to mon_total.
		super.mon_total = super.mon_cnt;
		makeMapfile();
	}

	/**
	 * Resets progress for a new game. str, dex and con are left as rolled by shuffle, so maxhp
	 * starts at con + 5.
	 */
	private void man_init() {
		super.man.x = 0;
		super.man.y = 0;
		super.man.ac = 0;
		super.man.damage = 0;
		super.man.damagebase = 0;
		super.man.gifinx = 0;
		super.man.dungeon = 0;
		super.man.exp = 0;
		super.man.level = 1;

		super.man.maxhp = super.man.con + 5;
		super.man.hp = super.man.maxhp;
		super.man.gold = 100;
		super.man.potion = 5;
		super.man.armorscroll = 0;
		super.man.weaponscroll = 0;
		super.man.boss = 0;

		super.man.bodyitem.invalid();
		super.man.shoesitem.invalid();
		super.man.armitem.invalid();

		// Slots left at code -1 after invalid() get default codes: 7 for the arm item and 14 for
		// the body item. The shoes slot keeps whatever code it has.
		if(super.man.armitem.code == -1)
			super.man.armitem.code = 7;

		if(super.man.bodyitem.code == -1)
			super.man.bodyitem.code = 14;

		super.man.bodyitem = STR.getItem(super.man.bodyitem.code,    super.man.bodyitem);
		super.man.armitem =  STR.getItem(super.man.armitem.code,     super.man.armitem);
		super.man.shoesitem= STR.getItem(super.man.shoesitem.code,   super.man.shoesitem);
		
	}
	
	/**
	 * nPreState is set to STATE_TITLE. linemsgcnt 5 keeps the floor banner visible for five
	 * drawMap calls, because drawMap counts it down.
	 */
	private void enterDungeon() {

		loadMap();
		
		super.linemsgcnt = 5;
		super.linemsg1 ="DUNGEON #" +    Integer.toString(super.man.dungeon + 1);
		super.linemsg2 ="";
		super.nState = STATE_PLAY;
		super.nPreState =STATE_TITLE;
	}

	/**
	 * hp is clamped at 0. Zero means dead but still holding loot, and -1 means gone. A monster
	 * with no item (code -1) is marked right away with trigger and tick = survive.
	 */
	private void cutoff(Monster mon, int damage) {

		mon.hp -= damage;

		if (mon.hp <= 0) {
			mon.hp = 0;
			mon.gotHit = false;
			if (mon.item.code == -1) {
				mon.trigger = true;
				mon.tick = mon.survive;
			}
			// The gain is mon.exp * factor * 10 / 100, evaluated left to right. factor is twice (6
			// - player level + monster level) when that is positive, otherwise 1. For example, a
			// level-1 player killing a level-1 monster worth 10 gets 10 * 12 * 10 / 100 = 12.
			super.man.exp += mon.exp * ((6 - super.man.level + mon.level) > 0 ? ((6 - super.man.level + mon.level) * 2)
					: 1)
					* 10 / 100;
			// Level-up threshold. Level 1 needs (3 + 47 + 226) * 1 * 2 / 12 + 24 = 70. Level 2
			// needs 332 * 2 * 3 / 12 + 48 = 214. drawState uses the same formula.
			int maxexp = ((3 * super.man.level * super.man.level + 47 * super.man.level + 226) * super.man.level * (super.man.level + 1)) / 12 + 24
					* super.man.level;
			if (super.man.exp >= maxexp) {
				// Experience restarts at 0, so any surplus over the threshold is dropped. Maximum
				// HP grows by con plus the body item's wattr minus 6 plus rnd_int(6), and one
				// random stat rises by 1.
				super.man.exp = 0;
				super.man.level++;
				int maxup = super.man.con + super.man.bodyitem.wattr - 6
						+ rnd_int(6);
				super.man.maxhp += maxup;
				super.man.hp = super.man.maxhp;

				int nextgain = rnd_int(3);
				if (nextgain == 0)
					super.man.str++;
				else if (nextgain == 1)
					super.man.dex++;
				else
					super.man.con++;
				super.itemmsg = "LEVEL UP !!";
				lleSave();
			}
		} else if ((super.man.armitem.code == 12) && getPoss(25, 100))
			mon.tick = 5;
	}

	/**
	 * Converts a world cell to a window cell. With the player at y 10 and MAP_Y_UP 3, world y 9
	 * maps to row 9 - 7 = 2, one row above the player's row 3. The cell's low bits (LOW_B) hold
	 * the tile type and the value divided by LOW_B + 1 holds the monster index plus 1. A monster
	 * is returned only on tile type 0. The target must lie inside the window.
	 */
	private Monster getMon(int y, int x) {
		int lt = 0;
		int mindx = 0;
		int mx = super.man.x;
		int my = super.man.y;
		lt = super.map_dungeon[y - (my - super.MAP_Y_UP)][x - (mx - super.MAP_X_LEFT)] & LOW_B;
		mindx = (super.map_dungeon[y - (my - super.MAP_Y_UP)][x - (mx - super.MAP_X_LEFT)] / (LOW_B + 1));
		if ((lt == 0) && (mindx > 0))
			return super.allmons[mindx - 1];
		else
			return null;
	}

	/**
	 * Accepts either a Canvas game action or a numeric key character, because keyCommand passes
	 * game actions for direction keys and raw codes otherwise.
	 */
	private void lleMove(int man_dir) {
		int lt = 0;
		int x = super.man.x;
		int y = super.man.y;
		boolean really = true;
		if (man_dir == Canvas.LEFT || man_dir == '4')
			x = x - 1;
		if (man_dir == Canvas.RIGHT || man_dir == '6')
			x = x + 1;
		if (man_dir == Canvas.UP || man_dir == '2')
			y = y - 1;
		if (man_dir == Canvas.DOWN || man_dir == '8')
			y = y + 1;

		// Outside the map nothing moves, and a pending attack message is cleared.
		if (!inMap(x, y)) {
			if (super.attacked)
				super.linemsg1 = "";

			return;
		}
		lt = super.map_dungeon[y - (super.man.y - super.MAP_Y_UP)][x
				- (super.man.x - super.MAP_X_LEFT)] & LOW_B;
		// Tile type 0 is open floor: a monster there is attacked, and otherwise really stays true
		// and the player steps onto it.
		if (lt == 0) {
			Monster mon = getMon(y, x);
			if (mon != null) {
				// Double attack needs dex plus the shoes' wattr to reach at least 18, and then
				// succeeds with a chance of 50 + (total - 18) * 30 out of 1000. For example, a
				// total of 18 gives 50 and 20 gives 110.
				super.doubleAttack = (mon != null)
						&& (mon.hp > 0)
						&& ((super.man.dex + super.man.shoesitem.wattr) >= 18)
						&& getPoss(50 + ((super.man.dex
								+ super.man.shoesitem.wattr - 18) * 30), 1000);

				int attackCount = 0;
				// Swings once, or twice while doubleAttack stays true. A miss clears doubleAttack
				// and ends the loop. The position test stops a second swing at a monster that is
				// dead or no longer on the target cell.
				do {
					if (mon != null && mon.hp > 0 && x == mon.x && y == mon.y) {
						// Critical uses the same chance formula with str. The +2 to the weapon's
						// wattr lasts only for this swing's dice roll and is removed after it.
						super.criticalAttack = (mon != null)
								&& (mon.hp > 0)
								&& ((super.man.str) >= 18)
								&& getPoss(50 + ((super.man.str - 18) * 30),
										1000);

						if (super.criticalAttack)
							super.man.armitem.wattr += 2;
						int damage = 0;
						// Hit chance out of 1000: 550 + 40 per level above the monster + 10 per
						// point of dex plus shoes over 17 + 4 * uval squared. For example, equal
						// levels, a total of 18 and uval 2 give 550 + 0 + 10 + 16 = 576. Damage is
						// max(dice roll, 1) * str / 10, so a roll of 4 with str 15 deals 6.
						if (getPoss(550
								+ (super.man.level - mon.level)
								* 40
								+ (super.man.dex + super.man.shoesitem.wattr > 17 ? ((super.man.dex
										+ super.man.shoesitem.wattr - 17) * 10)
										: 0)
								+ super.man.armitem.uval
								* super.man.armitem.uval * 4, 1000))
							damage = (Math.max(getDice(super.man.armitem.wattr,
									super.man.armitem.wval + super.man.armitem.uval), 1) * super.man.str / 10);
						if (super.criticalAttack)
							super.man.armitem.wattr -= 2;
						if (damage > 0) {
							mon.gotHit = true;
							if (super.doubleAttack) {
								// Remembers where drawMap should place the double-attack marker.
								da_x = x;
								da_y = y;
							}
							cutoff(mon, damage);
							super.linemsgcnt = 1;
							super.linemsg1 = "You hit " + mon.monname + "("
									+ damage + ")";
							super.linemsg2 = "";

							// this weapon also hits the monster standing behind the target
							if (super.man.armitem.code == 11)
							{
							    // The second target is the cell one step further in the same
							    // direction. It takes half the damage, but at least 1.
							    int cx=x;
							    int cy=y;
							    if (man_dir == Canvas.RIGHT  || man_dir=='6')
								cx=x+1;
							    if (man_dir == Canvas.LEFT || man_dir=='4')
								cx=x-1;
							    if (man_dir == Canvas.UP || man_dir=='2')
								cy=y-1;
							    if (man_dir == Canvas.DOWN || man_dir=='8')
								cy=y+1;
							    Monster mon2;
							    if (inMap(cx, cy)) {
								mon2 = getMon(cy, cx);
								if ((mon2 != null) && !mon2.hidden && mon2.hp > 0) {
								    	int damage2 = Math.max(damage * 5 / 10, 1);
									mon2.gotHit = true;
									cutoff(mon2, damage2);
									super.linemsg1 = "You rampaged(" + damage + "+"
									    + damage2 + ")";
								}
							    }
							}

						
						} else {
							super.linemsgcnt = 1;
							super.linemsg1 = "You missed " + mon.monname;
							super.linemsg2 = "";
							
							mon.gotHit = false; 
							super.criticalAttack = false;
							super.doubleAttack = false;
						}
						// Attacking never moves the player.
						really = false;
					}
				} while (super.doubleAttack && ++attackCount < 2);
				// If the last swing missed, the double-attack marker is not drawn.
				if (!mon.gotHit)
					super.doubleAttack = false;
			}
		} else if (lt == 25) {
			// Tile 25 opens the shop without moving the player.
			really = false;
			setState(STATE_SHOP);
		} else if (lt >= 26 && lt <= 29) {
			really = false;
			super.linemsgcnt = 1;
			super.linemsg1 = "Cursed dragon";
			if (super.man.armitem.code == 13) {
				super.man.boss++;
				if (super.man.boss == 1) {
					super.linemsg1 = "Feanot hit ("
							+ (1000 + rnd_int(1000)) + ")";
				} else if (super.man.boss == 2)
					super.linemsg1 = "Feanot hit ("
							+ (1000 + rnd_int(1000)) + ")";
				else if (super.man.boss == 3)
					super.linemsg1 = "Feanot hit ("
							+ (1000 + rnd_int(1000)) + ")";
				super.linemsgcnt = 1;
			} else {
				// Without that weapon the player loses half their HP, but at least 1. For example,
				// 9 becomes 5, and 1 becomes 0.
				super.linemsg2 = "Feanor HP: "
						+ "-"
						+ Math.max(1, super.man.hp / 2);
				super.man.hp -= Math.max(1, super.man.hp / 2);
				if (super.man.hp < 0)
					super.man.hp = 0;
			}
		} else {
			// Every other tile type blocks movement.
			really = false;
			if (super.attacked)
				super.linemsg1 = "";
		}

		if (really) {
			super.man.x = x;
			super.man.y = y;
		}

		// Counts every call, including blocked steps and attacks. On every fifth call the counter
		// wraps to 0 and addHp(2) runs.
		super.man.movecnt++;
		if (super.man.movecnt > 4) {
			super.man.movecnt = 0;
			super.man.addHp(2);
		}
	}

	/**
	 * Codes below 1 are rejected, and every other path returns true. Stair codes only set stair
	 * and dir, and gameThread performs the floor change on its next map redraw. Other items are
	 * copied and added to the inventory or swapped in. The old item is dropped on the floor only
	 * if puttable allows it.
	 */
	private boolean itemTake(Item item) {
		boolean okay = false;
		if (item.code < 1)
			return false;
		if (item.code == 18) { //Downstair
			super.dir = false;
			okay = true;
			super.stair = 18;
		} else if (item.code == 19) {
			super.dir = true;
			okay = true;
			super.stair = 19;
		} else {
			Item newItem = new Item(item);
			if (super.man.addItem(newItem)) {
				super.itemmsg = newItem.itemname;
				super.itemmsggif = newItem.code;
				super.linemsg1 = "";
				super.linemsg2 = "";
				super.linemsgcnt = 1;
				okay = true;
			} else {
				Item oldItem = super.man.changeItem(newItem);
				if (oldItem != null) {
					if (puttable())
						putItem(oldItem);
					super.itemmsg =  newItem.itemname;
					super.itemmsggif = newItem.code;
					super.linemsg1 = "";
					super.linemsg2 = "";
					super.linemsgcnt = 1;
					okay = true;
				} else {
					// When neither adding nor swapping works, the item is lost and a message names
					// the kind of loss.
					if (newItem.code == 2)
						super.linemsg1 = "Bottle broken!";
					else if (newItem.code == 3 || newItem.code == 4)
						super.linemsg1 = "Scroll disperse!";
					else
						super.linemsg1 = "Impossible!";
					super.linemsg2 = "";
					super.linemsgcnt = 1;
					okay = true;
				}
			}
		}
		return okay;

	}

	private void lleTake() {
		int mindx = 0;

		boolean getyet = false;
		// Dead monsters (hp 0) on the player's cell are looted first, from the highest index down.
		// The first one that gives loot ends the search. Looting sets hp to -1 so the corpse is
		// neither drawn nor taken again.
		for (mindx = super.mon_total - 1; mindx >= 0 && !getyet; mindx--) {
			Monster mon = super.allmons[mindx];
			if (mon != null) {
				if (mon.hp == 0
				&&  mon.x == super.man.x && mon.y == super.man.y) {
					if (mon.item.code > 1) {

						getyet = itemTake(mon.item);

					} else {
						if (mon.gold > 0) {
							super.man.gold += mon.gold;
							super.itemmsg = "" + mon.gold + " gold";
							super.itemmsggif = 1;
							super.linemsg1 = "";
							super.linemsg2 = "";
							super.linemsgcnt = 1;
							getyet = true;
						}
					}
					if (getyet) {
						mon.hp = -1;
						mon.trigger = true;
						mon.tick = mon.survive;
						break;
					}
				}
			}
		}
		if (!getyet) {
			// Otherwise the last matching visible floor item is taken. It is removed by shifting
			// the rest of the list left and nulling the freed last slot, whether or not itemTake
			// accepted it.
			for (mindx = super.item_total - 1; mindx >= 0 && !getyet; mindx--) {
				Item item = super.allitems[mindx];
				if (item != null) {
					if (!item.hidden && item.x == super.man.x
							&& item.y == super.man.y) {
						getyet = itemTake(item);
						for (int k = mindx; k < super.item_total -1; k++)
						     super.allitems[k] = super.allitems[k+1];
						super.allitems[super.item_total-1] = null;
						super.item_total --;
					}
				}
			}
		}
		if (!getyet)
			if (super.attacked)
				super.linemsg1 = "";
	}

	/**
	 * Keys are ignored while bDrawmap is still set, so a move is not handled before the previous
	 * one has been drawn.
	 */
	private void lleRun(int key) {
		if (super.bDrawmap)
			return;

		// Key -4 opens the menu from play, and upStart sets tvalue to 0 for that.
		if (key == -4)
			upStart(); 
		else
			if (key == Canvas.DOWN||key =='8' || key == Canvas.UP||key =='2' || key == Canvas.RIGHT||key =='6' || key == Canvas.LEFT||key =='4')
			{  
			        super.linemsg1 = "";
				super.linemsg2 = "";
				lleMove(key);
			    	makeSection();
				actionMon();
				super.bDrawmap = true;
				return;
			}
		switch (key) { 
			// State 14 is the save state handled by gameThread. Saving nPreState lets it return to
			// play afterwards.
			case '#': {
				super.nPreState = super.nState;
				super.nState = 14;
				break;
			}
			case '*': {
				super.nPreState = super.nState;
				super.nState = STATE_STAT;
				setState(super.nState);
				break;
			}
			case '0': {
				super.nPreState = super.nState;
				super.nState = STATE_EQUIP;
				setState(super.nState);
				break;
			}
			case '5': {
				lleTake();
				makeSection();
				actionMon();
				super.bDrawmap = true;
				
				break;
			}
			// Any other key only sets keyon.
			default:
				super.keyon = true;
		
		}

	}

	private void dropItem(int key) {
		// Keys '1' to '6' select slot key - '1', from 0 to 5. Nothing happens unless puttable
		// allows it.
		if ('1' <= key && key <= '6') {
			if (puttable()) {
				Item item = super.man.getItem(key - '1');
				if (item != null) {
					if ('4' == key) // potion
					{
						// Heals rnd_int(10) + 5 * (floor + 1), capped at the missing HP. On floor
						// 2 that is rnd_int(10) + 15.
						int amount = rnd_int(10) + (5 * (super.man.dungeon + 1));
						amount = Math.min(amount, super.man.maxhp
								- super.man.hp);
						if (super.man.addHp(amount))
							super.linemsg1 = "HP "
									+ Integer.toString(amount)
									+ " recoverd";
						else
							super.linemsg1 = "Taste good!";
						super.linemsg2 = "";
						super.linemsgcnt = 1;
						super.nState = super.nPreState;

					} else if ('5' == key) // armor enhance
					{

						int enhance = super.man.bodyitem.uval;
						// Success chance out of 1000: below uval 5 it is 1000. From 5 on it is
						// 1000 - (800 + (uval - 5) * 50), but never below 5. So uval 5 gives 200,
						// and uval 9 or more gives 5. An empty slot (code -1) always fails.
						if (getPoss(Math.max(
								1000 - ((enhance - 5 >= 0) ? 1 : 0)
										* (800 + (enhance - 5) * 50), 5), 1000)
								&& super.man.bodyitem.code != -1) {
							super.man.bodyitem.uval++;
							super.man.bodyitem.itemname = STR.getName(super.man.bodyitem);
							super.linemsg1 = "+" + enhance + " -> "
									+ super.man.bodyitem.itemname;
						} else
							super.linemsg1 = "Fizzle";
						super.linemsg2 = "";
						super.linemsgcnt = 1;
						// The new uval and the scroll count are passed to setData under indexes 15
						// and 17. The weapon path uses 16 and 18.
						setData(super.man.bodyitem.uval, 15);
						setData(super.man.armorscroll, 17);
						super.nState = super.nPreState;
					} else if ('6' == key) // weapon enhance
					{
						int enhance =super.man.armitem.uval;
						if (getPoss(Math.max(
								1000 - ((enhance - 5 >= 0) ? 1 : 0)
										* (800 + (enhance - 5) * 50), 5), 1000)
								&& super.man.armitem.code != -1) {
							super.man.armitem.uval ++;
							super.man.armitem.itemname = STR.getName(super.man.armitem);
							super.linemsg1 = "+" + enhance + " -> "
									+ super.man.armitem.itemname;
						} else
							super.linemsg1 = "Fizzle!";
						super.linemsg2 = "";
						super.linemsgcnt = 1;
						setData(super.man.armitem.uval, 16);
						setData(super.man.weaponscroll, 18);
						super.nState = super.nPreState;
					} else
						putItem(item);
				}
			}
		}
	}

	private void destroyApplication() {
		// The score record is closed before the application is told to destroy itself.
		closeScoreRecord();
		sfapp.destroyApp(false);
		sfapp.notifyDestroyed();
	}

	/**
	 * Set by keyPressed and cleared at the end of keyCommand, so a key arriving while one is being
	 * handled is dropped.
	 */
	boolean on_key = false;
	private int da_x =0;
	private int da_y =0;
	protected void keyCommand() { 
		int tSelect = 0;
		int select = 0;
		int key = super.keyCode;
		int gameAction = getGameAction(key);
		if(on_key)
		{
		switch (super.nState) {
		// State 17 shows a failed save, and any key returns to the previous state.
		case 17: {
			super.nState = super.nPreState;
			repaint();
			break;
		}
		case STATE_TITLE: {
			// Key -4 on the title goes straight to loading (state 21) when a saved game is
			// offered, or to character creation otherwise. Any other key opens the menu.
			if (key == -4)
				if(super.man.showcontinue == 1)
					super.nState = 21;
				else
					setState(STATE_CREATE);
			else
				upStart(); 
			break;
		}
		case STATE_START: {
			// Menu size is 3 entries from play. From the title it is 4, or 5 when continue is
			// offered. Adding tSelect before the modulo keeps the wrap positive: at menuval 0 with
			// 4 entries, up gives (0 + 4 - 1) % 4 = 3.
			tSelect = (3 + (1 + super.man.showcontinue) * super.tvalue) ;
			// Key -12 backs out: to play if the menu came from play, otherwise to the title.
			if (key == -12) {
			        if(super.tvalue==0)
				    setState(STATE_PLAY);
				else
				    upTitle();		
			} else if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
					super.menuval = (super.menuval +tSelect - 1 ) % tSelect;
					repaint();
			} else if (key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
					super.menuval = (super.menuval +tSelect + 1 ) % tSelect;
					repaint();
			} else if (key == Canvas.KEY_NUM5 || key == -4) {
				// menu entries before "Anleitung" give negative or zero values
				select = super.menuval + 1 - (1+super.man.showcontinue) * super.tvalue;
				// With continue offered from the title (offset 2), menuval 0 gives -1 for
				// continue, 1 gives 0 for a new game and 2 gives 1 for help. From play (offset 0),
				// menuval 0 gives help and 2 gives 3.
				if (select == -1 )
				  super.nState = 21;
				else if (select == 0 )
				  setState(STATE_CREATE);
				else if (select == 1 )
				  setState(STATE_HELP);
				else if (select == 2 )
				  setState(STATE_ABOUT);
				else if (select == 3 )
				{
					// The last entry returns to the title when opened from play, and ends the
					// application when opened from the title.
					if(super.tvalue == 0)
						upTitle();
					else if(super.tvalue == 1)
					{
						super.menuval =0;
						destroyApplication();
					}
				}
				super.menuval =0;
			} 
			break;
		}
		case STATE_CREATE: {
			// Confirming keeps the stats currently on screen, because man_init does not touch str,
			// dex or con. The 4, -1 and left keys reroll them instead.
			if(key == Canvas.KEY_NUM5 || key == -4)
			{
					man_init();
					super.dir = false;
					enterDungeon();
					setState(STATE_PLAY);
			}
			else if(key == Canvas.KEY_NUM6||gameAction==Canvas.RIGHT) 
			{
					man_init();
					super.dir = false;
					enterDungeon();
					setState(STATE_PLAY);
			}
			else if(key == Canvas.KEY_NUM4 || key == -1)
			{
					shuffle();
					repaint();
			}
			else if(gameAction==Canvas.LEFT)
			{
					shuffle();
					repaint();
			}
			break;
		}
		case STATE_HELP: {
			if (key == Canvas.KEY_NUM8 || gameAction== Canvas.DOWN){
				// Help has pages 0 to 3, and the up and down keys stop at either end. Any other
				// key resets the page and opens the menu.
				if(super.page<3){
					super.page++;
					repaint();
				}
			}
			else if (key == Canvas.KEY_NUM2 || gameAction== Canvas.UP)
			{
				if(super.page>0){
					super.page --;
					repaint();
				}
			}
			else {
				super.page = 0;
				upStart();
			}
			break;
		}
		case STATE_ABOUT: {
			super.page = 0;
			upStart();
			break;
		}
		case STATE_SHOP: {
			// Cursor keys move the selection only on shop page 0.
			if (key == Canvas.KEY_NUM4 && super.page == 0) {
				CursorLeft();
				repaint();
			} else if (key == Canvas.KEY_NUM6 && super.page == 0) {
				CursorRight();
				repaint();
			} else if (key == Canvas.KEY_NUM2 && super.page == 0) {
				CursorUp();
				repaint();
			} else if (key == Canvas.KEY_NUM8 && super.page == 0) {
				CursorDown();
				repaint();
			} else if (key == '1') {
				// Paints the key help once in STATE_SHOP_MSG, synchronously through
				// serviceRepaints, then switches back to STATE_SHOP without another repaint.
				super.nState = STATE_SHOP_MSG;
				super.linemsg1 = "*:STATUS 0:EQUIP";
				super.linemsg2 = "#:EXIT   5:BUY";
				repaint();
				this.serviceRepaints();
				super.nState =  STATE_SHOP;
			} else if (key == '*') {
				super.nPreState = super.nState;
				super.nState = STATE_STAT;
				repaint(); 
			} else if (key == '0') {
				super.nPreState = super.nState;
				super.nState = STATE_EQUIP;
				repaint();
			} else if (key == '#' ) {
				// Leaving the shop clears messages and resets the cursor to 0,0 before play
				// resumes.
				super.linemsg1 = "";
				super.linemsg2 = "";
				super.cx = 0;
				super.cy = 0;
				makeSection();
				actionMon();
				setState(STATE_PLAY);
			}
			else if (key == '5' || key == -4 ) {
				// confirmWhenbuy decides whether a confirmation box or a plain message follows.
				if (confirmWhenbuy()) {
					super.nPreState = super.nState;
					setState(STATE_SHOP_CONFIRM);
				} else {
					super.nState = STATE_SHOP_MSG;
					repaint();
				}
			}
			break;
		}
		case STATE_SHOP_MSG:
			super.nState = STATE_SHOP;
			repaint();
			break;
		case STATE_STAT: {
			// Closing the status screen rebuilds the section and runs actionMon before play
			// resumes.
			super.nState = super.nPreState;
			makeSection();
			actionMon();
			setState(super.nState);
			break;
		}
		case STATE_EQUIP: {
			// Keys 1 to 6 on the equipment screen go to dropItem. The previous state is restored
			// first, and any other key just closes the screen.
			if (key >= '1' && key <= '6') {
				super.nState = super.nPreState;
				dropItem(key);
				setState(super.nState);
			} else {
				super.nState = super.nPreState;
				makeSection();
				actionMon();
				setState(super.nState);
			}
			break;
		}
		case STATE_SHOP_CONFIRM: {
			// Keys -4, '5' and 6 confirm the purchase, and any other key cancels it.
			if (key == -4 || key == '5' || key == Canvas.KEY_NUM6) {
				bought();
				 
				super.nState = super.nPreState;
				setState(super.nPreState);
			 
			} else {
				 
				setState(super.nPreState);
			}
			break;
		}
		case STATE_PLAY: {
                        // Keys count only while keyon is set, which drawMap does after each map
                        // paint. Direction keys are passed as game actions so lleMove matches the
                        // Canvas constants. Other keys are passed as raw codes so '5', '#' and -4
                        // match.
                        if(super.keyon){
				if(gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT )
					lleRun(gameAction);
				else
					lleRun(key);
	                }
			break;
		}

		case STATE_OVER: {
			// Revives the player at the floor position chosen by dir, keeping 90% of experience
			// (integer division: 55 becomes 49) and half of maximum HP. The floor is regenerated
			// with fresh monsters.
			setMan();
			super.man.exp = super.man.exp * 9 / 10;
			super.man.hp = super.man.maxhp / 2;
			loadMap();
			super.linemsg1 = "Umm.. where";
			super.linemsg2 = "is.. here..";
			super.page = 0;
			super.linemsgcnt = 1;
			super.slashX[0] = -1;
			super.slashX[1] = -1;
			setState(STATE_PLAY);
			break;
		}
		default:
			break;
		}
                // Cleared only after the whole handler has run, which lets the next key through.
                on_key=false;
		}
	}

	protected void keyPressed(int keyCode) {
		// A press that arrives while the previous key is still being handled is ignored.
		if(!on_key)
		{
		on_key = true;
		super.keyCode = keyCode;
		keyCommand();
		}
	}
   
	private void drawMonster(Graphics g) { 
		int mx = super.man.x;
		int my = super.man.y;
		boolean drawname = true;
		if (super.linemsgcnt !=0 && super.msglevel != -1)
			drawname = false;
		int grax = 0;
		int gray = 0;
		for (int m = 0; m < super.mon_total; m++) {
			Monster mon = super.allmons[m];
			if (mon != null) {
				if(mon.hidden)
					continue;
				// Only monsters inside the visible window are drawn, at window-relative pixel
				// positions.
				if(mx - super.MAP_X_LEFT <= (mon.x) && mon.x  <= (mx + super.MAP_X_RIGHT) 
					&& my - super.MAP_Y_UP <= (mon.y)&& mon.y  <= (my + super.MAP_Y_DOWN))  
				{
					grax = (mon.x - mx + super.MAP_X_LEFT) * TILE_SIZE;
					gray = (mon.y - my + super.MAP_Y_UP) * TILE_SIZE;
					if (mon.hp > 0) {
						drawMonsterOn(g, grax, gray, mon.gifinx); 
						// A monster hit since the last paint takes a slash slot, storing its x
						// position and an HP bar width of TILE_SIZE * hp / maxhp. For example, 3
						// of 12 HP gives a quarter tile. Once slot 0 is used, later hits overwrite
						// slot 1. Clearing gotHit shows the slash only once.
						if (mon.gotHit) {
							if(super.slashX[0] == -1)
							{    super.slashX[0]= grax;
							     super.slashmon_hp_maxhp[0] = TILE_SIZE * mon.hp/mon.maxhp;
							}
							else 
							{    super.slashX[1] = grax;
    	 					             super.slashmon_hp_maxhp[1] = TILE_SIZE * mon.hp/mon.maxhp ;
							}    
							mon.gotHit = false;
						}

					}
					else if (mon.hp == 0)
					{
						// dm is the index plus 1 of the monster recorded on the corpse's cell, and
						// values over 100 count as none. The corpse is hidden while a living
						// monster stands on that cell.
						int dm =super.map_dungeon[mon.y-(my - super.MAP_Y_UP)][mon.x-(mx - super.MAP_X_LEFT)]/(LOW_B + 1);
						if(dm>100)
							dm=0;
						if (dm > 0 && super.allmons[dm-1].hp>0)
							;
						else
						{
						// The corpse shows its item icon, or the gold icon (index 1). A corpse
						// with neither is set to hp -1 and disappears for good.
						if (mon.gold <= 0) {
							if (mon.item.code != -1) {
								drawUserOn(g,grax, gray, STR.getgifinx(mon.item.code));
							} else {
								mon.hp = -1;
							}
						} else {
							if (mon.gold > 0)
								drawUserOn(g,grax, gray, 1);
							else
								mon.hp = -1;
						}
						}
					}
				}
			}
		}
	}

	private void drawMenu(Graphics g) {
		clearScreen(g);
		g.setColor(0, 0, 0);
		// Row spacing is the usable height divided by the entry count. For example, a height of
		// 128 with 5 entries gives 119 / 5 = 23 pixels. Entry rows are shifted by (1 +
		// showcontinue) * tvalue so the shared entries follow the optional ones.
		int lindx = (super.sHeight - 2)- 7;
		lindx = (lindx / (3 + (1+super.man.showcontinue) * super.tvalue));
		if(super.tvalue == 1) {
		if (super.man.showcontinue == 1 ) {
		        g.drawString("Fortsetzen", super.sWidth/2, 2+lindx * 0, Graphics.HCENTER | Graphics.TOP);
			g.drawString("Neustart", super.sWidth/2, 2+lindx * 1, Graphics.HCENTER | Graphics.TOP); 
		} else {
			g.drawString("Spielen", super.sWidth/2, 2 + lindx * 0, Graphics.HCENTER | Graphics.TOP);
		}
		}
		g.drawString("Anleitung", super.sWidth/2, 2+lindx * ((1+super.man.showcontinue)* super.tvalue ), Graphics.HCENTER | Graphics.TOP);
		g.drawString("Info", super.sWidth/2, 2+lindx * (1 + (1+super.man.showcontinue) * super.tvalue ), Graphics.HCENTER | Graphics.TOP);
		g.drawString("Beenden", super.sWidth/2, 2+lindx * (2 + (1+super.man.showcontinue) * super.tvalue), Graphics.HCENTER | Graphics.TOP);

		// Each marker is clipped to 12x12 at the selected row and drawn 12 pixels higher, so only
		// the image's second 12-pixel band shows.
		g.setClip(4, 0+ super.menuval*lindx, 12, 12);
		g.drawImage(super.gifU, 4, 0+super.menuval*lindx-12, 0);
		g.setClip(super.sWidth-20, 0+ super.menuval*lindx, 12, 12);
		g.drawImage(super.gifU, super.sWidth-20, 0+super.menuval*lindx-12, 0);
		g.setClip(0, 0, super.sWidth, super.sHeight);
	}

        public void paint(Graphics g) {
		int i = 0;
		int w = super.sWidth;
		int h = super.sHeight;
		// Centres the sWidth by sHeight drawing area on the screen. Subtracting the current
		// translation makes the offset absolute rather than cumulative.
		g.translate((super.SCREEN_WIDTH-w)/2 - g.getTranslateX(),(super.SCREEN_HEIGHT-h)/2 - g.getTranslateY());
		switch (super.nState) {
			
			case STATE_TITLE: {
				g.setFont(super.SFont);
				clearScreen(g);
				g.drawImage(super.gifTITLE,(super.sWidth-78)/2,(super.sHeight-11-8-34)/2, 0);
				g.drawImage(super.gifCOM2US,(super.sWidth-82)/2,super.sHeight-10-8, 0);
				// gifCMD holds stacked 7-pixel-high labels. Each clip shows one 34x7 corner, and
				// the y offset chooses which band appears there.
				g.setClip(0, super.sHeight-7, 34, 7);
				g.drawImage(super.gifCMD,0,super.sHeight-7, 0);
				g.setClip(super.sWidth-34, super.sHeight-7, 34, 7);
				g.drawImage(super.gifCMD,super.sWidth-34,super.sHeight-7-14, 0);
				g.setClip(0, 0, super.sWidth, super.sHeight);
				break;
			}
			case STATE_START: {	
				drawMenu(g);
				
				g.setClip(super.sWidth-34, super.sHeight-7, 34, 7);
				g.drawImage(super.gifCMD,super.sWidth-34,super.sHeight-7-7, 0);
				g.setClip(0, 0, super.sWidth, super.sHeight);
				break;
			}
			case STATE_CREATE: {
				drawCreate(g);
				break;
			}
			case STATE_HELP: {
				drawHelp(g);
				g.setClip(super.sWidth-34, super.sHeight-7, 34, 7);
				g.drawImage(super.gifCMD,super.sWidth-34,super.sHeight-7-21, 0);
				g.setClip(0, 0, super.sWidth, super.sHeight);
				break;
			}
			case STATE_ABOUT: {
				clearScreen(g);
				g.drawImage(super.gifABOUT,(super.sWidth-95)/2,(super.sHeight-53-8)/2,0);
				g.setClip(super.sWidth-34, super.sHeight-7, 34, 7);
				g.drawImage(super.gifCMD,super.sWidth-34,super.sHeight-7-21, 0);
				g.setClip(0, 0, super.sWidth, super.sHeight);
				break;
			}
			case STATE_OVER:
			{
			
				g.setClip(0, 0, super.sWidth, super.sHeight);
			
				// Draws three concentric squares around the player tile's centre, each one pixel
				// smaller. maxrange drops by 3 per paint, which produces the closing-in effect
				// gameThread runs on death.
				g.drawRect(super.MAP_X_LEFT*TILE_SIZE+8-super.maxrange,super.MAP_Y_UP*TILE_SIZE+8-super.maxrange,2*super.maxrange,2*super.maxrange);
				super.maxrange-- ;
				g.drawRect(super.MAP_X_LEFT*TILE_SIZE+8-super.maxrange,super.MAP_Y_UP*TILE_SIZE+8-super.maxrange,2*super.maxrange,2*super.maxrange);
				super.maxrange-- ;
				g.drawRect(super.MAP_X_LEFT*TILE_SIZE+8-super.maxrange,super.MAP_Y_UP*TILE_SIZE+8-super.maxrange,2*super.maxrange,2*super.maxrange);
				super.maxrange -- ;
				drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
				g.drawString(super.linemsg1,super.sWidth/2,super.sHeight-30+10,Graphics.TOP | Graphics.HCENTER);
				g.drawString(super.linemsg2,super.sWidth/2,super.sHeight-30+20,Graphics.TOP | Graphics.HCENTER);
				g.setColor(0,0,0);
				break;
			}
			case 16: {
				// The save, load and result states draw only a box and text. They do not clear the
				// screen first.
				drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
				g.drawString("SAVE COMPLETE", super.sWidth/2, super.sHeight-30 + 10,Graphics.TOP | Graphics.HCENTER);
				g.setColor(0,0,0);
				break;
			}
			case 17: {
				drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
				g.drawString("SAVE FAILED", super.sWidth/2, super.sHeight-30 + 10, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0, 0 , 0);
				break;
			}
			case 21: {
				drawBox2(g, (super.sWidth-78)/2, super.sHeight/2-7, 77, 29);
				g.drawString("LOADING...", super.sWidth/2, super.sHeight/2 + 5,(Graphics.TOP | Graphics.HCENTER));
				g.setColor(0,0,0);
				break;
			}
			case 14: {
				drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
				g.drawString("SAVE",super.sWidth/2,super.sHeight-30+10,Graphics.TOP | Graphics.HCENTER);
	
				g.setColor(0,0,0);
				break;
			}
			case STATE_STAT: {
				drawState(g);
				break;
			}
			case STATE_EQUIP: {
				drawHaving(g);
				break;
			}
			case STATE_SHOP: {
				// No break here, so the shop screen also gets the message box drawn by the cases
				// below.
				drawShop(g);
			}
			case STATE_SHOP_CONFIRM:
			case STATE_SHOP_MSG: {

				drawBox2(g, 1, super.sHeight - 22, super.sWidth - 3, 21);
				g.drawString(super.linemsg0, 7, 3, Graphics.LEFT | Graphics.TOP);   
				g.drawString(super.linemsg1, super.sWidth/2, super.sHeight-30+10,Graphics.TOP | Graphics.HCENTER);
				g.drawString(super.linemsg2, super.sWidth/2, super.sHeight-30+20,Graphics.TOP | Graphics.HCENTER);

				break;
			}
			case STATE_PLAY: {
				drawMap(g);
				break;
			}
		}
	}

	public void drawState(Graphics g) {
		// Six rows share the height. CON and DEX include the body and shoe item bonuses, which are
		// also shown in brackets when positive.
		int interval = (super.sHeight - 1) / 6;
		int top = 1;
		clearScreen(g);
		g.setColor(0, 0 , 0);
		g.drawString("LEVEL", 4, top+interval * 0, Graphics.LEFT | Graphics.TOP);
		g.drawString("STR", 4, top+interval * 1, Graphics.LEFT | Graphics.TOP);
		g.drawString("CON", 4, top+interval * 2, Graphics.LEFT | Graphics.TOP);
		g.drawString("DEX", 4, top+interval * 3, Graphics.LEFT | Graphics.TOP);
		g.drawString("HP", 4, top+interval * 4, Graphics.LEFT | Graphics.TOP);
		g.drawString("EXP", 4, top+interval * 5, Graphics.LEFT | Graphics.TOP);
		g.drawString(""+super.man.level, 46, top+0 * interval, Graphics.RIGHT | Graphics.TOP);
		g.drawString(""+super.man.str, 46, top+1 * interval, Graphics.RIGHT | Graphics.TOP);
		g.drawString(""+(super.man.con + super.man.bodyitem.wattr), 46, top+2 * interval,Graphics.RIGHT | Graphics.TOP);
		g.drawString(""+(super.man.dex + super.man.shoesitem.wattr), 46, top+3 * interval, Graphics.RIGHT | Graphics.TOP);
		if (super.man.bodyitem.wattr > 0)
			g.drawString("(+ " + super.man.bodyitem.wattr + ")", 46 + 8,top+ 2 * interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.shoesitem.wattr > 0)
			g.drawString("(+ " + super.man.shoesitem.wattr + ")", 46 + 8,top+ 3 * interval, Graphics.LEFT | Graphics.TOP);
		g.drawString(""+super.man.hp + " / " + super.man.maxhp, super.sWidth-4, top+4 * interval, Graphics.RIGHT | Graphics.TOP);
		int maxexp = ((3 * super.man.level * super.man.level + 47 * super.man.level + 226) * super.man.level * (super.man.level + 1)) / 12 + 24 * super.man.level;
		g.drawString(""+super.man.exp + " / " + maxexp, super.sWidth-4, top+5 * interval, Graphics.RIGHT | Graphics.TOP);
		g.drawString("AC", 64, top+0	* interval, Graphics.LEFT | Graphics.TOP);
		g.drawString(super.man.gold + "g", super.sWidth-4, top+1 * interval, Graphics.RIGHT | Graphics.TOP); 
		// AC is the body item's wval plus its uval plus the shoes' wval.
		int dm = super.man.bodyitem.wval + super.man.bodyitem.uval + super.man.shoesitem.wval;
		g.drawString(""+ dm, super.sWidth-4, top+0 * interval, Graphics.RIGHT | Graphics.TOP);
	}

	public void drawHaving(Graphics g) {
		int interval = (super.sHeight - 1) / 6;
		int top = 1;
		int startx =  30;
		int starty =  top-1;
		clearScreen(g);
		g.setColor(0, 0, 0);
		// The row numbers are the keys the equipment screen passes to dropItem.
		g.drawString("1. B", 2, top+0, Graphics.LEFT | Graphics.TOP);
		if (super.man.bodyitem.code != -1) {
			drawUserOn(g,startx, starty, STR.getgifinx(super.man.bodyitem.code));
			g.drawString(super.man.bodyitem.itemname, 44 + ((super.sWidth - 44) / 2),	 top+0, Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("2. F", 2, top+ 1 *  interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.shoesitem.code != -1) {
			drawUserOn(g,startx, starty + (1 * interval),	STR.getgifinx(super.man.shoesitem.code));
			g.drawString(super.man.shoesitem.itemname, 44 + ((super.sWidth - 44) / 2),	 top+1 * interval, Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("3. H", 2, top+2 *  interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.armitem.code != -1) {
			drawUserOn(g,startx, starty + (2 * interval),	STR.getgifinx(super.man.armitem.code));
			g.drawString(super.man.armitem.itemname, 44 + ((super.sWidth - 44) / 2),	 top+2 * interval, Graphics.HCENTER | Graphics.TOP);
		}
		g.drawString("4. Potion", 2, top+3 *  interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.potion > 0)
		{
			g.drawString("" + super.man.potion + "/30 ea", 56 + ((super.sWidth - 56) / 2),	 top+3 * interval, Graphics.HCENTER | Graphics.TOP);
		} else{
			g.drawString("Nothing", 56 + ((super.sWidth - 56) / 2),	 top+3 * interval, Graphics.HCENTER | Graphics.TOP);
		}	
		g.drawString("5. Sow.", 2, top+4 *  interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.armorscroll > 0)
		{
			g.drawString("" +super.man.armorscroll + "/30 ea", 56 + ((super.sWidth - 56) / 2),	 top+4 * interval, Graphics.HCENTER | Graphics.TOP);
		} else{
			g.drawString("Nothing", 56 + ((super.sWidth - 56) / 2),	 top+4 * interval, Graphics.HCENTER | Graphics.TOP);
		}	
		g.drawString("6. Mar.", 2, top+5 *  interval, Graphics.LEFT | Graphics.TOP);
		if (super.man.weaponscroll > 0)
		{
			g.drawString("" +super.man.weaponscroll + "/30 ea", 56 + ((super.sWidth - 56) / 2),	 top+5 * interval, Graphics.HCENTER | Graphics.TOP);
		} else{
			g.drawString("Nothing", 56 + ((super.sWidth - 56) / 2),	 top+5 * interval, Graphics.HCENTER | Graphics.TOP);
		}	
	}

   
	public void drawCreate(Graphics g) {
		clearScreen(g);
		g.setColor(0, 0 , 0);
		int top = super.sHeight/2-15;
		g.drawString("Create character", super.sWidth/2, 3,  Graphics.HCENTER | Graphics.TOP);
		g.drawString("Strength", 10, top + 0 , Graphics.LEFT | Graphics.TOP);
		g.drawString("Condition", 10, top +  12, Graphics.LEFT | Graphics.TOP);
		g.drawString("Dexterity", 10, top + 24, Graphics.LEFT | Graphics.TOP);
		// shuffle runs on every paint of this screen, so the stats shown are re-rolled whenever it
		// repaints.
		shuffle();
		g.drawString(""+ super.man.str, super.sWidth-10, top + 0, Graphics.RIGHT | Graphics.TOP);
		g.drawString(""+ super.man.con, super.sWidth-10, top+ 12, Graphics.RIGHT | Graphics.TOP);
		g.drawString(""+ super.man.dex, super.sWidth-10, top+ 24, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(super.gifAGAIN, 0, super.sHeight-10, 0);
		g.drawImage(super.gifOK, super.sWidth-32, super.sHeight-10, 0);
	}

	public void shuffle()
	{
		// Each stat is 10 plus rnd_int(8).
		super.man.str = rnd_int(8)+10;
                super.man.dex = rnd_int(8)+10;
                super.man.con = rnd_int(8)+10;
	}
	
	private void drawMap(Graphics g) { 
		int clipX = (MAP_W+ super.MAP_X) / 2;
		int clipY = (MAP_H+ super.MAP_Y) / 2;
		clipX *=TILE_SIZE;
		clipY *=TILE_SIZE;
		g.setClip(0, 0, super.sWidth, super.sHeight);
		// The four off-screen images are laid out as a 2x2 grid, each clipX by clipY pixels, and
		// shifted by the player's position to scroll the map. Items, monsters and the player are
		// then drawn on top in that order.
		g.drawImage(super.offScreenImage1, -super.man.x*TILE_SIZE, -super.man.y*TILE_SIZE, 0);
		g.drawImage(super.offScreenImage2, -super.man.x*TILE_SIZE+clipX, -super.man.y*TILE_SIZE, 0);
		g.drawImage(super.offScreenImage3, -super.man.x*TILE_SIZE, -super.man.y*TILE_SIZE+clipY, 0);
		g.drawImage(super.offScreenImage4, -super.man.x*TILE_SIZE+clipX, -super.man.y*TILE_SIZE+clipY, 0);
		drawItem(g);
		drawMonster(g);
		drawUserOn(g,super.MAP_X_LEFT*TILE_SIZE, super.MAP_Y_UP*TILE_SIZE, 0);
		super.keyon = true;
		
		// The critical marker is a small orange square with a cross near the player. It is shown
		// for one paint, then the flag is cleared.
		if (super.criticalAttack) {
			int cx = super.MAP_X_LEFT*TILE_SIZE+1;
			int cy = super.MAP_Y_UP*TILE_SIZE-2;
			g.setColor(255,182,85);
			g.fillRect(cx-1, cy-1, 5, 5);
			g.setColor(0,0,0);
			g.drawLine(cx+1,cy,cx+1,cy+2);
			g.drawLine(cx,cy+1,cx+2,cy+1);
			super.criticalAttack = false;
		}
		
		if (super.doubleAttack) {
			// Converts the stored double-attack cell to window pixels, the same way drawMonster
			// places monsters.
			int cx = (da_x - super.man.x + super.MAP_X_LEFT)*TILE_SIZE + 10;
			int cy = (da_y - super.man.y + super.MAP_Y_UP)*TILE_SIZE - 3;
			g.drawImage(super.gif2X, cx+3-17, cy+1-4, 0);
			super.doubleAttack = false;
		}
	 		
		drawPoint(g);
		// A message stays for linemsgcnt further paints, then both lines are cleared. After
		// entering a floor, the banner lasts five paints.
		if(super.linemsgcnt == 0)
		{
			super.linemsg1 = "";
			super.linemsg2 = "";
		}
		else
			super.linemsgcnt--;
		g.setClip(0, 0, super.sWidth, super.sHeight);
		// The pickup popup shows for one paint, then itemmsg is reset. The level-up text is drawn
		// without an icon.
		if (super.itemmsg != "")
		{
			int rlen = 40;
			g.setColor(255, 255, 255);
			g.fillRect(11, 11, ((32 + rlen) - 1), 14);
			g.setColor(0, 0, 0);
			g.drawLine(11, 10, ((42 + rlen) - 1), 10);
			g.drawLine(10, 11, 10, 24);
			g.drawLine(((32 + rlen) + 10), 11, ((32 + rlen) + 10), 24);
			g.drawLine(11, 25, ((42 + rlen) - 1), 25);
			if(super.itemmsg != "LEVEL UP !!"){
				drawUserOn(g,13, 12, STR.getgifinx(super.itemmsggif) );
				g.drawString(super.itemmsg, 55, 14,			(Graphics.HCENTER | Graphics.TOP));
			}else{
				g.setColor(0,0,0);
				g.drawString(super.itemmsg, 45, 14,			(Graphics.HCENTER | Graphics.TOP));
			}
			super.itemmsg = "";
		}
		// With no message, the command label is drawn in the corner. Otherwise the message box is
		// drawn over the bottom of the map.
		if (super.linemsg1 == "" && super.linemsg2 == "")
		{
			g.setClip(super.sWidth-34, super.sHeight-7, 34, 7);
			g.drawImage(super.gifCMD,super.sWidth-34,super.sHeight-7, 0);
			g.setClip(0, 0, super.sWidth, super.sHeight);
		}
		else
		{
			drawBox2(g, 1, super.sHeight-22, super.sWidth-3, 21 );
			g.setColor(0xFFFFFF);
			g.drawString(super.linemsg1, super.sWidth/2, super.sHeight-30+10,Graphics.TOP | Graphics.HCENTER);
			g.drawString(super.linemsg2, super.sWidth/2, super.sHeight-30+20,Graphics.TOP | Graphics.HCENTER);
		}
		// Clearing the flag here, as gameThread also does, lets lleRun accept the next move.
		super.bDrawmap = false;
	}

}
