/*
 * Once MenuCanvas.loadScene has filled the fields, this class moves the cursor, draws the grid and
 * opens the next scene when fire is pressed on the exit cell. A game begins through startNewGame
 * or loadSavedGame, and each reaches loadScene when it succeeds. After that, counters[0..1] hold
 * the cursor and sceneShorts[0..3] the start and exit cells. The save is a single record holding
 * the scene index and the counters as writeArray stores them. The static setting sets the music
 * volume for every instance.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The scene in play: a grid of cells walked with a cursor from a start cell to an exit cell, which
 * opens the next scene. It also plays the music and keeps the saved game. counters[0] and
 * counters[1] are the cursor's column and row; counters[8..11] are filled by
 * MenuCanvas.loadScene.
 */
public class SceneState
{
    // 0 High, 1 Low, 2 Off
    static byte setting;
    /**
     * This is the record store of the save. readSave opens it without creating it, so no save
     * exists before the first writeSave.
     */
    private String recordName = "save";
    short[] imageIds;
    String sceneName;
    byte[] header;
    int[] sceneInts;
    short[] sceneShorts;
    String[][] textLines;
    int[][] textFlags;
    int[][] cells;
    byte[][] blobs;
    short[] counters;
    Vector sprites;
    Vector pages;
    /**
     * 127 is neutral: drawScene passes tintLevel - 127 to setTintColor, so this starting value
     * gives an offset of 0 and the scene's own colour.
     */
    int tintLevel;
    Player player;
    private MenuCanvas canvas;
    private int sceneCount;
    private int sceneIndex;
    /**
     * It is set only around the fade and load between two scenes, for callers of isBusy.
     */
    private boolean busy;
    private Random random;

    SceneState(MenuCanvas canvas, int sceneCount)
    {
        this.canvas = canvas;
        this.sceneCount = sceneCount;
        this.blobs = new byte[2][];
        this.counters = new short[12];
        this.sprites = new Vector();
        this.pages = new Vector();
        this.tintLevel = 127;
        this.random = new Random();
        // The music starts as soon as the state is made, so it already plays in the main menu.
        this.setMusicPlaying(true);
    }

    // true plays the music at the setting's volume; false, or setting Off, stops it
    void setMusicPlaying(boolean play)
    {
        try
        {
            if (!play || setting == 2)
            {
                // Stopping keeps the Player, so the next call with music on starts it again
                // without reading the file.
                if (this.player != null)
                {
                    this.player.stop();
                }
                return;
            }
            if (this.player == null)
            {
                // The Player is made once and looped for ever (loop count -1). realize comes
                // before getControl, which an unrealized Player cannot serve.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
                this.player.setLoopCount(-1);
                this.player.realize();
            }
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(setting == 0 ? 100 : 30);
            // start runs on every call with music on, after the volume has been set for High (100)
            // or Low (30), so a change between them takes effect here.
            this.player.start();
        }
        catch (Exception ex)
        {
        }
    }

    boolean startNewGame(boolean force)
    {
        // No keeps the saved game; MenuCanvas then continues it.
        if (!force && this.readSave() != null && !this.canvas.showConfirm(this.canvas.getLine(4, 6)))
        {
            return false;
        }
        // Scene 0 is saved at once, so a save exists from the first move.
        this.startScene(0);
        this.writeSave();
        return true;
    }

    boolean loadSavedGame()
    {
        byte[] bytes = this.readSave();
        if (bytes == null)
        {
            return false;
        }
        try
        {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            this.sceneIndex = dataInputStream.readShort();
            // The counters array is replaced before loadScene runs, so the sizes loadScene writes
            // into counters[8..11] land in the restored array, next to the saved cursor.
            this.counters = (short[])this.canvas.readArray(dataInputStream, 0, 2);
            dataInputStream.close();
        }
        catch (Exception ex)
        {
            // A record that cannot be parsed counts as no save, like a missing one.
            return false;
        }
        // Unlike startScene, this leaves the cursor where it was, so play resumes on the saved
        // cell.
        this.canvas.loadScene(this.sceneIndex, this, true);
        return true;
    }

    boolean askAndSave()
    {
        // Answering No skips writeSave through the short-circuit and returns false, the same as a
        // failed write.
        return this.canvas.showConfirm(this.canvas.getLine(4, 7)) && this.writeSave();
    }

    boolean tryClose(boolean ask)
    {
        if (ask && !this.canvas.showConfirm(this.canvas.getLine(4, 8)))
        {
            return false;
        }
        this.canvas.releaseScene(this);
        return true;
    }

