import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's core, all statics: the level and its sprites, the frame tables, the inventory, and
 * what GameCanvas calls for each tick, paint and key.
 */
public final class Game
{

    public static GameCanvas gameCanvas;
    public static PlayerActor player;

    /**
     * The level, read from /level.txt. tiles[ty][tx] holds the bits checkCollision reads.
     */
    public static int mapTileWidth;
    public static int mapTileHeight;
    private static byte[][] tiles;

    /**
     * Every sprite of the level but the player: the Prisoners and the Items lying on the floor.
     */
    public static Vector sprites = new Vector();

    /**
     * Items the player holds. selectedItem is the one # uses and the status line names, and
     * message is the last description shown.
     */
    public static Vector inventory = new Vector();
    public static int selectedItem;
    public static String message = "";

    /**
     * The frame tables, read from /frames.txt. animations[sheet][animation] holds the image cell of
     * each frame; spriteData[spriteId] holds the cell width and height and the hitbox offset and
     * width, in pixels. The largest sheet is 20, the largest animation 22 and the largest
     * spriteId 15.
     */
    private static int[][][] animations;
    private static int[][] spriteData;
    private static Image[] images;

    // One hit with fire: a 500-energy kind 3 falls on the fifth.
    private static final int HIT_DAMAGE = 100;

    private static final String RECORD_STORE = "savegame";

    private static final Random random = new Random();

    // The resource being read by nextWord, and the position in it.
    private static byte[] text;
    private static int textPos;


    /**
     * Readies the tables, the level and the player, and the canvas. The frame tables come first,
     * because placing a Prisoner already reads them.
     */
    public static void init()
    {
        try
        {
            loadTables();
            loadLevel();
        }
        catch (IOException e)
        {
            // The resources ship inside the game, so failing to read one is a broken build.
            throw new RuntimeException(e.toString());
        }
        gameCanvas = new GameCanvas();
    }

    private static void open(String name) throws IOException
    {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;

        while ((b = in.read()) != -1)
        {
            bos.write(b);
        }
        in.close();
        text = bos.toByteArray();
        textPos = 0;
    }

    /**
     * The next word of the resource opened last, skipping blanks and lines that start with #, or
     * null at its end.
     */
    private static String nextWord()
    {
        while (textPos < text.length && (text[textPos] <= ' ' || text[textPos] == '#'))
        {
            if (text[textPos] == '#')
            {
                while (textPos < text.length && text[textPos] != '\n')
                {
                    textPos++;
                }
            }
            else
            {
                textPos++;
            }
        }
        if (textPos >= text.length)
        {
            return null;
        }
        int start = textPos;
        while (textPos < text.length && text[textPos] > ' ')
        {
            textPos++;
        }
        return new String(text, start, textPos - start);
    }

    private static int nextInt()
    {
        return Integer.parseInt(nextWord());
    }

    private static void loadTables() throws IOException
    {
        animations = new int[21][23][];
        spriteData = new int[16][];
        images = new Image[16];

        open("/frames.txt");
        String word;
        while ((word = nextWord()) != null)
        {
            if (word.equals("sprite"))
            {
                int id = nextInt();
                spriteData[id] = new int[] { nextInt(), nextInt(), nextInt(), nextInt() };
                images[id] = Image.createImage("/sprite" + id + ".png");
            }
            else if (word.equals("anim"))
            {
                int sheet = nextInt();
                int animation = nextInt();
                int[] cells = new int[nextInt()];
                for (int i = 0; i < cells.length; i++)
                {
                    cells[i] = nextInt();
                }
                animations[sheet][animation] = cells;
            }
        }
    }

    private static void loadLevel() throws IOException
    {
        sprites = new Vector();
        inventory = new Vector();
        selectedItem = 0;
        message = "";

        open("/level.txt");
        String word;
        while ((word = nextWord()) != null)
        {
            if (word.equals("map"))
            {
                mapTileWidth = nextInt();
                mapTileHeight = nextInt();
                tiles = new byte[mapTileHeight][mapTileWidth];
                for (int ty = 0; ty < mapTileHeight; ty++)
                {
                    String row = nextWord();
                    for (int tx = 0; tx < mapTileWidth; tx++)
                    {
                        tiles[ty][tx] = (byte)Integer.parseInt(row.substring(tx, tx + 1), 16);
                    }
                }
            }
            else if (word.equals("player"))
            {
                player = new PlayerActor(nextInt(), nextInt());
            }
            else if (word.equals("prisoner"))
            {
                Prisoner prisoner = new Prisoner(nextInt(), nextInt(), nextInt(), nextInt());
                int held = nextInt();
                if (held >= 0)
                {
                    prisoner.setHeldItem(new Item(held));
                }
                addSprite(prisoner);
            }
            else if (word.equals("item"))
            {
                addSprite(new Item(nextInt(), nextInt(), nextInt()));
            }
        }
    }

