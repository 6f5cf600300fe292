package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. It makes the one MenuCanvas on the first startApp and shows it.
 */
public class CatMID extends MIDlet
{
    private static CatMID instance;
    private MenuCanvas canvas;

    protected void startApp()
    {
        instance = this;
        if (this.canvas == null)
        {
            this.canvas = new MenuCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static void quit()
    {
        instance.notifyDestroyed();
    }
}