    void applyChoice(int command)
    {
        // Reloading the current scene puts the cursor back on its start cell.
        this.startScene(this.sceneIndex);
    }

    // true when the last scene is cleared and released, so MenuCanvas goes back to the main menu
    boolean consumeCommand(int key)
    {
        // The column stays within counters[10] and the row within counters[11]; at 0,0, left and
        // up leave the cursor where it is.
        this.counters[0] = (short)MenuCanvas.adjustIndex(this.counters[0], this.counters[10], key, 1);
        this.counters[1] = (short)MenuCanvas.adjustIndex(this.counters[1], this.counters[11], key, 2);
        // Key -5 is fire, and it counts only on the exit cell. Example: with 3 scenes, fire on the
        // exit of index 2 gives 2 + 1 >= 3, so the game ends instead of loading index 3.
        if (key == -5 && this.counters[0] == this.sceneShorts[2] && this.counters[1] == this.sceneShorts[3])
        {
            if (this.sceneIndex + 1 >= this.sceneCount)
            {
                this.canvas.showMessage(this.canvas.getLine(4, 9), null);
                this.canvas.releaseScene(this);
                return true;
            }
            // busy stays true across the fade out, the load and the fade in.
            this.busy = true;
            this.canvas.fadeTransition(-1);
            this.startScene(this.sceneIndex + 1);
            this.canvas.fadeTransition(1);
            this.busy = false;
        }
        this.canvas.repaintNow();
        return false;
    }

    boolean isBusy()
    {
        return this.busy;
    }

    int pickDirection(int n)
    {
        return this.random.nextInt(n);
    }

    void drawScene(Graphics g)
    {
        // Paint can run between a release and the state change: a released scene draws nothing.
        if (this.cells == null)
        {
            return;
        }
        this.canvas.setTintColor(g, this.sceneInts[0], this.tintLevel - 127);
        g.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        int cellWidth = this.header[6];
        int cellHeight = this.header[8];
        // The grid is centred by its pixel size in counters[8] and [9]: a grid 96 wide on a
        // 240-pixel screen starts at x 72.
        int left = (MenuCanvas.screenWidth - this.counters[8]) / 2;
        int top = (MenuCanvas.screenHeight - this.counters[9]) / 2;
        for (int r = 0; r < this.cells.length; r++)
        {
            for (int c = 0; c < this.counters[10]; c++)
            {
                // Each cell's sprites are drawn at the cell's centre, hence the added half cell.
                this.canvas.drawSpriteList(g, this.cells[r], left + c * cellWidth + cellWidth / 2, top + r * cellHeight + cellHeight / 2, c, -1, null);
            }
        }
        g.setColor(16777215);
        // The white outline sits one pixel inside the cell (size minus 1), and its corner is the
        // cell's top-left pixel.
        g.drawRect(left + this.counters[0] * cellWidth, top + this.counters[1] * cellHeight, cellWidth - 1, cellHeight - 1);
        MenuCanvas.drawShadowText(this.sceneName, 2, 2, g, 16777215, 0);
        // The scene number counts from 1: index 1 of 3 scenes shows 2/3.
        this.canvas.drawDigits(g, MenuCanvas.screenWidth - 2, 2, String.valueOf(this.sceneIndex + 1).concat("/").concat(String.valueOf(this.sceneCount)), true, null);
    }

    // the cursor starts on the scene's start cell
    private void startScene(int index)
    {
        this.sceneIndex = index;
        this.canvas.loadScene(index, this, true);
        // This runs after loadScene, so it reads the start cell of the scene just loaded, not the
        // previous one.
        this.counters[0] = this.sceneShorts[0];
        this.counters[1] = this.sceneShorts[1];
    }

    private byte[] readSave()
    {
        byte[] bytes = null;
        try
        {
            // false means the store is not created: a missing store throws, and bytes stays null,
            // meaning no save.
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
            if (recordStore.getNumRecords() > 0)
            {
                bytes = recordStore.enumerateRecords(null, null, false).nextRecord();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        return bytes;
    }

    // one record: the scene index, then the counters; the store is deleted and rewritten
    private boolean writeSave()
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(this.sceneIndex);
            this.canvas.writeArray(dataOutputStream, this.counters, 2);
            dataOutputStream.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            try
            {
                // Deleting first, whether or not the store exists, leaves the new record as the
                // only one, so the first record readSave finds is this one.
                RecordStore.deleteRecordStore(this.recordName);
            }
            catch (Exception ex)
            {
            }
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, true);
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
        }
        return false;
    }
}
