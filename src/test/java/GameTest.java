/*
 * Boots GameMidlet in MicroEmulator's headless device with an in-memory record store, waits until
 * the canvas is shown and then pauses its loop, so each test drives Game by calling tick,
 * handleKey and the canvas key methods itself. Before every test the level is reloaded from the
 * resources while the canvas the MIDlet started is kept. The helpers find a Prisoner by kind, run
 * ticks, press fire and read a pixel. Every expected number comes from the positions and kinds in
 * /level.txt and the tables in /frames.txt, so changing either means changing these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet in MicroEmulator's headless device, then plays each feature on a freshly loaded
 * level with the loop paused, ticking Game by hand.
 */
public class GameTest
{
    private static GameMidlet midlet;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
        // showNotify resumes the loop, so the pause waits for it.
        while (!Game.gameCanvas.isShown())
        {
            Thread.sleep(50);
        }
        // Without this pause the loop would keep ticking alongside the test and move sprites
        // between its assertions.
        midlet.pauseApp();
    }

    @Before
    public void loadLevel()
    {
        // A fresh level, on the canvas whose loop the MIDlet started.
        GameCanvas canvas = Game.gameCanvas;
        // Game.init builds a new GameCanvas, but only the old one is current on the display and
        // owns the loop the MIDlet pauses and resumes. Putting it back makes startApp and pauseApp
        // in the tests act on that loop.
        Game.init();
        Game.gameCanvas = canvas;
        // keyState is static, so a key left down by the previous test would otherwise move the
        // player on the first tick.
        GameCanvas.keyState = 0;
    }

    /**
     * Returns the first Prisoner of that kind in the order the level lists them, or null if there
     * is none.
     */
    private static Prisoner prisoner(int kind)
    {
        for (int i = 0; i < Game.sprites.size(); i++)
        {
            Object sprite = Game.sprites.elementAt(i);
            if (sprite instanceof Prisoner && ((Prisoner)sprite).kind == kind)
            {
                return (Prisoner)sprite;
            }
        }
        return null;
    }

    private static void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            Game.tick();
        }
    }

    /**
     * Each press runs Game.handleKey's fire branch once: one hit of 100 on every undefeated
     * Prisoner the player overlaps.
     */
    private static void fire(int times)
    {
        for (int i = 0; i < times; i++)
        {
            Game.gameCanvas.keyPressed(-5);
            Game.gameCanvas.keyReleased(-5);
        }
    }

    @Test
    public void startRunsTheLoopAboutTwelveTimesASecondAndPausesIt() throws Exception
    {
        // gameCanvas is already set, so this resumes the paused loop rather than initialising
        // again.
        midlet.startApp();
        assertEquals(220, Game.gameCanvas.getHeight());
        // Far from the player, kind 4 stays in state 10, so its stateTicks count the loop's ticks.
        Prisoner idle = prisoner(4);
        int before = idle.stateTicks;
        Thread.sleep(1000);
        int perSecond = idle.stateTicks - before;
        // The bounds are loose, 6 to 13 around about twelve, so that scheduler jitter in one
        // second doesn't fail the test.
        assertTrue("ticks a second: " + perSecond, perSecond >= 6 && perSecond <= 13);

        midlet.pauseApp();
        assertStops(idle);
        midlet.startApp();
        assertRuns(idle);
        Game.gameCanvas.hideNotify();
        assertStops(idle);
        Game.gameCanvas.showNotify();
        assertRuns(idle);
        midlet.destroyApp(true);
        assertStops(idle);
    }

    private static void assertStops(Prisoner idle) throws Exception
    {
        // The first sleep lets a tick already under way finish before the count is taken.
        Thread.sleep(200);
        int before = idle.stateTicks;
        Thread.sleep(300);
        assertEquals(before, idle.stateTicks);
    }

    private static void assertRuns(Prisoner idle) throws Exception
    {
        int before = idle.stateTicks;
        Thread.sleep(300);
        assertTrue(idle.stateTicks > before);
    }

    @Test
    public void keysSetKeyStateAndReachTheGame()
    {
        GameCanvas canvas = Game.gameCanvas;
        canvas.keyPressed(-4);
        canvas.keyPressed(-1);
        // Key code -4 sets bit 8 (right) and -1 sets bit 1 (up), and the bits are ORed while both
        // keys are held.
        assertEquals(8 | 1, GameCanvas.keyState);
        canvas.keyReleased(-4);
        canvas.keyReleased(-1);
        assertEquals(0, GameCanvas.keyState);

        // Left soft key saves and right soft key loads.
        int x = Game.player.x;
        canvas.keyPressed(-6);
        Game.player.x += 512;
        canvas.keyPressed(-7);
        assertEquals(x, Game.player.x);
        // Soft keys save or load without setting any keyState bit.
        assertEquals(0, GameCanvas.keyState);

        // Other keys reach handleKey: * selects the next item.
        Game.updateItem(new Item(15));
        Game.updateItem(new Item(20));
        // The second updateItem selected index 1, so * wraps the selection: (1 + 1) % 2 gives 0.
        canvas.keyPressed(42);
        assertEquals(64, GameCanvas.keyState);
        assertEquals(0, Game.selectedItem);
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void screenShowsTheMapAroundThePlayerAndSpritesNearIt()
    {
        Image screen = Image.createImage(176, 220);
        Prisoner near = prisoner(5);
        near.y = Game.player.y;
        near.x = Game.player.x + 5 * 256;
        // The screen is 176 by 220, so the player is drawn around 88, 110. A tile is 256 units and
        // 12 pixels, so five tiles to the right appear 60 pixels right, and 18 pixels below the
        // centre is floor. The inventory is still empty, so no status line covers the top corner.
        Game.renderScene(screen.getGraphics());
        assertEquals(0x20c040, pixel(screen, 88, 110));
        assertEquals(0x806040, pixel(screen, 88, 128));
        assertEquals(0x4060e0, pixel(screen, 88 + 60, 110));
        assertEquals(0x000000, pixel(screen, 2, 2));

        // Seven tiles away it is past isOnScreen's reach, though still inside the screen.
        near.x = Game.player.x + 7 * 256;
        Game.updateItem(new Item(15));
        Game.renderScene(screen.getGraphics());
        // 88 + 84 is still on the 176-pixel screen, yet the sprite is not drawn there.
        assertEquals(0x000000, pixel(screen, 88 + 84, 110));
        boolean status = false;
        for (int x = 0; x < 60; x++)
        {
            status |= pixel(screen, x, 6) == 0xffffff;
        }
        assertTrue(status);
    }

    @Test
    public void playerWalksToAWallJumpsOntoTheLedgeAndMeetsTheCeiling()
    {
        PlayerActor player = Game.player;
        GameCanvas.keyState = 8;
        // Eighty ticks of walking right are enough to reach the wall and stop against it.
        ticks(80);
        // The ledge's wall is column 16: the right edge rests on it.
        assertEquals(16 << 8, player.x + player.width);
        assertEquals(14 << 8, player.y + player.height);

        // Up is held for a single tick only: the jump starts on it and the rest of the arc needs
        // no key.
        GameCanvas.keyState = 8 | 1;
        Game.tick();
        GameCanvas.keyState = 8;
        ticks(10);
        GameCanvas.keyState = 0;
        ticks(10);
        assertEquals(1, player.state);
        // The bottom rests two tiles higher, on top of the ledge, and state 1 means it is back on
        // the ground.
        assertEquals(12 << 8, player.y + player.height);

        // Under the ceiling in row 10 a jump stops with the top on the ceiling's lower edge.
        GameCanvas.keyState = 1;
        player.x = 36 << 8;
        player.y = 12 << 8;
        int highest = player.y;
        for (int i = 0; i < 12; i++)
        {
            Game.tick();
            highest = Math.min(highest, player.y);
        }
        // The top never goes above 11 << 8, the lower edge of row 10, however long up is held.
        assertEquals(11 << 8, highest);

        // With the right edge on the map's right edge, a move right is blocked.
        player.x = (140 << 8) - player.frameOffsetX() - player.frameWidth();
        assertEquals(8, player.checkCollision(8, 42, 0));
    }

    @Test
    public void prisonersLiveByKindAndState()
    {
        Prisoner patrol = prisoner(3);
        Prisoner dropper = prisoner(0);
        Prisoner walker = prisoner(1);
        // The tenth sprite in the level's order.
        Prisoner respawner = (Prisoner)Game.sprites.elementAt(9);
        int spawnX = walker.x;
        boolean turned = false;
        boolean landed = false;
        boolean fellAgain = false;
        boolean parked = false;
        boolean respawned = false;
        int farthest = 0;

        // At about twelve ticks a second, 1800 ticks is some two and a half minutes of play. Each
        // flag records whether its behaviour happened on any tick.
        for (int i = 0; i < 1800; i++)
        {
            Game.tick();
            turned |= patrol.velocityX > 0;
            landed |= dropper.state == 13 && dropper.y + dropper.height == 14 << 8;
            fellAgain |= landed && dropper.state == 12;
            parked |= walker.state == 17 && walker.x == 128000;
            if (walker.x != 128000)
            {
                farthest = Math.max(farthest, walker.x);
            }
            respawned |= respawner.mapX == 125 && respawner.x == 125 << 8;
        }
        assertTrue(turned && landed && fellAgain && parked && respawned);
        // The walker gets no further than 129 steps of 42 units from where it started. Ticks at
        // the 128000 position are left out of this maximum.
        assertEquals(spawnX + 42 * 129, farthest);
        assertEquals(15, walker.state);
    }

    @Test
    public void guardsWithinThreeTilesWalkTowardThePlayer()
    {
        Prisoner guard = prisoner(5);
        Prisoner porter = prisoner(2);
        // 768 units is three tiles, which is within the guard's reach, so it turns to walk left at
        // 42 a tick.
        Game.player.x = guard.x - 768;
        Game.tick();
        assertEquals(1, guard.state);
        assertEquals(-42, guard.velocityX);
        assertTrue(guard.isAlerted());
        // Kind 2 never chases, though the player is within three tiles of it too.
        assertEquals(0, porter.state);

        // At four tiles it stops chasing, though it still counts as detected.
        Game.player.x = guard.x - 1024;
        Game.tick();
        assertEquals(0, guard.state);
        assertTrue(guard.isDetected());
    }

    @Test
    public void fireStaggersDefeatsAndMakesThemDrop()
    {
        Prisoner guard = prisoner(3);
        Game.player.x = guard.x;
        // Four hits take a 500-energy kind 3 to 100 and stagger it. Only the fifth defeats it and
        // drops item 12.
        fire(4);
        assertEquals(100, guard.energy);
        assertEquals(2, guard.state);
        assertNull(Game.findItem(12));
        fire(1);
        assertEquals(3, guard.state);
        assertNotNull(Game.findItem(12));

        Prisoner walker = prisoner(1);
        Game.player.x = walker.x;
        fire(1);
        assertEquals(16, walker.state);
        assertNotNull(Game.findItem(1));
        assertNotNull(Game.findItem(2));
        int sprites = Game.sprites.size();
        fire(1);
        // A defeated Prisoner is no longer hit, so firing again drops nothing new.
        assertEquals(sprites, Game.sprites.size());
    }

    @Test
    public void itemsArePickedUpStackedSelectedAndUsed()
    {
        Item coin = Game.findItem(15);
        Game.player.x = coin.x;
        Game.tick();
        assertSame(coin, Game.inventory.elementAt(0));
        assertEquals(Item.itemDescriptions[15], Game.message);
        // findItem looks at the floor before the inventory, so this is the second coin still lying
        // there.
        Game.player.x = Game.findItem(15).x;
        Game.tick();
        assertEquals(1, Game.inventory.size());
        assertEquals(2, coin.getCount());
        // No coin is left on the floor.
        assertSame(coin, Game.findItem(15));
        coin.addCount(10);
        // Adding 10 to a count of 2 leaves 5 here.
        assertEquals(5, coin.getCount());

        Game.updateItem(new Item(20));
        Game.handleKey(42);
        assertEquals(0, Game.selectedItem);
        // 35 is #, which uses one of the selected item.
        Game.handleKey(35);
        assertEquals(4, coin.getCount());
        for (int i = 0; i < 4; i++)
        {
            Game.handleKey(35);
        }
        // Using the last coin takes it out of the inventory, and item 20 is all that remains.
        assertFalse(Game.inventory.contains(coin));
        assertEquals(1, Game.inventory.size());
    }

    @Test
    public void saveAndLoadTheWholeGame() throws Exception
    {
        try
        {
            // With no store there is no record, so the load below must do nothing.
            RecordStore.deleteRecordStore("savegame");
        }
        catch (Exception e)
        {
        }
        PlayerActor player = Game.player;
        Game.softKey(1);
        // Loading with nothing saved keeps the very same player object.
        assertSame(player, Game.player);

        Game.player.x = Game.findItem(15).x;
        Game.tick();
        int savedX = Game.player.x;
        Game.softKey(0);

        // The porter holds item 4: two hits fell it, and the player picks the drop up.
        Prisoner porter = prisoner(2);
        Game.player.x = porter.x;
        fire(2);
        Game.tick();
        assertEquals(2, Game.inventory.size());

        // The load brings back the position, inventory and sprites as they were when saved, so the
        // porter stands again at full energy and can drop item 4 once more.
        Game.softKey(1);
        assertEquals(savedX, Game.player.x);
        assertEquals(1, Game.inventory.size());
        assertEquals(15, ((Item)Game.inventory.elementAt(0)).getItemIndex());
        porter = prisoner(2);
        assertEquals(200, porter.energy);
        Game.player.x = porter.x;
        fire(2);
        assertNotNull(Game.findItem(4));
    }

    @Test
    public void mapQueriesOnTheLevel()
    {
        PlayerActor player = Game.player;
        assertEquals(4, player.tileX());
        assertEquals(13, player.tileY());
        // These are the edge tiles found for the player's start, columns 1 and 15, around its
        // column 4.
        assertEquals(1, player.findLeftEdgeTile());
        assertEquals(15, player.findRightEdgeTile());
        assertFalse(prisoner(5).isOnScreen());
        Item coin = Game.findItem(15);
        assertTrue(coin.isOnScreen());
        assertFalse(player.collidesWith(coin));
        // Moving 400 units left is enough for the hitboxes to overlap.
        player.x = coin.x - 400;
        assertTrue(player.collidesWith(coin));
        assertEquals(0, Game.tileAt(-1, 14));
        assertEquals(0, Game.tileAt(140, 14));
    }
}
