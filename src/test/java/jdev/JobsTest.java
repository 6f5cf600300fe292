/*
 * Each test starts a fresh headless MicroEmulator with empty in-memory record stores through Game,
 * presses keys as a player would, and checks canvas fields, painted pixels, record stores and the
 * music Player's state. Dialog numbers are lines of texts[4]: 2 continuing, 3 no save, 4 saved, 5
 * not saved, 6 overwrite, 7 save, 8 quit, 9 all cleared. Fire answers Yes and the right soft key
 * No. The main-menu items are New game, Continue, Help, FX and Exit. The in-game items are
 * Restart, Save, Help, FX and Main menu.
 */
package jdev;

import static jdev.Game.DOWN;
import static jdev.Game.FIRE;
import static jdev.Game.LEFT;
import static jdev.Game.LEFT_SOFT;
import static jdev.Game.RIGHT;
import static jdev.Game.RIGHT_SOFT;
import static jdev.Game.UP;
import static jdev.Game.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEImmutableImage;

/** One test a job, each through CatMID as the emulator starts it, driven with the player's keys. */
public class JobsTest
{
    // the in-game menu's Save, answered with a key, and the message that follows
    private static void save(Game game, int answer, int message)
    {
        game.key(LEFT_SOFT);
        game.choose(1);
        game.answer(7, answer);
        game.answer(message, FIRE);
    }

    // the in-game menu's Main menu, answered Yes
    private static void leave(Game game)
    {
        game.key(LEFT_SOFT);
        game.choose(4);
        game.answer(8, FIRE);
        game.inMenu();
    }

    @Test
    public void startCountsDownTheSplashAndAKeySkipsToTheMainMenu() throws Exception
    {
        Game game = Game.start();
        waitFor("the splash", () -> game.state() == 0 && game.num("tick") > 1);
        assertEquals(2, ((int[])game.canvas.pageData.elementAt(1)).length);
        int tick = game.num("tick");
        // tick must fall below an earlier reading, so the splash is counting down before the key
        // skips it.
        waitFor("the countdown", () -> game.num("tick") < tick);
        game.toMenu();
        // Setting 0 is High, so FX carries the first of the High, Low, Off names.
        assertArrayEquals(new String[] { "New game", "Continue", "Help", "FX(High)", "Exit" }, (String[])game.get("menuItems"));
    }

    @Test
    public void newGameStartsTheFirstSceneAndNoOnOverwriteContinuesTheSave() throws Exception
    {
        Game game = Game.start().toMenu();
        game.choose(0);
        // With no save yet there is no overwrite question, and the new game is saved at once.
        game.inScene("Garden", 0, 0);
        assertNotNull(Game.record("save"));
        game.key(RIGHT);
        save(game, FIRE, 4);
        leave(game);
        game.choose(0);
        game.answer(6, RIGHT_SOFT);
        game.answer(2, FIRE);
        game.inScene("Garden", 1, 0);
    }

    @Test
    public void continueRestoresTheSavedSceneAndCursorOrSaysThereIsNone() throws Exception
    {
        Game game = Game.start().toMenu();
        game.choose(1);
        game.answer(3, FIRE);
        game.inMenu();
        game.choose(0);
        // Five rights and four downs reach Garden's exit at 5,4, and fire opens Cellar at its
        // start cell, 0,4.
        game.keys(RIGHT, 5);
        game.keys(DOWN, 4);
        game.key(FIRE);
        game.inScene("Cellar", 0, 4);
        game.key(RIGHT);
        save(game, FIRE, 4);
        leave(game);
        game.choose(1);
        // Both the scene index and the cursor come back from the record.
        game.inScene("Cellar", 1, 4);
    }

    @Test
    public void helpScrollsAndReturnsToTheMainMenuOrTheGame() throws Exception
    {
        Game game = Game.start().toMenu();
        game.choose(2);
        // The help text needs more than one page, so down can scroll it.
        waitFor("the help", () -> game.state() == 2 && game.num("pageCount") > 1);
        game.key(DOWN);
        waitFor("scrolled down", () -> game.num("selected") == 1);
        game.key(FIRE);
        game.inMenu();
        game.choose(0);
        game.inScene("Garden", 0, 0);
        game.key(LEFT_SOFT);
        game.choose(2);
        waitFor("the help", () -> game.state() == 2);
        // From the game, the right soft key closes the help and returns to the scene with the
        // cursor unchanged.
        game.key(RIGHT_SOFT);
        game.inScene("Garden", 0, 0);
    }