    /**
     * The player moves first, then every sprite, not only those on screen, and Items it now
     * touches are picked up.
     */
    public static synchronized void tick()
    {
        player.update();
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            sprite.update();
            if (sprite instanceof Prisoner)
            {
                ((Prisoner)sprite).chase(player);
            }
            else if (sprite.collidesWith(player))
            {
                pickUp((Item)sprite);
                // The item left the list, so the next sprite now stands at i.
                i--;
            }
        }
    }

    /**
     * A held item of the same index grows by one; otherwise the item itself joins the inventory.
     */
    private static void pickUp(Item item)
    {
        sprites.removeElement(item);
        Item held = findItem(inventory, item.getItemIndex());
        if (held != null)
        {
            held.addCount(1);
        }
        else
        {
            updateItem(item);
        }
        message = Item.itemDescriptions[item.getItemIndex()];
    }

    public static synchronized void handleKey(int keyCode)
    {
        int mask = GameCanvas.gameActionToKeyMask(keyCode);

        if (mask == 16)
        {
            for (int i = 0; i < sprites.size(); i++)
            {
                Object sprite = sprites.elementAt(i);
                if (sprite instanceof Prisoner)
                {
                    Prisoner prisoner = (Prisoner)sprite;
                    if (prisoner.collidesWith(player) && !prisoner.isDefeated())
                    {
                        prisoner.takeHit(player, HIT_DAMAGE);
                    }
                }
            }
        }
        else if (mask == 64 && inventory.size() > 0)
        {
            selectedItem = (selectedItem + 1) % inventory.size();
        }
        else if (mask == 32 && inventory.size() > 0)
        {
            ((Item)inventory.elementAt(selectedItem)).useOne();
        }
    }

    /**
     * Every count change lands here. The changed item joins the inventory if it is new and
     * becomes the selected one, so the status line shows its count.
     */
    public static void updateItem(Item item)
    {
        if (!inventory.contains(item))
        {
            inventory.addElement(item);
        }
        selectedItem = inventory.indexOf(item);
    }

    public static void removeItem(Item item)
    {
        inventory.removeElement(item);
        sprites.removeElement(item);
        if (selectedItem >= inventory.size())
        {
            selectedItem = 0;
        }
    }

    /**
     * An item of that index on the floor, else one in the inventory, else null.
     */
    public static Item findItem(int index)
    {
        Item item = findItem(sprites, index);
        if (item == null)
        {
            item = findItem(inventory, index);
        }
        return item;
    }

    private static Item findItem(Vector list, int index)
    {
        for (int i = 0; i < list.size(); i++)
        {
            Object sprite = list.elementAt(i);
            if (sprite instanceof Item && ((Item)sprite).getItemIndex() == index)
            {
                return (Item)sprite;
            }
        }
        return null;
    }

    public static void addSprite(Sprite sprite)
    {
        sprites.addElement(sprite);
    }

    /**
     * Left soft key (0) saves the game into the record store's one record; right soft key (1)
     * loads it back.
     */
    public static synchronized void softKey(int key)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try
            {
                if (key == 0)
                {
                    saveGame(store);
                }
                else
                {
                    loadGame(store);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // A store that can't be opened, written or read leaves the game as it is.
        }
    }

    private static void saveGame(RecordStore store) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        saveSprite(dos, player);
        saveList(dos, sprites);
        saveList(dos, inventory);
        dos.writeInt(selectedItem);

        byte[] data = bos.toByteArray();
        if (store.getNumRecords() == 0)
        {
            store.addRecord(data, 0, data.length);
        }
        else
        {
            store.setRecord(1, data, 0, data.length);
        }
    }

    /**
     * Everything is read before anything is replaced, so a record that can't be read leaves the
     * game as it is. With nothing saved yet there is nothing to read.
     */
    private static void loadGame(RecordStore store) throws Exception
    {
        if (store.getNumRecords() == 0)
        {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

        PlayerActor loadedPlayer = (PlayerActor)loadSprite(dis);
        Vector loadedSprites = loadList(dis);
        Vector loadedInventory = loadList(dis);
        int loadedSelection = dis.readInt();

        player = loadedPlayer;
        sprites = loadedSprites;
        inventory = loadedInventory;
        selectedItem = loadedSelection;
    }

    private static void saveList(DataOutputStream dos, Vector list) throws IOException
    {
        dos.writeInt(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            saveSprite(dos, (Sprite)list.elementAt(i));
        }
    }

    private static Vector loadList(DataInputStream dis) throws IOException
    {
        int size = dis.readInt();
        Vector list = new Vector(size);
        for (int i = 0; i < size; i++)
        {
            list.addElement(loadSprite(dis));
        }
        return list;
    }

    /**
     * A tag for the sprite's class (0 for null, 1 Item, 2 Prisoner, 3 PlayerActor), then the
     * sprite's own fields.
     */
    public static void saveSprite(DataOutputStream dos, Sprite sprite) throws IOException
    {
        int tag = 0;

        if (sprite instanceof Item)
        {
            tag = 1;
        }
        else if (sprite instanceof Prisoner)
        {
            tag = 2;
        }
        else if (sprite instanceof PlayerActor)
        {
            tag = 3;
        }
        dos.writeByte(tag);
        if (tag != 0)
        {
            sprite.save(dos);
        }
    }

    public static Sprite loadSprite(DataInputStream dis) throws IOException
    {
        Sprite sprite;

        switch (dis.readByte())
        {
            case 1: sprite = new Item(); break;
            case 2: sprite = new Prisoner(); break;
            case 3: sprite = new PlayerActor(); break;
            default: return null;
        }
        sprite.load(dis);
        return sprite;
    }

    /**
     * Clears the screen, then draws the level around the player, the sprites near it and the
     * player, and the status line.
     */
    public static synchronized void renderScene(Graphics g)
    {
        int w = gameCanvas.getWidth();
        int h = gameCanvas.getHeight();

        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        // Sprites draw at map pixels, so the view is a translation of g centred on the player.
        int viewX = Sprite.toScreenX(player.centerX()) - (w >> 1);
        int viewY = Sprite.toScreenY(player.centerY()) - (h >> 1);
        g.translate(-viewX, -viewY);

        // The tile art is missing: walls and floors are plain boxes of one colour each.
        for (int ty = viewY / 12; ty <= (viewY + h) / 12; ty++)
        {
            for (int tx = viewX / 12; tx <= (viewX + w) / 12; tx++)
            {
                int tile = tileAt(tx, ty);
                if (tile != 0)
                {
                    g.setColor(tile == 15 ? 0x808080 : 0x806040);
                    g.fillRect(tx * 12, ty * 12, 12, 12);
                }
            }
        }

        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            if (sprite.isOnScreen())
            {
                sprite.draw(g);
            }
        }
        player.draw(g);
        g.translate(viewX, viewY);

        g.setColor(0xffffff);
        if (inventory.size() > 0)
        {
            Item item = (Item)inventory.elementAt(selectedItem);
            g.drawString(item.getName() + " x" + item.getCount(), 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(message, 2, h, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws cell index of the spriteId's image with its top-left at x, y. flags is the
     * drawRegion transform: TRANS_MIRROR mirrors it.
     */
    public static void drawFrame(int spriteId, Graphics g, int index, int x, int y, int flags)
    {
        int[] data = spriteData[spriteId];

        g.drawRegion(images[spriteId], index * data[0], 0, data[0], data[1], flags, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public static int frameIndexOf(int sheet, int animation, int frame)
    {
        return animations[sheet][animation][frame];
    }

    public static int animCountOf(int sheet, int animation)
    {
        return animations[sheet][animation].length;
    }

    public static int frameOffsetOf(int spriteId, int frame)
    {
        return spriteData[spriteId][2];
    }

    public static int frameWidthOf(int spriteId, int frame)
    {
        return spriteData[spriteId][3];
    }

    /**
     * 0 outside the map.
     */
    public static int tileAt(int tx, int ty)
    {
        if (tx < 0 || ty < 0 || tx >= mapTileWidth || ty >= mapTileHeight)
        {
            return 0;
        }
        return tiles[ty][tx];
    }

    /**
     * The top of the row that holds unit y, where a landing sprite's bottom comes to rest.
     */
    public static int groundY(int y)
    {
        return (y >> 8) << 8;
    }

    /**
     * A random number from low to high, both included.
     */
    public static int randomRange(int low, int high)
    {
        return low + random.nextInt(high - low + 1);
    }

    public static boolean chance(int percent)
    {
        return random.nextInt(100) < percent;
    }

    public static int clamp(int value, int low, int high)
    {
        return Math.max(low, Math.min(value, high));
    }

    public static int absDiff(int a, int b)
    {
        return Math.abs(a - b);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                       int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
