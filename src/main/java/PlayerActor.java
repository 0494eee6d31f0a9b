/**
 * The player, kind 7 in Character's tables. update follows GameCanvas.keyState. State 1 is on the
 * ground and state 2 in the air, so Character.selectAnimation gives animation 0 for walking and 1
 * for jumping and falling.
 */
final public class PlayerActor extends Character
{

    public PlayerActor()
    {
    }

    /**
     * Placed like Prisoner.reset places its sprite: the hitbox's left edge on column posX and the
     * bottom on the lower boundary of row posY.
     */
    public PlayerActor(int posX, int posY)
    {
        kind = 7;
        energy = getPoints();
        sheet = 19;
        spriteId = 14;
        setSize(21, 24);
        setTilePosition(posX, posY);
        setPosition((posX << 8) - frameOffsetX(), ((posY + 1) << 8) - height);
        setState(1);
    }

    public void setState(int newState)
    {
        state = newState;
        stateTicks = 0;
        selectAnimation();
    }

    public void update()
    {
        int keys = GameCanvas.keyState;
        int ret;

        velocityX = 0;
        if ((keys & 4) != 0)
        {
            velocityX = -getSpeed();
            mirrored = true;
        }
        else if ((keys & 8) != 0)
        {
            velocityX = getSpeed();
            mirrored = false;
        }

        if (velocityX != 0)
        {
            // Only the side being moved toward is tested, as in Prisoner's state 2.
            moveAndCollide(velocityX < 0 ? 2 : 8);
            x += velocityX + hitOffsetX;
            advanceFrame();
        }

        if (state == 1 && (keys & 1) != 0)
        {
            // The rise slows by 16 a tick, so a jump climbs 576 units: over a two-tile ledge.
            velocityY = -128;
            setState(2);
        }

        if (velocityY < 0)
        {
            // For a ceiling hit hitOffsetY is the gap between the top edge and the ceiling, so it
            // is taken off y rather than added.
            moveAndCollide(1);
            y += velocityY - hitOffsetY;
            velocityY += 16;
        }
        else
        {
            // The fall is capped below a tile a tick so that no floor is passed through.
            velocityY = Math.min(velocityY + 16, 128);
            ret = moveAndCollide(4);
            y += velocityY + hitOffsetY;
            if ((ret & 4) != 0)
            {
                if (state != 1)
                {
                    setState(1);
                }
            }
            else if (state != 2)
            {
                setState(2);
            }
        }
    }
}