    @Test
    public void fxCyclesTheSoundSettingWhichTheNextStartReadsBack() throws Exception
    {
        Game game = Game.start().toMenu();
        Player player = game.scene().player;
        // items is read once, so the later checks only pass if FX relabels this same array in
        // place.
        String[] items = (String[])game.get("menuItems");
        assertEquals(Player.STARTED, player.getState());
        // Three downs reach FX. Each fire steps High, Low, Off, High, and only Off leaves the
        // Player not started.
        game.keys(DOWN, 3);
        game.key(FIRE);
        assertEquals("FX(Low)", items[3]);
        assertEquals(Player.STARTED, player.getState());
        game.key(FIRE);
        assertEquals("FX(Off)", items[3]);
        assertNotEquals(Player.STARTED, player.getState());
        game.key(FIRE);
        assertEquals("FX(High)", items[3]);
        assertEquals(Player.STARTED, player.getState());
        // A fourth fire leaves Low, and down then moves to Exit (item 4).
        game.key(FIRE);
        game.key(DOWN);
        game.key(FIRE);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        // restart puts the static setting back to 0 first, so FX(Low) can only come from the
        // setting that Exit stored.
        Game again = game.restart().toMenu();
        assertEquals("FX(Low)", ((String[])again.get("menuItems"))[3]);
        assertEquals(Player.STARTED, again.scene().player.getState());
    }

    @Test
    public void exitClosesTheMusicWritesTheSettingAndEndsTheMidlet() throws Exception
    {
        Game game = Game.start().toMenu();
        Player player = game.scene().player;
        game.exit();
        // Exit closes the Player rather than only stopping it, and stores the setting in cfg as a
        // single byte, 0 for High.
        assertEquals(Player.CLOSED, player.getState());
        assertArrayEquals(new byte[] { 0 }, Game.record("cfg"));
    }

    @Test
    public void playKeepsTheCursorInTheGridAndWalksEverySceneBackToTheMenu() throws Exception
    {
        Game game = Game.start().toMenu();
        game.choose(0);
        game.inScene("Garden", 0, 0);
        // This pixel is background, so it must equal the scene's colour with no tint.
        assertEquals(0x204060, game.pixel(1, MenuCanvas.screenHeight / 2));
        // Left and up at 0,0 are held at the grid's edge; only right moves.
        game.key(LEFT);
        game.key(UP);
        game.key(RIGHT);
        game.inScene("Garden", 1, 0);
        // From 1,0 the fifth right is blocked at column 5, and from 0 the fifth down at row 4: the
        // 6 by 5 grid's last cells.
        game.keys(RIGHT, 5);
        game.keys(DOWN, 5);
        game.inScene("Garden", 5, 4);
        game.key(FIRE);
        game.inScene("Cellar", 0, 4);
        assertEquals(0x402020, game.pixel(1, MenuCanvas.screenHeight / 2));
        game.keys(RIGHT, 5);
        game.keys(UP, 4);
        game.key(FIRE);
        game.inScene("Roof", 2, 2);
        game.keys(LEFT, 2);
        game.keys(UP, 2);
        game.key(FIRE);
        game.answer(9, FIRE);
        game.inMenu();
    }

    @Test
    public void inGameMenuRestartsSavesAndLeavesOnlyOnYes() throws Exception
    {
        Game game = Game.start().toMenu();
        game.choose(0);
        game.key(RIGHT);
        game.inScene("Garden", 1, 0);
        game.key(LEFT_SOFT);
        // Restart (item 0) takes the cursor from 1,0 back to the start cell.
        game.choose(0);
        game.inScene("Garden", 0, 0);
        save(game, FIRE, 4);
        save(game, RIGHT_SOFT, 5);
        game.key(LEFT_SOFT);
        game.choose(4);
        // No to the quit question keeps the scene, and the right soft key then closes a menu
        // without choosing.
        game.answer(8, RIGHT_SOFT);
        game.key(LEFT_SOFT);
        waitFor("the in-game menu", () -> game.get("menuItems") != null);
        game.key(RIGHT_SOFT);
        waitFor("the menu closes", () -> game.get("menuItems") == null);
        game.inScene("Garden", 0, 0);
        leave(game);
    }

