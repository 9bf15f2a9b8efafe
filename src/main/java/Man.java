/**
 * Player state: stats, three equipment slots, and stacks of potions and scrolls capped at 30. init
 * must run before getItem, addItem or changeItem, because the slots start null. A slot counts as
 * empty when its item code is -1. getItem moves items out into new objects, addItem fills only
 * empty slots, and changeItem swaps regardless.
 */
public class Man {
    public String manname;
    public int x,y,gifinx,dungeon=0;
    public int str,dex,con,ac,damage,damagebase,gold,exp,hp,maxhp,level;
    public int potion=0, armorscroll=0, weaponscroll=0, movecnt,boss=0,showcontinue=0;
    public Item bodyitem, shoesitem, armitem;
    public void init(){
	bodyitem=new Item();
	shoesitem=new Item();
	armitem=new Item();
    }
    /**
     * Adds at most the gap to maxhp, so maxhp 20, hp 18 and rv 5 give hp 20; returns false when
     * nothing is added.
     */
    public boolean addHp(int rv){
	rv = Math.min(Math.abs(maxhp-hp),rv);
	if(rv==0) return false;
	hp += rv;
	return true;
    }
    /**
     * Indexes 0 to 2 return a copy of the equipped item and empty that slot; 3 to 5 take one
     * potion or scroll as a new Item; anything else gives null.
     */
    public Item getItem(int inx){
	Item item = null;
	if(inx == 0 && bodyitem.code != -1){
	    item = new Item(bodyitem);
	    bodyitem.invalid();
	}else if(inx == 1 && shoesitem.code != -1){
	    item = new Item(shoesitem);
	    shoesitem.invalid();
	}else if(inx == 2 && armitem.code != -1){
	    item = new Item(armitem);
	    armitem.invalid();
	}else if(inx==3 && potion>0){
	    item = new Item();
	    item.code = 2;
	    --potion;
	}else if(inx==4 && armorscroll>0){
	    item = new Item();
	    item.code = 3;
	    --armorscroll;
	}else if(inx==5 && weaponscroll>0){
	    item = new Item();
	    item.code = 4;
	    --weaponscroll;
	}
	return item;
    }
    /**
     * Returns false when the matching slot is occupied or the stack already holds 30.
     */
    public boolean addItem(Item item){
	boolean rv = false;
	if(item.place==0 && bodyitem.code==-1){
	    bodyitem=item;
	    rv = true;
	}else if(item.place==1 && shoesitem.code==-1){
	    shoesitem=item;
	    rv = true;
	}else if(item.place==2 && armitem.code==-1){
	    armitem=item;
	    rv = true;
	}else if(item.code==2 && potion<30){
	    ++potion;
	    rv = true;
	}else if(item.code==3 && armorscroll<30){
	    ++armorscroll;
	    rv = true;
	}else if(item.code==4 && weaponscroll<30){
	    ++weaponscroll;
	    rv = true;
	}
	return rv;
    }
    /**
     * Swaps in the item and returns the previous one, which may be an empty item; places outside 0
     * to 2 change nothing and return null.
     */
    public Item changeItem(Item item){
	Item rv = null;
	if(item.place==0){
	    rv = bodyitem;
	    bodyitem = item;
	}
	else if(item.place==1){
	    rv = shoesitem;
	    shoesitem = item;
	}
	else if(item.place==2){
	    rv = armitem;
	    armitem = item;
	}
	return rv;
    }
}
