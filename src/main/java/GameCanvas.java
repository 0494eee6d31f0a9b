/*
 * Runs the game loop on its own thread: each pass calls Game.tick, repaints, waits for the paint
 * to finish, then sleeps out the rest of an 83 ms frame. start creates the thread and stop clears
 * animThread so the loop ends at its next check. pause and resume flip pauseFlag, and hideNotify
 * and showNotify call them when the canvas is hidden or shown. Key events keep a bitmask of held
 * keys in keyState, send soft keys to Game.softKey and pass every other press to Game.handleKey.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final public class GameCanvas extends FullCanvas implements Runnable
{

    public static int keyState;
    
    /**
     * Each run loop keeps going only while this field still names its own thread, so a later start
     * or a stop ends the earlier loop.
     */
    private static volatile Thread animThread;
    private static volatile boolean pauseFlag;
    
    
    public GameCanvas() {}
    
    
    final public synchronized void start()
    {
        animThread = new Thread(this);
        animThread.start();
    }
 
    final public synchronized void stop()
    {
        animThread = null;
        // Wakes a thread blocked in wait, so it sees the cleared field now and not after the frame
        // delay.
        notify();
    }
 
    final public synchronized void pause()
    {
        pauseFlag = true;
    }
 
    final public synchronized void resume()
    {
        pauseFlag = false;
        notify();
    }
    
    final public void paint(Graphics g)
    {
        Game.renderScene(g);
    }
    
    final public void run()
    {
        Thread thisThread = Thread.currentThread();
        long startTime;
        long diffTime;
        long sleep;

        while (thisThread == animThread)
        {
            // Waits in a loop, so waking while still paused simply waits again. The flags are
            // read again inside the lock that resume and stop take, so their notify can't come
            // between the read and the wait.
            while (pauseFlag && thisThread == animThread)
            {
                try
                {
                    synchronized (this)
                    {
                        if (pauseFlag && thisThread == animThread)
                        {
                            wait();
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
            if (!pauseFlag)
            {
                startTime = System.currentTimeMillis();
                Game.tick();
                // serviceRepaints returns only after paint has run, so the frame time measured
                // below includes drawing.
                repaint();
                serviceRepaints();
                
                // each frame takes at least 83 ms
                diffTime = (System.currentTimeMillis() - startTime);
                sleep = 83 - diffTime;

                if (sleep > 0)
                {
                    try
                    {
                        synchronized (this)
                        {
                            wait(sleep);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    // A frame that ran past 83 ms only yields before the next frame starts, with
                    // no sleep.
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Maps a key to one bit: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 pound, 64 star, and 0 for
     * anything else. Game actions are tested first, so a key mapped to one of those five actions
     * never reaches the pound or star tests.
     */
    public static final int gameActionToKeyMask(int keyCode)
    {
    	int action = Game.gameCanvas.getGameAction(keyCode);
    	
    	if (action == FullCanvas.UP)
    	{
        	return 1;
        }
        else if (action == FullCanvas.DOWN)
        {
        	return 2;
        }
        else if (action == FullCanvas.LEFT)
        {
        	return 4;
        }
        else if (action == FullCanvas.RIGHT)
        {
        	return 8;
        }
        else if (action == FullCanvas.FIRE)
        {
        	return 16;
        }
        else if(keyCode == FullCanvas.KEY_POUND)
        {
        	return 32;
        }
        else if(keyCode == FullCanvas.KEY_STAR)
        {
        	return 64;
        }
    	
    	return 0;
    }
    

    public final synchronized void keyPressed(int keyCode)
    {
        if (keyCode == FullCanvas.KEY_SOFT_LEFT)
        {
        	Game.softKey(0);
        }
        else if (keyCode == FullCanvas.KEY_SOFT_RIGHT)
        {
        	Game.softKey(1);
        }
        else
        {
            // keyState is updated before Game.handleKey, so the handler already sees the new bit;
            // keyReleased clears the same bit.
            keyState |= gameActionToKeyMask(keyCode);
            Game.handleKey(keyCode);
        } 
    }
 
    public final synchronized void keyReleased(int keyCode)
    {
        keyState &= ~gameActionToKeyMask(keyCode);
    }
    
    final public void hideNotify()
    {
    	pause();
    }
    
    final public void showNotify()
    {
    	resume();
    }
}