    @Test
    public void hidingStopsTheMusicAndShowingPlaysItAgain() throws Exception
    {
        Game game = Game.start().toMenu();
        Player player = game.scene().player;
        // A Form replacing the canvas on the display must stop the music, and showing the canvas
        // again starts the same Player.
        Display.getDisplay(game.midlet).setCurrent(new Form(""));
        waitFor("the music stops", () -> player.getState() != Player.STARTED);
        Display.getDisplay(game.midlet).setCurrent(game.canvas);
        waitFor("the music plays", () -> player.getState() == Player.STARTED);
    }

    @Test
    public void imageZeroIsFreedInASceneAndLoadedWithTheBarInTheMenu() throws Exception
    {
        Game game = Game.start().toMenu();
        assertNotNull(game.canvas.images[0]);
        game.choose(0);
        game.inScene("Garden", 0, 0);
        assertNull(game.canvas.images[0]);
        // The reset makes only paints during the return to the menu count; 100 means the progress
        // reached its full value.
        game.paintedProgress = 0;
        leave(game);
        assertNotNull(game.canvas.images[0]);
        assertEquals(100, game.paintedProgress);

        // The game's classes once more, from a loader whose resource streams give at most 16 bytes
        // a read, as a phone's jar may: the canvas still reads its file and every image in full.
        ClassLoader phone = new URLClassLoader(new URL[] { MenuCanvas.class.getProtectionDomain().getCodeSource().getLocation() }, JobsTest.class.getClassLoader())
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                synchronized (this.getClassLoadingLock(name))
                {
                    Class<?> loaded = this.findLoadedClass(name);
                    // Classes in jdev are defined by this loader, so the second MenuCanvas gets
                    // its resources through the capped streams below; other classes come from the
                    // parent, shared with the emulator. Checking findLoadedClass first avoids
                    // defining a class twice, which the JVM rejects.
                    return loaded != null ? loaded : name.startsWith("jdev.") ? this.findClass(name) : super.loadClass(name, resolve);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(super.getResourceAsStream(name))
                {
                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException
                    {
                        // Bulk reads are capped at 16 bytes, and FilterInputStream's one-argument
                        // read passes through this method too.
                        return super.read(bytes, offset, Math.min(length, 16));
                    }
                };
            }
        };
        Object canvas = phone.loadClass("jdev.MenuCanvas").getConstructor().newInstance();
        // The data must match the game's byte for byte, which it would not if a short read were
        // taken as the whole resource.
        assertArrayEquals((byte[])game.get("rawData"), (byte[])Game.read(canvas, "rawData"));
        Image[] images = (Image[])Game.read(canvas, "images");
        assertEquals(game.canvas.images.length, images.length);
        for (int i = 1; i < images.length; i++)
        {
            // the emulator's own size calls would wait for ever on an image that cannot be decoded
            java.awt.Image image = ((J2SEImmutableImage)images[i]).getImage();
            Image loaded = game.canvas.images[i];
            // AWT's getWidth(null) and getHeight(null) give -1 until the size is known, hence a
            // wait rather than one comparison.
            waitFor("image " + i + " decoded as the game's", () -> image.getWidth(null) == loaded.getWidth() && image.getHeight(null) == loaded.getHeight());
        }
        // its loop ended at once, and the music that its start plays closed
        Game.write(canvas, "quitting", true);
        Thread loader = (Thread)Game.read(canvas, "loaderThread");
        while (loader.isAlive())
        {
            Game.write(canvas, "tick", 0);
            loader.join(10);
        }
        ((Player)Game.read(Game.read(canvas, "sceneState"), "player")).close();
    }
}
