/*
 * Base for everything drawn on the map: it holds a position and size in units, the sheet,
 * animation and frame that select the image, and a mirroring flag. Game supplies the frame tables,
 * tile flags and drawing, which draw, advanceFrame, frameOffsetX and frameWidth query.
 * checkCollision builds a hitbox from the current frame and tests it against tile edge flags,
 * leaving corrections in the static hitOffsetX and hitOffsetY for the caller to add. save and load
 * fix the field order that subclasses extend.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// positions and sizes are fixed-point: 256 units per tile, a tile is 12 pixels on screen
public abstract class Sprite
{
	
    public int x;
    public int y;
    /**
     * Tile coordinates given at setup; reset and save use them, while x and y hold the live
     * position.
     */
    public int mapX;
    public int mapY;
    public int width;
    public int height;

    public boolean mirrored;
    
    
    public int sheet;
    public int spriteId;
    public int animation;
    public int frame;
    public int offsetX;
    public int offsetY;
    
    /**
     * Pixel sizes become units, rounded down: 21 pixels give 5376 / 12 = 448.
     */
    public void setSize(int widthPixels, int heightPixels)
    {
        width = widthPixels << 8;
        width /= 12;
        
        height = heightPixels << 8;
        height /= 12;
    }
    
    public void setTilePosition(int tileX, int tileY)
    {
        mapX = tileX;
        mapY = tileY;
    }

    public void setOffset(int offsetXPixels, int offsetYPixels)
    {
        offsetX = offsetXPixels;
        offsetY = offsetYPixels;
    }
    
    /**
     * Callers pass units, such as tile << 8, despite the parameter names.
     */
    public void setPosition(int xPixels, int yPixels)
    {
        x = xPixels;
        y = yPixels;
    }
    
    public void draw(Graphics g)
    {
        int flags = 0;
        
        int index = Game.frameIndexOf(sheet, animation, frame);
        
        if(mirrored)
        {
            flags = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        
        Game.drawFrame(spriteId, g, 
                     index, 
                     toScreenX(x),
                     toScreenY(y),
                     flags);
    }
    
    public void update()
    {
    }
	
    /**
     * Counts as on screen within 1536 units (6 tiles) horizontally and 1024 units (4 tiles)
     * vertically of the player's center, inclusive.
     */
    public final boolean isOnScreen()
    {
        int playerCenterX = Game.player.centerX();
        int playerCenterY = Game.player.centerY();
        
        if (Game.absDiff(playerCenterX, centerX()) <= 1536
            && Game.absDiff(playerCenterY, centerY()) <= 1024)
        {
            return true;
        }
        
        return false;
    }
    

    /**
     * Converts units to screen pixels, rounding down for positive input: 448 * 12 >> 8 = 21.
     */
    public static final int toScreenX(int unitsX)
    {
        return (unitsX * 12) >> 8;
    }
    
    public static final int toScreenY(int unitsY)
    {
        return (unitsY * 12) >> 8;
    }
    
    public final int centerX()
    {
        return x + (width >> 1);
    }
    
    public final int centerY()
    {
        return y + (height >> 1);
    }
    
    public final int screenBottom()
    {
        return toScreenY(y + height);
    }
    
    public final int tileX()
    {
        return (x + (width >> 1)) >> 8;
    }
    
    /**
     * Gives the row the bottom edge stands in: an item resting on row 4 has y + height = 1280, and
     * 1024 >> 8 = 4.
     */
    public final int tileY()
    {
        return (y + height - 256) >> 8;
    }
    
    public final int findLeftEdgeTile()
    {
        int tx = tileX();
        int ty = tileY();
        
        // The loop has no map bound, so the row must contain a tile with flag 8 somewhere to the
        // left.
        while ((Game.tileAt(tx, ty) & 8) == 0) { tx--; }
        return tx + 1;
    }
    
    public final int findRightEdgeTile()
    {
        int tx = tileX();
        int ty = tileY();
        
        while ((Game.tileAt(tx, ty) & 2) == 0) { tx++; }
        return tx - 1;
    }
    

    
    public final boolean isMirrored()
    {
        return mirrored;
    }
    
    public final void setMirrored(boolean flag)
    {
        mirrored = flag;
    }

    public void advanceFrame()
    {
        // Wraps to 0 after the last frame; Prisoner relies on that wrap to detect the end of an
        // animation.
        frame = (frame + 1) % Game.animCountOf(sheet, animation);
    }
    
    public int frameOffsetX()
    {
        // Gives the drawn frame's left edge relative to x in units; when mirrored, it is measured
        // back from the far side of width. For example, a frame offset of 2 pixels, a frame width
        // of 10 and a width of 448 give -42 unmirrored and 448 - 170 = 278 mirrored.
        int offset = -Game.frameOffsetOf(spriteId, frame);
        int widthPixels = Game.frameWidthOf(spriteId, frame);
        
        
        if (mirrored)
        {
            offset = width - ((((offset + widthPixels) << 8) / 12));
        }
        else
        {
            offset = ((offset << 8) / 12);
        }
        
        return offset;
    }

    public int frameWidth()
    {
        int widthPixels = Game.frameWidthOf(spriteId, frame);
        return ((widthPixels << 8) / 12);
    }
    
    // position corrections found by the last checkCollision
    public static int hitOffsetX;
    public static int hitOffsetY;
   
    // direction bits: 1 up, 2 left, 4 down, 8 right; returns the bits that hit something
    public final int checkCollision(int direction, int moveX, int moveY)
    {
        // Each requested side is tested on its own against the hitbox built from frameOffsetX and
        // frameWidth. Left and right test the column the moved edge would enter. Up and down test
        // at the current x. Past the left, right or bottom map edge a side counts as hit with a
        // zero correction.
        int ret = 0;
        int tx = 0;
        int ty1 = 0;
        int ty2 = 0;
        
        hitOffsetX = 0;
        hitOffsetY = 0;
        
        int fox = frameOffsetX();
        int fw = frameWidth();
        
        if ((direction & 2) != 0)
        {
            tx = ((x + moveX + fox) >> 8);
            
            if (tx >= 0)
            {
                ty1 = (y >> 8);
                ty2 = (y + height) >> 8;
                
                for (int ty = ty1; ty <= ty2; ty++)
                {
                    int b = Game.tileAt(tx, ty);
    
                    if ((b & 8) != 0)
                    {
                        // Moves the left edge of the hitbox to the right side of column tx. For
                        // example, x 1000, fox 0 and moveX -42 give tx 3 and a correction of 1024
                        // - 1000 = 24.
                        hitOffsetX = (((tx + 1) << 8) - x) - fox;
                        ret |= 2;
                        break;
                    }
                }
            }
            else
            {
                ret |= 2;
            }
        }
        
        if ((direction & 8) != 0)
        {
            tx = ((x + fox + fw + moveX) >> 8);

            if (tx < Game.mapTileWidth)
            {
                ty1 = (y >> 8);
                // The rows checked stop 21 units above the bottom edge, while the left test runs
                // down to y + height.
                ty2 = (y + height - 21) >> 8;
                
                for (int ty = ty1; ty <= ty2; ty++)
                {
                    int b = Game.tileAt(tx, ty);
    
                    if ((b & 2) != 0)
                    {
                        // Sets the right edge of the hitbox onto the left side of column tx.
                        hitOffsetX = ((tx << 8) - (x + fox + fw));
                        ret |= 8;
                        break;
                    }
                }
            }
            else
            {
                ret |= 8;
            }
        }
        
        if ((direction & 1) != 0)
        {
            ty1 = ((y + moveY) >> 8);
            
            if (ty1 >= 0)
            {
                tx = ((x + fox) >> 8);
                ty2 = ((x + fox + fw) >> 8);
                
                for (int i = tx; i <= ty2; i++)
                {
                    int b = Game.tileAt(i, ty1);
                    
                    if ((b & 4) != 0)
                    {
                        hitOffsetY = (y - ((ty1 + 1) << 8));
                        ret |= 1;
                        break;
                    }
                    
                }
            }
            else
            {
                hitOffsetY = y;
                ret |= 1;                   
            }
        }
        
        if ((direction & 4) != 0)
        {
            ty1 = y + moveY + height;
            // The down test runs only when the bottom edge before the move is at or above
            // Game.groundY of the target point.
            if (ty1 - moveY <= Game.groundY(ty1))
            {
                if ((ty1 >> 8) <= Game.mapTileHeight)
                {
    				
                    tx = (x + fox) >> 8;
                    ty2 = ((x + fox + fw) >> 8);
    				
                    for (int i = tx; i <= ty2; i++)
                    {
                        int b = Game.tileAt(i, ty1 >> 8);
                        if ((b & 1) != 0)
                        {
                            // The correction puts the bottom edge on the ground: a bottom of 1270
                            // and a ground of 1280 give 10.
                            hitOffsetY = Game.groundY(ty1) - (y + height);
                            ret |= 4;
                            break;
                        }
                        
                    }
                }
                else
                {
                    ret |= 4; 
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Each side uses the hitbox of its current frame: x + frameOffsetX, frameWidth wide and full
     * height.
     */
    final public boolean collidesWith(Sprite other)
    {
        return Game.rectsOverlap(x + frameOffsetX(), 
                               y, frameWidth(), height,
                               other.x + other.frameOffsetX(), 
                               other.y, other.frameWidth(), other.height);
    }
    
 
    
	
    /**
     * Character and Item write their own fields after these, and load reads the same sequence.
     */
    public void save(DataOutputStream dos) throws IOException
    {
        dos.writeInt(mapX);
        dos.writeInt(mapY);
        dos.writeInt(x);
        dos.writeInt(y);
        dos.writeBoolean(mirrored);
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeInt(offsetX);
        dos.writeInt(offsetY);
        dos.writeInt(animation);
        dos.writeInt(frame);
        dos.writeInt(spriteId);
        dos.writeInt(sheet);
    }

    public void load(DataInputStream dis) throws IOException
    {
        mapX = dis.readInt();
        mapY = dis.readInt();
        x = dis.readInt();
        y = dis.readInt();
        mirrored = dis.readBoolean();
        width = dis.readInt();
        height = dis.readInt();
        offsetX = dis.readInt();
        offsetY = dis.readInt();
        animation = dis.readInt();
        frame = dis.readInt();
        spriteId = dis.readInt();
        sheet = dis.readInt();
    }
    
    
}
