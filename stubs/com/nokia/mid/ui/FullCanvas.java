// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
// whole screen, with the soft key codes that MicroEmulator sends for its soft buttons.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
