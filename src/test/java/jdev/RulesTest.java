/*
 * Checks MenuCanvas helpers: binary array reading and writing, line splitting and wrapping, index
 * stepping, key polling and placeholder text. All tests share one canvas, taken from a game that
 * was started, moved to the menu and exited once before any test runs. State carries between
 * tests, so the getLine test's change to texts[2] stays for later tests. Each key-polling sequence
 * begins with pollInput(true), whose result is ignored.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, called on the game's own canvas once it has exited. */
public class RulesTest
{
    private static MenuCanvas canvas;

    @BeforeClass
    public static void exitedGame() throws Exception
    {
        // After Exit no loop polls the keys, so the canvas can be driven directly.
        Game game = Game.start().toMenu();
        game.exit();
        canvas = game.canvas;
    }

    @Test
    public void readArrayReadsWhatWriteArrayWritesAFixedCountWithoutPrefixAndNullAsZero() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        canvas.writeArray(out, new short[] { 3, -4 }, 2);
        canvas.writeArray(out, new int[] { 70000 }, 1);
        canvas.writeArray(out, null, 1);
        out.writeInt(5);
        out.writeInt(6);
        // Hand-written short count of 1 followed by one UTF string; readArray with count 0 and
        // last argument 0 must read these as a one-element String array.
        out.writeShort(1);
        out.writeUTF("Yes");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[] { 3, -4 }, (short[])canvas.readArray(in, 0, 2));
        assertArrayEquals(new int[] { 70000 }, (int[])canvas.readArray(in, 0, 1));
        // The null written above comes back as null rather than an empty array.
        assertNull(canvas.readArray(in, 0, 1));
        // Count 2 reads exactly two ints with no count in the stream, matching the two raw
        // writeInt calls.
        assertArrayEquals(new int[] { 5, 6 }, (int[])canvas.readArray(in, 2, 1));
        assertArrayEquals(new String[] { "Yes" }, (String[])canvas.readArray(in, 0, 0));
        // No bytes left over shows that every read took exactly what its matching write put out.
        assertEquals(0, in.available());
    }

    @Test
    public void getLineSplitLinesAndWrapTextBreakAtNewlinesAndWidth()
    {
        assertEquals("No", canvas.getLine(5, 1));
        assertEquals("", canvas.getLine(5, 2));
        assertEquals("", canvas.getLine(30, 0));
        canvas.texts[2] = "A\n\nB";
        assertEquals("", canvas.getLine(2, 1));
        assertEquals("B", canvas.getLine(2, 2));
        assertArrayEquals(new String[] { "A", "\nB" }, canvas.splitLines("A\n\nB"));
        int width = canvas.font.stringWidth("AB");
        // The width fits exactly "AB", so "ABAB" breaks into two lines and the blank line stays as
        // "".
        assertArrayEquals(new String[] { "AB", "AB", "", "A" }, canvas.wrapText("ABAB\n\nA", width));
    }

    @Test
    public void adjustIndexMovesOnItsOwnArrowsAndStopsOrWrapsAtTheEnds()
    {
        // With last argument 2, key -2 moves index 1 to 2 while -4 is ignored; with 1, -4 moves
        // it; with 6, index 2 wraps to 0 and index 0 wraps back to 2.
        assertEquals(2, MenuCanvas.adjustIndex(1, 3, -2, 2));
        assertEquals(1, MenuCanvas.adjustIndex(1, 3, -4, 2));
        assertEquals(2, MenuCanvas.adjustIndex(1, 3, -4, 1));
        assertEquals(2, MenuCanvas.adjustIndex(2, 3, -2, 2));
        assertEquals(0, MenuCanvas.adjustIndex(0, 3, -3, 1));
        assertEquals(0, MenuCanvas.adjustIndex(2, 3, -2, 6));
        assertEquals(2, MenuCanvas.adjustIndex(0, 3, -1, 6));
    }

    @Test
    public void pollInputGivesATapOnceAndRepeatsAHoldAfterItsPause()
    {
        canvas.pollInput(true);
        canvas.keyPressed(-4);
        canvas.keyReleased(-4);
        assertEquals(-4, canvas.pollInput(false));
        assertEquals(0, canvas.pollInput(false));
        canvas.pollInput(true);
        canvas.keyPressed(-2);
        int[] polls = new int[5];
        for (int i = 0; i < polls.length; i++)
        {
            polls[i] = canvas.pollInput(false);
        }
        // A hold gives the key on the first poll, -1000 on the two polls of the pause, then the
        // key on every poll.
        assertArrayEquals(new int[] { -2, -1000, -1000, -2, -2 }, polls);
        canvas.keyReleased(-2);
        assertEquals(-2, canvas.pollInput(false));
        assertEquals(0, canvas.pollInput(false));
    }

    @Test
    public void formatTextPutsEntriesInForPercentDigitsAndNothingForMissingOnes()
    {
        assertEquals("Wait 7", canvas.formatText("Wait %0", new String[] { "7" }));
        assertEquals(" and a", canvas.formatText("%1 and %0", new String[] { "a" }));
    }
}
