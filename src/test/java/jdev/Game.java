package jdev;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the game started by the headless MicroEmulator in this JVM, driven with the keys a
 * player presses, and read through the canvas's own fields.
 */
class Game
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    MIDlet midlet;
    MenuCanvas canvas;
    DisplayComponent display;
    // the highest progress value that a paint has drawn since it was last set to 0
    volatile int paintedProgress;

    // a new emulator with empty record stores
    static Game start() throws Exception
    {
        SceneState.setting = 0;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jdev.CatMID" });
        return new Game(null);
    }

    // the MIDlet started again in the same emulator, after Exit, with the same record stores
    Game restart() throws Exception
    {
        SceneState.setting = 0;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Game(this.canvas);
    }

    private Game(final MenuCanvas old) throws Exception
    {
        waitFor("the MIDlet shows a new MenuCanvas", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current instanceof CatMID && Display.getDisplay(current).getCurrent() instanceof MenuCanvas
                && Display.getDisplay(current).getCurrent() != old;
        });
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.canvas = (MenuCanvas)Display.getDisplay(this.midlet).getCurrent();
        // the display that paints, kept by the device that the emulator's first start made
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        this.display = ((EmulatorContext)context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        this.display.addDisplayRepaintListener(image -> this.paintedProgress = Math.max(this.paintedProgress, this.num("progress")));
    }

    // the splash skipped with a key, up to the main menu
    Game toMenu()
    {
        waitFor("the splash", () -> this.state() == 0 && this.num("tick") > 1);
        this.canvas.keyPressed(FIRE);
        this.canvas.keyReleased(FIRE);
        this.inMenu();
        return this;
    }

    // the main menu's Exit, reached with up from its first item, and the MIDlet's end
    void exit()
    {
        this.key(UP);
        this.key(FIRE);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }

    void inMenu()
    {
        waitFor("the main menu", () -> this.state() == 100 && this.get("menuItems") != null);
    }

    // presses and releases a key once the running loop is polling, and waits until it is taken
    void key(int code)
    {
        // two passes of the running loop, so that the key reset a loop makes on entry is behind us
        for (int i = 0; i < 2; i++)
        {
            int tick = this.num("tick");
            waitFor("a loop that polls the keys", () -> this.num("tick") != tick);
        }
        this.canvas.keyPressed(code);
        this.canvas.keyReleased(code);
        waitFor("the key is taken", () -> this.num("heldKey") == 0);
        int tick = this.num("tick");
        waitFor("the pass that took the key", () -> this.num("tick") != tick);
    }

    void keys(int code, int times)
    {
        for (int i = 0; i < times; i++)
        {
            this.key(code);
        }
    }

    // the main menu's or the in-game menu's item, chosen with down and fire
    void choose(int item)
    {
        waitFor("a menu", () -> this.get("menuItems") != null);
        this.keys(DOWN, item);
        this.key(FIRE);
    }

    // waits for a dialog with line k of texts[4], then answers it with a key
    void answer(int line, int code)
    {
        waitFor("the dialog: " + this.canvas.getLine(4, line), () -> this.canvas.getLine(4, line).equals(this.dialog()));
        this.key(code);
    }

    String dialog()
    {
        String[] lines = (String[])this.get("dialogLines");
        return lines == null ? null : String.join("", lines);
    }

    int state()
    {
        return this.num("screenState");
    }

    SceneState scene()
    {
        return (SceneState)this.get("sceneState");
    }

    // waits for a scene with the cursor on the given cell, and the screen showing the cursor there
    void inScene(String name, int column, int row)
    {
        waitFor("scene " + name + " at " + column + "," + row, () -> this.state() == 101 && name.equals(this.scene().sceneName)
            && this.scene().counters[0] == column && this.scene().counters[1] == row
            && this.pixel((MenuCanvas.screenWidth - this.scene().counters[8]) / 2 + column * 16, (MenuCanvas.screenHeight - this.scene().counters[9]) / 2 + row * 16) == 0xFFFFFF);
    }

    // a pixel of the screen, as last painted
    int pixel(int x, int y)
    {
        return ((BufferedImage)((J2SEMutableImage)this.display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    Object get(String name)
    {
        return read(this.canvas, name);
    }

    // a field of one of the game's objects, from whichever loader made its class
    static Object read(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    static void write(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    int num(String name)
    {
        return ((Number)this.get(name)).intValue();
    }

    static byte[] record(String store) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        byte[] bytes = recordStore.enumerateRecords(null, null, false).nextRecord();
        recordStore.closeRecordStore();
        return bytes;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }
}
