/**
 * Static tables and helpers that turn an item code into a name, a picture index and a filled Item.
 * getItem calls getgifinx to choose the item's place, then getName for its label. Codes 18 and 19
 * stand for the stairs.
 */
public class STR {
    public static String[] mon={"Bat","Redant","S.kight",
			    "Pixie","Spider","Snake",
			    "Ghost","Gorann","Monmon",
			    "Zombie","Drake","W.wolf",
			    "Kobolt","Griffy","Pigga",
			    "Moler","Lich","Oneye",
			    "Dulaan","Dragon"};
    public static String []items={"Gold","Potion", "Sowendo","Martina", "Angel", "Efreet",
			      "Dagger", "Snaketo", "Pusonee", "Doter", "Quaker", "Warcry",
			      "Vengean", "Tunic", "Bone","Soulweb", "DulaBP"};
    public static byte [][]itemval= {{3,1}, {7,3}, {1,3}, {2,3}, {3,4}, {4,5},
			      {3,6}, {7,8}, {10,10}, {0,1}, {2,4}, {5,8},
			      {9,14}};
    public static byte[] iteminx={3, 5, 7, 8, 10, 11, 12, 13, 14, 16, 18};
    /**
     * Codes below 1 give an empty name, and a positive uval adds a prefix, so code 7 with uval 2
     * gives "+2 Dagger".
     */
    static public String getName(Item item){
	if(item.code < 1) return "";
	if(item.code == 18) return "Downstairs";
	else if(item.code == 19) return "Upstairs";
	String rv = items[item.code-1];
	if(item.uval > 0) rv = "+"+item.uval+" "+rv;	
	return rv;
    }
    /**
     * Codes below the first table entry map to themselves, and codes above 17 map from 13 onward,
     * so 18 gives 13; otherwise the first larger entry, at position i, gives 3+i-1.
     */
    static public int getgifinx(int code){
	int rv = -1;
	if(iteminx[0]>code) rv = code;
	else if(code > 17) rv=13+code-18;
	else for(int i=1; i<iteminx.length; i++)
	    if(iteminx[i] > code){
		rv = 3+i-1;
		break;
	    }
	return rv;
    }
    static public Item getItem(int code,Item item){
	// Codes below 2 return the argument untouched, which may be null.
	if(code < 2) return item;
	if(item==null) item = new Item();
	if(code == 2) {item.code = 2; item.place=3; item.itemname=items[1]; return item; }
	item.code = code;
	// Codes 5 to 17 read their attribute pair from row code-5 of itemval.
	if(code > 4 && code < 18) {
	    item.wattr = itemval[code-5][0];
	    item.wval = itemval[code-5][1];
	}
	int gifinx=getgifinx(code);
	// Picture indexes outside these ranges leave place as it was, which is -1 for a new Item.
	if(gifinx == 4) item.place = 1;
	else if(gifinx > 4 && gifinx <=10) item.place = 2;
	else if(gifinx > 4 && gifinx <=12) item.place=0;
	else if(gifinx == 3) item.place=4;
	item.itemname = getName(item);
	return item;
    }	
}
