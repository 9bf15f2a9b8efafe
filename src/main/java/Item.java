/**
 * Plain item record whose no-argument constructor calls invalid, setting code to -1, the value Man
 * treats as an empty slot; the copy constructor copies everything except x and y.
 */
public class Item{
    public int type,x,y;
    public String itemname;
    public int code,place,weight,uattr,uval,wattr,wval;
    public boolean hidden=false;
    public Item(){invalid();}
    public Item(Item item){
	itemname=item.itemname;
	type=item.type;
	weight=item.weight;
	hidden=item.hidden;
	code=item.code;
	place=item.place;
	uattr=item.uattr;
	uval=item.uval;
	wattr=item.wattr;
	wval=item.wval;
    }
    public void invalid(){code=-1; itemname=""; x=-1; y=-1; place=-1; uattr=0; uval=0; wattr=0; wval=0;}
}
