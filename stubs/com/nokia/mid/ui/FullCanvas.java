package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI full-screen canvas, which the device provides: a Canvas that
 * covers the whole screen, so that the soft keys reach keyPressed instead of commands.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
