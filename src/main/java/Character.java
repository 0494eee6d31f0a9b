/*
 * Adds the state that game characters share on top of Sprite: a kind, energy, a numbered state
 * with its tick count and timed duration, a target, a direction and a velocity. Subclasses
 * implement setState, and the three helpers store the target, duration or direction first so the
 * subclass already sees the new value when it reacts. moveAndCollide runs Sprite.checkCollision
 * with the current velocity and zeroes each blocked axis. save and load handle the same fields in
 * the same order after the Sprite fields, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Character extends Sprite
{
    
    /**
     * Indexed by kind, like points and weights, so kind must stay within 0 to 9 for getSpeed,
     * getPoints and getWeight.
     */
    private static final int[] speeds = new int[] { 
        20, 100, 50, 100, 100, 100, 50, 75, 50, 100 }; 
    
    private static final int[] points = new int[] { 
        -1, 200, 200, 500, 300, 500, 200, 500, 200, 700 };
    
    private static final int[] weights = new int[] {
    	0, 0, 5, 40, 20, 40, 5, 0, 5, 5
    };
    
    public int kind;
    public int energy;
    public int state;
    public int stateTicks;
    public Sprite target;
    public int stateDuration;
    public int moveDir;
    public int velocityX;
    public int velocityY;
    
    public abstract void setState(int val);

    public void setStateWithTarget(int newState, Sprite s)
    {
        target = s;
        setState(newState);
    }
    
    public void setStateTimed(int newState, int time)
    {
        stateDuration = time;
        setState(newState);
    }
    
    public void setStateDirTimed(int newState, int time, int newDirection)
    {
        stateDuration = time;
        moveDir = newDirection;
        setState(newState);
    }
    

    /**
     * Goes back to the first frame and maps states 1, 2 and 3 to animations 0, 1 and 2. Any other
     * state keeps the current animation for the subclass to replace.
     */
    public void selectAnimation()
    {
        
        frame = 0;
        switch (state)
        {
        case 1: animation = 0; break;
        case 2: animation = 1; break;
        case 3: animation = 2; break;
        }
    }
    
    /**
     * Prisoner moves from state 3 to state 6 when the defeat animation ends, so both states count.
     */
    public final boolean isDefeated()
    {
        if(state == 6 || state == 3) 
        {
            return true;
        }
        return false;
    }
    
    public final void setVelocityX(int val)
    {
        velocityX = val;
    }
    
    public final int getVelocityX()
    {
        return velocityX;
    }
    
    public int getSpeed()
    {
        return speeds[kind];
    }
    
    public final int getPoints()
    {
        return points[kind];
    }
    
    public final int getEnergy()
    {
        return energy;
    }
    
    final public int getWeight()
    {
        return weights[kind];
    }

    

    /**
     * The direction mask goes straight to checkCollision. The hit bits are returned so that
     * callers can also add Sprite.hitOffsetX or hitOffsetY from the same call.
     */
    final public int moveAndCollide(int direction)
    {
        int ret = checkCollision(direction, velocityX, velocityY);
        
        // a horizontal hit stops horizontal motion, a vertical hit stops vertical motion
        if ((ret & 0xa) != 0)
        {
            velocityX = 0;
        }
        if ((ret & 5) != 0)
        {
            velocityY = 0;
        }
        return ret;
    }
	

    /**
     * load must read these in exactly this order; target goes through Game.saveSprite and not as
     * an int.
     */
    public void save(DataOutputStream dos) throws IOException
    {
        super.save(dos);

        dos.writeInt(kind);
        dos.writeInt(energy);
        dos.writeInt(state);
        dos.writeInt(stateTicks);
        Game.saveSprite(dos, target);
        dos.writeInt(stateDuration);
        dos.writeInt(moveDir);
        dos.writeInt(velocityX);
        dos.writeInt(velocityY);
    }
    
    public void load(DataInputStream dis) throws IOException
    {
        super.load(dis);

        kind = dis.readInt();
        energy = dis.readInt();
        state = dis.readInt();
        stateTicks = dis.readInt();
        target = Game.loadSprite(dis);
        stateDuration = dis.readInt();
        moveDir = dis.readInt();
        velocityX = dis.readInt();
        velocityY = dis.readInt();
        
    }
    

    
}
