/*
 * Stand-in for Nokia UI API's FullCanvas, which the phone supplies and no registry serves.
 * A Canvas that takes the whole screen; only what the game's canvases use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
