// Writes the game's data files into the folder named by the first argument: res.png (texts,
// frames, composites, sprite sets and scenes, laid out the way MenuCanvas reads them), resimg.png
// (the images, blank placeholders of one colour each) and music.mid (a short placeholder tune).
// The build runs it in generate-resources (pom.xml); the content is changed here.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class DataFiles
{
    static final String[] TEXTS = {
        "New game\nContinue\nHelp\nFX\nExit",
        "Restart\nSave\nHelp\nFX\nMain menu",
        "",
        "#\u3010Goal\u3011\nWalk the cursor from the start cell to the exit cell, the small one, and press fire"
            + " there to open the next scene.\nClear every scene to win.\n#\u3010Keys\u3011\nArrows move the"
            + " cursor.\nFire opens the exit.\nThe left soft key opens the game menu.\nIn a menu,"
            + " up and down choose, fire takes the item and the right soft key goes back.\n#\u3010Game"
            + " menu\u3011\nRestart puts you back on the start cell.\nSave keeps the scene and the cursor"
            + " for Continue.\nHelp shows this text.\nFX sets the music to High, Low or Off.\nMain"
            + " menu leaves the game.\n#\u3010Main menu\u3011\nNew game starts from the first scene.\nContinue"
            + " goes on with the saved game.\nExit keeps the FX setting for the next start.",
        "Starting in %0\nLoading...\nContinuing the saved game.\nNo saved game.\nGame saved.\n"
            + "Game not saved.\nOverwrite the saved game?\nSave the game?\nQuit to the main menu?\n"
            + "All scenes cleared!",
        "Yes\nNo",
    };
    // width, height and colour of each image
    static final int[][] IMAGES = { { 120, 90, 0xE0A040 }, { 80, 16, 0x806040 }, { 16, 16, 0x70B070 } };
    // image, source x, source y, width, height of each frame
    static final int[][] FRAMES = {
        { 0, 0, 0, 120, 90 }, { 0, 0, 0, 100, 75 }, { 0, 0, 0, 120, 60 },
        { 1, 0, 0, 4, 4 }, { 1, 0, 0, 10, 4 }, { 1, 0, 0, 4, 8 }, { 1, 0, 0, 7, 7 }, { 1, 0, 0, 4, 7 },
        { 1, 0, 8, 5, 7 }, { 2, 0, 0, 14, 14 }, { 2, 0, 0, 6, 6 }, { 2, 0, 0, 10, 10 },
    };
    // name, background, start column and row, exit column and row
    static final Object[][] SCENES = {
        { "Garden", new int[] { 0x204060, 0, 0, 5, 4 } },
        { "Cellar", new int[] { 0x402020, 0, 4, 5, 0 } },
        { "Roof", new int[] { 0x203020, 2, 2, 0, 0 } },
    };
    static final int COLUMNS = 6;
    static final int ROWS = 5;
    static final int CELL = 16;

    static int part(int frame, int dx, int dy)
    {
        return frame << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static void writeInts(DataOutputStream out, int[] values) throws Exception
    {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    public static void main(String[] args) throws Exception
    {
        File dir = new File(args[0]);
        dir.mkdirs();

        // resimg.png: per image a short length and the PNG's bytes
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++)
        {
            imageOffsets[i] = imageOut.size();
            BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(IMAGES[i][2]));
            g.fillRect(0, 0, IMAGES[i][0], IMAGES[i][1]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            imageOut.writeShort(png.size());
            png.writeTo(imageOut);
        }
        write(new File(dir, "resimg.png"), images.toByteArray());

        // res.png: the header and the offset tables, then the body. Offsets are absolute, so the
        // body starts after the tables of sections 0-2 (empty) and 3-5 (three entries each).
        int[][] sections = { {}, {}, {}, imageOffsets, new int[3], new int[SCENES.length] };
        int start = 4;
        for (int i = 0; i < sections.length; i++)
        {
            start += 2 + 4 * sections[i].length;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeUTF("Scenes");
        out.writeShort(30);
        for (int i = 0; i < 30; i++)
        {
            out.writeUTF(i == 29 ? "High\nLow\nOff" : i < TEXTS.length ? TEXTS[i] : "");
        }
        out.writeShort(0);
        // drawDigits reads frame entries up to glyph 12, so the table holds at least 13 frames;
        // the rest repeat the digit frame.
        out.writeShort(13);
        for (int i = 0; i < 13; i++)
        {
            int[] f = FRAMES[i < FRAMES.length ? i : 8];
            out.writeInt(f[0] << 24 | (f[1] + 2048) << 12 | (f[2] + 2048));
            out.writeInt(f[3] << 12 | f[4]);
        }
        // composites: the panel (corners TL TR BR BL, edges), the soft-key and scroll arrows, the
        // menu arrows
        out.writeShort(3);
        writeInts(out, new int[] { part(3, -2, -2), part(3, 2, -2), part(3, 2, 2), part(3, -2, 2), part(4, 0, -2), part(5, -2, 0) });
        writeInts(out, new int[] { part(6, 4, -4), part(6, 4, -4), part(6, -4, -4), part(6, -4, -4) });
        writeInts(out, new int[] { part(7, -4, 0), part(7, 4, 0) });
        out.writeByte(0);

        // sprite sets: 0 splash, 1 menu picture, 2 UI with the digit strip as entry 3
        int[] setImages = { 0, 0, 1 };
        int[][] setEntries = {
            { part(0, 0, 0), part(1, 0, 0) },
            { part(2, 0, 0) },
            { 0x80000000, 0x80000001, 0x80000002, part(8, 3, 4) },
        };
        for (int i = 0; i < 3; i++)
        {
            sections[4][i] = start + out.size();
            out.writeShort(1);
            out.writeShort(setImages[i]);
            writeInts(out, setEntries[i]);
        }

        for (int i = 0; i < SCENES.length; i++)
        {
            int[] scene = (int[])SCENES[i][1];
            sections[5][i] = start + out.size();
            out.writeUTF((String)SCENES[i][0]);
            out.writeShort(1);
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(0);
            byte[] header = new byte[12];
            header[6] = CELL;
            header[8] = CELL;
            out.write(header);
            out.writeInt(scene[0]);
            for (int k = 0; k < 4; k++)
            {
                out.writeInt(0);
            }
            out.writeShort(2);
            for (int k = 1; k <= 4; k++)
            {
                out.writeShort(scene[k]);
            }
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(COLUMNS);
            out.writeByte(ROWS);
            for (int r = 0; r < ROWS; r++)
            {
                for (int c = 0; c < COLUMNS; c++)
                {
                    int frame = c == scene[3] && r == scene[4] ? 10 : c == scene[1] && r == scene[2] ? 11 : 9;
                    out.writeInt(part(frame, 0, 0));
                }
            }
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileOut = new DataOutputStream(file);
        fileOut.writeInt(sections.length << 24 | (start + out.size()));
        for (int i = 0; i < sections.length; i++)
        {
            writeInts(fileOut, sections[i]);
        }
        body.writeTo(fileOut);
        write(new File(dir, "res.png"), file.toByteArray());

        // music.mid: a short looping tune
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = { 60, 64, 67, 72, 67, 64 };
        for (int i = 0; i < notes.length; i++)
        {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        MidiSystem.write(sequence, 0, new File(dir, "music.mid"));
    }

    static void write(File file, byte[] bytes) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
