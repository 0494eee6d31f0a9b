/*
 * Represents an item, on the floor or carried. itemIndex selects its name and description and is
 * also the frame drawn from sheet 20. The positioned constructor sizes the item 11 by 9 pixels and
 * rests it on the bottom of tile (posX, posY), while the one-argument form uses tile 0,0. Each
 * count change goes through setCount, which reports it to Game.updateItem. addCount caps the count
 * at 5, and using the last one calls Game.removeItem. save and load add itemIndex and count after
 * the Sprite fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final public class Item extends Sprite
{
	
	
    /**
     * Kept in step with itemDescriptions: both arrays hold 30 entries, so itemIndex must be
     * between 0 and 29.
     */
    public static final String[] itemNames = {
        "Doctors` scrubs", 
        "Hat", 
        "Pizza", 
        "Poisonous pizza", 
        "Truffle", 
        "Bombabooze", 
        "Bombajoint", 
        "Bombacandy", 
        "Flask", 
        "Cell key 1", 
        "Cell key 3", 
        "Cell key 4", 
        "Crowbar", 
        "Magnetic card", 
        "Pass", 
        "Coin", 
        "Coin with a hole", 
        "Coin on a string!", 
        "String", 
        "A secret pouch", 
        "Rolling papers", 
        "Rat poison",
        "Kumkur`s red fur", 
        "Note 3", 
        "Note 2", 
        "Note 1", 
        "Notebook",
        "Key",
        "Key", 
        "Empty flask", 
    };
    
    public static final String[] itemDescriptions = {
        "Ha, I can be a porter!",
        "Cool hat.",
        "Heh, now I can feed the guards...",
        "A little something, and we have a poisonous pizza...",
        "I found a truffle on the floor!",
        "It`s a flask of bombabooze!",
        "A little something and we have a bombajoint...",
        "Psycho!",
        "A suspicious flask...",
        "Cell key 1.",
        "Cell key 3.",
        "Cell key 4.",
        "Crowbar? Might come in handy.",
        "Ooo, a magnetic card...",
        "A pass...",
        "I found a coin!",
        "I found a coin with a hole in the middle!",
        "A little something and we have a coin on a string...",
        "I found a string!",
        "On my uncle`s bloody eyes! This is some fresh bombaweed!",
        "I found rolling papers!",
        "I found some rat poison!",
        "Kumkur`s fur? Here!?",
        "Weird papers.",
        "Weird papers.",
        "Weird papers.",
        "I hope nobody will get mad if I borrow this notebook...",
        "Key 1",
        "Landing site key...",
        "I already have an empty flask ;-)",
        
    };
    
    
	private int itemIndex;
	private int count;
	
    public Item() {}

	public Item(int newItemIndex)
	{
	    this(newItemIndex, 0, 0);
	}
	
    public Item(int newItemIndex, int posX, int posY)
    {
        setSize(11, 9);
        setOffset(16, 1);
        setTilePosition(posX, posY);
        // posX << 8 turns the tile into units, and the y form puts the item's bottom edge on the
        // tile's bottom. For example, posY 4 and height 9 * 256 / 12 = 192 give 1280 - 192 = 1088.
        setPosition(posX << 8, ((posY + 1) << 8) - height);
        
        spriteId = 15;
        sheet = 20;
        animation = 0;
        frame = newItemIndex;
        
        itemIndex = frame;
        count = 1;
    }
    
    public final int getItemIndex()
    {
        return itemIndex;
    }
    
    public final String getName()
    {
        return itemNames[itemIndex];
    }

    public final void discard()
    {
    	Game.removeItem(this);
    }
    
    public final void setCount(int val)
    {
        count = val;
        Game.updateItem(this);
    }
    
    public final int getCount()
    {
        return count;
    }
    
    public final void addCount(int val)
    {
        // The sum is capped, so a count of 4 plus 3 stores 5.
        setCount(Math.min(getCount() + val, 5));
    }
    
    /**
     * At a count of 1 the item is removed through Game.removeItem, so this path never stores a
     * count of 0.
     */
    public final void useOne()
    {
        if (count == 1)
        {
        	discard();
        }
        else
        {
            setCount(getCount() - 1);
        }
    }
    
    public void save(DataOutputStream dos) throws IOException
    {
        super.save(dos);
        dos.writeInt(itemIndex);
        dos.writeInt(count);
    }
    
    public void load(DataInputStream dis) throws IOException
    {
        super.load(dis);
        itemIndex = dis.readInt();
        count = dis.readInt();
    }

    
    
}
