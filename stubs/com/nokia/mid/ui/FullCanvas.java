// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
// turns on full-screen mode, so MenuCanvas runs in any MIDP 2.0 host.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        this.setFullScreenMode(true);
    }
}
