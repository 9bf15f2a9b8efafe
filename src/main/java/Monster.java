/**
 * Mutable record for one monster; each starts with an empty Item whose code is -1, tick 0 and
 * survive 10.
 */
public class Monster {
    public int type, x, y;
    public String monname;
    public int gifinx,level;
    public boolean hidden=false;
    public int damage,damagebase,hp,exp,gold,maxhp,speed;
    public boolean trigger=false;
    public int tick=0,survive=10;
    public boolean gotHit=false;
    public Item item=new Item();
}
