import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the first startApp readies Game and starts GameCanvas's loop, later ones
 * resume it.
 */
public class GameMidlet extends MIDlet
{

    public void startApp()
    {
        if (Game.gameCanvas == null)
        {
            Game.init();
            Display.getDisplay(this).setCurrent(Game.gameCanvas);
            Game.gameCanvas.start();
        }
        else
        {
            // The canvas is still current. Setting it again would make MicroEmulator send
            // hideNotify after showNotify, which pauses the loop again.
            Game.gameCanvas.resume();
        }
    }

    public void pauseApp()
    {
        Game.gameCanvas.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        Game.gameCanvas.stop();
    }
}
