/*
 * Loads a packed resource file into memory, decodes its tables of texts, sprite frames, composites
 * and scene records, and runs the loading screens, menus, dialogs and help screen of a full-screen
 * canvas. The constructor reads the header and the section offset tables, then starts run() on a
 * second thread; run() counts down a loading screen and loads the saved setting, then switches
 * between the main menu (screenState 100) and the scene (101). Loaders open a stream over rawData
 * at a section offset and fill a Vector or a SceneState, and updateImages keeps a user count per
 * image, decoding images from a second resource on demand. Blocking loops such as showMenu,
 * showDialog and runHelpScreen read keys through pollInput and call repaintNow. paint draws from
 * the fields those loops set, such as selected, tick, menuItems, dialogLines, progress and
 * transitionDir.
 */
package jdev;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements Runnable
{
    /**
     * Resource with the packed data; the constructor copies all of it into rawData and every later
     * loader reads from that copy.
     */
    private String sheetPath = "/res.png";
    /**
     * Resource read by updateImages, which skips to sectionOffsets[3][0] and then walks
     * length-prefixed image blobs in id order.
     */
    private String imagePath = "/resimg.png";
    /**
     * Name of the record store that holds the one setting byte written by saveSettings and read
     * back by loadSettings.
     */
    private String recordName = "cfg";
    /**
     * Decoded images by id. An entry stays null until updateImages loads it and goes back to null
     * when its user count drops to zero; drawSprite skips frames whose image is null.
     */
    protected Image[] images;
    private boolean showProgress = true;
    /**
     * User count per image id. Each counter is a byte, and only the bit-2 pass of updateImages
     * acts on a count of zero or less.
     */
    private byte[] imageUsers;
    /**
     * One int table per section, each holding byte offsets into rawData. The code uses section 1
     * for text pages, 3 for image offsets, 4 for sprite sets and 5 for scenes.
     */
    private int[][] sectionOffsets;
    /**
     * Two packed ints per frame, decoded by drawSprite and computeSpriteBounds.
     */
    private int[] frameTable;
    /**
     * Lists of packed parts, selected by a sprite entry whose top bit is set, with the low 31 bits
     * as the index.
     */
    protected int[][] compositeTable;
    /**
     * Filled by the constructor with one list of int rows per layout; indexTable holds the int
     * read just before each layout.
     */
    protected int[][][] layoutTable;
    protected int[] indexTable;
    /**
     * String groups read from the data; getLine and splitLines take lines from them, and run()
     * drops texts[3] once it has been wrapped into helpLines.
     */
    protected String[] texts;
    protected int[] intTable;
    /**
     * Menus and dialogs treat this key like -7.
     */
    public static final int KEY_CONFIRM = -8;
    public static final int KEY_CANCEL = -9;
    /**
     * Screen size, overwritten with the real canvas size by the constructor and used for every
     * full-screen clip reset.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    private Thread loaderThread;
    /**
     * Key held at the moment, set by keyPressed and cleared by pollInput once a release has been
     * flagged or on reset.
     */
    private int heldKey;
    /**
     * A value of -1 marks a fresh press; pollInput reports it and then sets 2, and while the value
     * is positive each poll returns -1000 instead of the key.
     */
    private byte repeatCount;
    /**
     * Counts polls down after a release. A different key pressed while it is positive starts with
     * repeatCount 0, so it repeats at every poll without the initial pause.
     */
    private byte repeatDelay;
    private int keyReleasedFlag;
    /**
     * Frame counter used for animation phases, and also as the loading countdown in run() and by
     * keyPressed.
     */
    private int tick;
    /**
     * Shared index whose meaning depends on the screen: the highlighted menu item, or the first
     * visible line of a dialog or of the help text.
     */
    private int selected;
    /**
     * Number of scroll positions for the dialog or help screen; drawTextPanel shows the down arrow
     * while selected + 1 is below it.
     */
    private int pageCount;
    private int menuX;
    private int menuY;
    /**
     * Percent for the progress bar. paint draws the bar only while the value is above zero, and
     * updateImages and loadScene set it to -1 when done.
     */
    private byte progress;
    private byte visibleCount;
    protected Font font;
    protected byte lineHeight;
    /**
     * 0 loading countdown, 1 title while loading, 2 help, 100 main menu, 101 scene.
     */
    private byte screenState;
    /**
     * Sprite set 2, as [image ids, entries]. Entries 0 to 3 supply the panel frame, the softkey
     * and scroll markers, the menu arrows and the digit strip.
     */
    protected Vector spriteSet;
    /**
     * Background sprite set: set 0 during the countdown, then set 1, released while a scene runs.
     */
    protected Vector pageData;
    protected Vector pageStack;
    private SceneState sceneState;
    private String[] helpLines;
    /**
     * Set before quitting so the main loop in run() ends.
     */
    private boolean quitting;
    /**
     * Set by hideNotify; while true the main loop only sleeps.
     */
    private boolean hidden;
    /**
     * When false, the cancel keys do nothing in showMenu and drawMenu omits the right softkey
     * marker.
     */
    private boolean closable;
    /**
     * Non-null only while showMenu runs; drawMenu draws the menu only then.
     */
    private String[] menuItems;
    /**
     * Copy of the whole data resource. The first four bytes stay zero because the header was read
     * directly from the resource, so section offsets are file offsets.
     */
    private byte[] rawData;
    /**
     * Non-null only while showDialog runs; paint draws the dialog only then.
     */
    private String[] dialogLines;
    private short dialogWidth;
    private short dialogHeight;
    private short dialogY;
    /**
     * Holds the flags argument of showDialog; paint and drawTextPanel read bits 1, 2 and 4 for the
     * label row.
     */
    private byte dialogFlags;
    private byte dialogAlign;
    private int[] dialogIcons;
    /**
     * -1 means no transition; 0 to 3 choose the side the black stripes of paint grow from.
     */
    private byte transitionDir;
    /**
     * Thickness of each transition stripe in pixels.
     */
    private byte transitionPos;

    public MenuCanvas()
{
    this.quitting = false;
    this.heldKey = 0;
    this.repeatCount = 0;
    this.repeatDelay = 0;
    this.keyReleasedFlag = 0;
    this.hidden = false;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Two pixels of spacing are added to the font height, and every text row in panels, menus and
    // dialogs uses this pitch.
    this.lineHeight = (byte)(this.font.getHeight() + 2);
    this.spriteSet = new Vector();
    this.pageData = new Vector();
    this.pageStack = new Vector();
    this.closable = true;
    this.menuItems = null;
    this.dialogLines = null;
    this.dialogIcons = null;
    this.transitionDir = -1;
    try
    {
        // Read before any layout so that later sizes, such as helpLines, use the real screen.
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        InputStream sheetStream = this.getClass().getResourceAsStream(this.sheetPath);
        DataInputStream dataInputStream = new DataInputStream(sheetStream);
        // header: section count in the top byte, total data length in the low 23 bits
        int i = dataInputStream.readInt();
        boolean hasIndex = ((i >> 23) & 0x01) != 0;
        // The top byte gives the section count. For example, a header of 0x06001000 gives 6
        // sections and a total length of 4096 bytes.
        this.sectionOffsets = new int[(i >> 24)][];
        i = i & 0x007FFFFF;
        this.rawData = new byte[i];
        // The length includes the four header bytes, so 4096 reads 4092 bytes into
        // rawData[4..4095].
        dataInputStream.readFully(this.rawData, 4, i - 4);
        dataInputStream.close();
        dataInputStream = null;
        // Starts a second stream over the copy and skips the header, so reading resumes where the
        // file stream stopped.
        dataInputStream = new DataInputStream(new ByteArrayInputStream(this.rawData));
        dataInputStream.skip(4L);
        // Each section's offset table is a short count followed by that many ints.
        for (i = 0; i < this.sectionOffsets.length; i++)
        {
            this.sectionOffsets[i] = (int[])this.readArray(dataInputStream, 0, 1);
        }
        // One image slot per offset in section 3.
        this.images = new Image[this.sectionOffsets[3].length];
        this.imageUsers = new byte[this.images.length];
        // Image 0 starts with no users and every other image with one. The first call with bit 2
        // therefore loads every image except image 0, unless the ids passed to it include 0.
        for (i = 0; i < this.imageUsers.length; i++)
        {
            this.imageUsers[i] = (byte)((i == 0) ? 0 : 1);
        }
        // A string is read and discarded to move past it.
        dataInputStream.readUTF();
        this.texts = (String[])this.readArray(dataInputStream, 0, 0);
        this.intTable = (int[])this.readArray(dataInputStream, 0, 1);
        // The count read here is doubled for two ints per frame and passed as an explicit count,
        // so no prefix is read; the array created here is replaced by the one readArray returns.
        this.frameTable = new int[dataInputStream.readShort() << 1];
        this.frameTable = (int[])this.readArray(dataInputStream, this.frameTable.length, 1);
        // Composite count as a short, then each composite as a short-prefixed int list.
        i = dataInputStream.readShort();
        this.compositeTable = new int[i][];
        for (int composite = 0; composite < i; composite++)
        {
            this.compositeTable[composite] = (int[])this.readArray(dataInputStream, 0, 1);
        }
        // Layout count and the row count of each layout are signed bytes.
        i = dataInputStream.readByte();
        this.indexTable = new int[i];
        this.layoutTable = new int[i][][];
        for (int layout = 0; layout < i; layout++)
        {
            this.indexTable[layout] = dataInputStream.readInt();
            int j = dataInputStream.readByte();
            this.layoutTable[layout] = new int[j][];
            for (int k = 0; k < j; k++)
            {
                this.layoutTable[layout][k] = (int[])this.readArray(dataInputStream, 0, 1);
            }
        }
        dataInputStream.close();
        dataInputStream = null;
        // Sprite set 0 becomes the countdown animation that paint draws in state 0; mode 3 loads
        // its images at once.
        this.loadSpriteData(0, this.pageData, true);
        // screenState is still 0 here, so paint shows the countdown while run() counts tick down.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }
    catch (Exception ex)
    {
    }
}

/**
 * Removes one user from each of the scene's images with mode 0, which has no bit 2, so the images
 * stay in memory until a later bit-2 pass frees the unused ones. Then it clears the scene's arrays
 * and lists.
 */
void releaseScene(SceneState scene)
{
    scene.sprites.removeAllElements();
    scene.pages.removeAllElements();
    this.updateImages(scene.imageIds, 0);
    scene.imageIds = null;
    scene.sceneName = null;
    scene.header = null;
    scene.sceneInts = null;
    scene.sceneShorts = null;
    scene.textLines = null;
    scene.textFlags = null;
    scene.cells = null;
}

boolean loadScene(int index, SceneState scene, boolean preload)
{
    // Releasing first means the load at the end counts the new ids and frees the images that only
    // the old scene used.
    this.releaseScene(scene);
    // Shows the bar at 5 percent while the record is parsed.
    this.progress = 5;
    this.repaintNow();
    // Returns false for an index outside section 5, after the old scene has already been released.
    if (this.sectionOffsets[5] == null || index < 0 || index >= this.sectionOffsets[5].length)
    {
        return false;
    }
    DataInputStream dataInputStream;
    dataInputStream = new DataInputStream(new ByteArrayInputStream(this.rawData));
    byte row = 0;

    try
    {
        try
        {
            dataInputStream.skip(this.sectionOffsets[5][index]);
            scene.sceneName = dataInputStream.readUTF();
            // Image ids, then label strings and their int flags, which become textLines[0] and
            // textFlags[0] below.
            scene.imageIds = (short[])this.readArray(dataInputStream, 0, 2);
            String[] labels = (String[])this.readArray(dataInputStream, 0, 0);
            int[] labelFlags = (int[])this.readArray(dataInputStream, 0, 1);
            scene.header = new byte[12];
            // header[6] and header[8] scale the grid size into counters 8 and 9 below.
            dataInputStream.read(scene.header);
            // Exactly five ints, with no count prefix.
            scene.sceneInts = (int[])this.readArray(dataInputStream, 5, 1);
            // The short read first is doubled for the element count. For example, 3 gives 6
            // shorts.
            scene.sceneShorts = (short[])this.readArray(dataInputStream, dataInputStream.readShort() * 2, 2);
            // From here the parameter index is reused as a loop counter and then as the row count.
            // Each of the two blobs is a short length followed by that many bytes.
            for (index = 0; index < 2; index++)
            {
                short size = dataInputStream.readShort();
                scene.blobs[index] = new byte[size];
                dataInputStream.read(scene.blobs[index]);
            }
            // Slot 0 holds the labels read above and slots 1 to size hold the groups read here, so
            // both arrays are size + 1 long.
            short size = dataInputStream.readShort();
            scene.textLines = new String[size + 1][];
            scene.textFlags = new int[size + 1][];
            scene.textLines[0] = labels;
            scene.textFlags[0] = labelFlags;
            for (index = 0; index < size; index++)
            {
                scene.textLines[index + 1] = (String[])this.readArray(dataInputStream, 0, 0);
                scene.textFlags[index + 1] = (int[])this.readArray(dataInputStream, 0, 1);
            }
            // A column count byte, then a row count byte, then each row as exactly columns ints
            // with no prefix.
            int columns = dataInputStream.readByte();
            index = dataInputStream.readByte();
            scene.cells = new int[index][];
            for (row = 0; row < index; row++)
            {
                scene.cells[row] = (int[])this.readArray(dataInputStream, columns, 1);
            }
            // Counters 8 and 9 are the grid size in pixels and 10 and 11 are the cell counts. For
            // example, 10 columns with header[6] = 16 gives 160.
            scene.counters[8] = (short)(columns * scene.header[6]);
            scene.counters[9] = (short)(index * scene.header[8]);
            scene.counters[10] = (short)columns;
            scene.counters[11] = (short)index;
        }
        catch (Exception ex)
        {
        }
        // Reached even when parsing stops part way, so whatever ids were read are still counted
        // and true is still returned.
        dataInputStream.close();
        dataInputStream = null;
        // With preload, bit 2 is added so missing images load now and unused ones are freed;
        // otherwise only the counts change.
        this.updateImages(scene.imageIds, preload ? 3 : 1);
    }
    catch (Exception ex)
    {
    }
    // Hides the bar again; the result is true for every index that passed the range check.
    this.progress = -1;
    return true;
}

/**
 * Reads count items of type 0 (UTF strings), 1 (ints) or 2 (shorts) and returns the matching
 * array. A count of zero or less makes it read a short count prefix first. It returns null when
 * the count is still not positive or the type is unknown, so callers must accept null.
 */
protected Object readArray(DataInputStream in, int count, int type) throws Exception
{
    if (count <= 0)
    {
        count = in.readShort();
    }
    if (count <= 0)
    {
        return null;
    }
    int i;
    switch (type)
    {
        case 0:
        {
            String[] values = new String[count];
            for (i = 0; i < count; i++)
            {
                values[i] = in.readUTF();
            }
            return values;
        }
        case 1:
        {
            int[] values = new int[count];
            for (i = 0; i < count; i++)
            {
                values[i] = in.readInt();
            }
            return values;
        }
        case 2:
        {
            short[] values = new short[count];
            for (i = 0; i < count; i++)
            {
                values[i] = in.readShort();
            }
            return values;
        }
    }
    return null;
}

/**
 * Writes the form readArray reads for ints and shorts: a short length, then the elements. Null
 * writes a zero length, which readArray turns back into null, and any type other than 1 or 2
 * writes nothing.
 */
protected void writeArray(DataOutputStream out, Object values, int type) throws Exception
{
    if (values == null)
    {
        out.writeShort(0);
        return;
    }
    int i;
    switch (type)
    {
        case 1:
        {
            int[] data = (int[])values;
            out.writeShort(data.length);
            for (i = 0; i < data.length; i++)
            {
                out.writeInt(data[i]);
            }
            return;
        }
        case 2:
        {
            short[] data = (short[])values;
            out.writeShort(data.length);
            for (i = 0; i < data.length; i++)
            {
                out.writeShort(data[i]);
            }
            return;
        }
    }
}

/**
 * Works on a Vector filled by loadTextPage: element 0 holds the header texts, element 1 the
 * descriptors, and record r holds its strings at 2r + 2 and its ints at 2r + 3. For example,
 * record 1 uses elements 4 and 5.
 */
int readPackedField(final Vector page, final int record, final int field, final String[] text)
{
    final int element = record * 2 + 2;
    // Returns 0 when the record's int array would lie past the end of the page.
    if (element + 1 >= page.size()) {
        return 0;
    }
    final int[] descriptors = (int[])page.elementAt(1);
    if (field >= descriptors.length) {
        return 0;
    }
    // descriptor: type in bits 0-7, word index in 8-15, shift in 16-23, bit width in 24-31
    final int descriptor = descriptors[field];
    final int word = descriptor >> 8 & 0xFF;
    final int shift = descriptor >> 16 & 0xFF;
    final int width = (descriptor >> 24 & 0xFF);
    // A type-0 field is a string. Its string index is taken from the shift byte and written to
    // text[0], and the return value is always 0.
    if ((descriptor & 0xFF) == 0x0) {
        if (text != null) {
            text[0] = ((String[])page.elementAt(element))[shift];
        }
        return 0;
    }
    // The word is shifted right arithmetically and then masked to width bits. For example, word
    // 0xB6 with shift 4 and width 3 gives 0xB & 7 = 3. A width of 32 or more skips the mask,
    // because a Java shift by 32 would give a mask of 0.
    final int value = ((int[])page.elementAt(element + 1))[word] >> shift;
    if (width < 32) {
        return value & (1 << width) - 1;
    }
    return value;
}

/**
 * Bit 1 of mode adds one user to each listed image and a clear bit removes one. Bit 2 then frees
 * every image with no users and loads every image that has users but no Image yet. Ids outside the
 * image range are skipped.
 */
void updateImages(final short[] ids, int mode)
{
    if (ids != null)
    {
        for (int m = 0; m < ids.length; m++)
        {
            short id = ids[m];
            if (id >= 0 && id < this.images.length)
            {
                if ((mode & 0x1) != 0)
                {
                    // Counters are bytes, so the matching decrement must come from releaseScene or
                    // releaseVector with the same ids.
                    this.imageUsers[id]++;
                }
                else
                {
                    this.imageUsers[id]--;
                }
            }
        }
    }
    if ((mode & 0x2) != 0)
    {
        // The first pass frees every image with no users and counts the ones that need loading,
        // which scales the progress bar.
        int missing = 0;
        for (int m = 0; m < this.imageUsers.length; m++)
        {
            if (this.imageUsers[m] <= 0)
            {
                this.images[m] = null;
            }
            else if (this.images[m] == null)
            {
                missing++;
            }
        }
        // Returns when nothing is missing, without opening the image resource.
        if (missing <= 0)
        {
            return;
        }
        // The bar is only shown after the loading screens, once screenState is above 1.
        if (this.screenState > 1)
        {
            this.progress = 10;
            this.repaintNow();
        }
        int loaded = 0;

        try
        {
            // A new stream is opened for each pass and moved to the first image's offset.
            DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream(this.imagePath));
            imageStream.skipBytes(this.sectionOffsets[3][0]);
            // Blobs are stored in id order, each as a short length and its bytes. Reading a blob
            // leaves the stream at the next one; a skipped blob is passed by the difference of two
            // offsets, so consecutive offsets must differ by 2 plus the blob length.
            for (int m = 0; m < this.imageUsers.length; m++)
            {
                if (this.imageUsers[m] > 0 && this.images[m] == null)
                {
                    int length = imageStream.readShort();
                    byte[] bytes = new byte[length];
                    imageStream.readFully(bytes);
                    this.images[m] = Image.createImage(bytes, 0, length);
                    loaded++;
                    if (this.screenState > 1)
                    {
                        // The bar goes from 10 to 100 over the missing images. For example, with 4
                        // missing, the second load gives 10 + 90*2/4 = 55. Multiplying before
                        // dividing keeps the integer steps even.
                        this.progress = (byte)(10 + 90 * loaded / missing);
                        this.repaintNow();
                    }
                }
                else if (m + 1 < this.imageUsers.length)
                {
                    imageStream.skipBytes(this.sectionOffsets[3][m + 1] - this.sectionOffsets[3][m]);
                }
            }
            // Also clears a progress value set by a caller, such as loadScene's 5.
            if (this.progress >= 0)
            {
                this.progress = -1;
                this.repaintNow();
            }
            imageStream.close();
        }
        catch (Exception ex)
        {
        }
    }
}

/**
 * Element 0 of a loaded sprite Vector is its image id array. Its users are removed without the
 * bit-2 pass before the Vector is emptied.
 */
void releaseVector(final Vector vector)
{
    if (vector.size() > 0)
    {
        this.updateImages((short[])vector.elementAt(0), 0);
    }
    vector.removeAllElements();
}

/**
 * Reads sprite set number set from section 4: a short-prefixed image id list and a short-prefixed
 * list of packed entries, stored as elements 0 and 1. Old contents are released first, so with
 * preload the bit-2 pass also frees images that only the old set used. The result is always true.
 */
boolean loadSpriteData(final int set, final Vector vector, final boolean preload)
{
    this.releaseVector(vector);
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.rawData));
    short[] imageRefs = null;
    try {
        try {
            dataInputStream.skip(this.sectionOffsets[4][set]);
            imageRefs = (short[])this.readArray(dataInputStream, 0, 2);
            final int[] entries = (int[])this.readArray(dataInputStream, 0, 1);
            // Both elements are added only when both reads succeed; after a failure the Vector
            // stays empty, but the ids already read are still counted below.
            vector.addElement(imageRefs);
            vector.addElement(entries);
        }
        catch (Exception ex) {}
        dataInputStream.close();
        this.updateImages(imageRefs, preload ? 3 : 1);
    }
    catch (Exception ex) {}
    return true;
}

/**
 * Fills vector with a text page from section 1 in the layout that readPackedField expects. Image
 * counts are left unchanged, a read failure keeps the records read so far, and the result is
 * always true.
 */
boolean loadTextPage(final int index, final Vector vector) {
    vector.removeAllElements();
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.rawData));
    try {
        try {
            dataInputStream.skip(this.sectionOffsets[1][index]);
            // A header entry count and a record count come first. Every record then has
            // stringCount strings and intCount ints.
            final short headerCount = dataInputStream.readShort();
            final short recordCount = dataInputStream.readShort();
            // Both header arrays use headerCount instead of a prefix; a headerCount of zero or
            // less makes readArray read a prefix instead.
            final String[] headerTexts = (String[])this.readArray(dataInputStream, headerCount, 0);
            final int[] descriptors = (int[])this.readArray(dataInputStream, headerCount, 1);
            vector.addElement(headerTexts);
            vector.addElement(descriptors);
            final short stringCount = dataInputStream.readShort();
            final short intCount = dataInputStream.readShort();
            for (int i = 0; i < recordCount; ++i) {
                final String[] strings = new String[stringCount];
                for (short j = 0; j < stringCount; ++j) {
                    strings[j] = dataInputStream.readUTF();
                }
                vector.addElement(strings);
                final int[] ints = new int[intCount];
                for (short j = 0; j < intCount; ++j) {
                    ints[j] = dataInputStream.readInt();
                }
                vector.addElement(ints);
            }
        }
        catch (Exception ex) {}
        dataInputStream.close();
    }
    catch (Exception ex) {}
    return true;
}

/**
 * Draws one entry of a packed sprite list at (x, y), optionally clipped to limits; an entry is
 * either a single packed part or, with its top bit set, a composite of several.
 */
void drawSpriteList(final Graphics g, final int[] entries, final int x, final int y, final int index, final int part, final short[] limits) {
    // index is taken modulo the list length, so a running tick loops the animation. For example,
    // with 4 entries, tick 10 selects entry 2.
    int[] parts = { entries[index % entries.length] };
    // a set top bit refers to a composite of several sprites
    if (parts[0] >> 31 != 0x0) {
        // Masking off the top bit gives the composite's index.
        parts = this.compositeTable[parts[0] & 0x7FFFFFFF];
    }
    for (int i = 0; i < parts.length; ++i) {
        if (part < 0 || i == part) {
            // A part packs frame (bits 20-30), x offset (10-19) and y offset (0-9). Both offsets
            // are biased by 512, so 517 means +5. A negative part draws all parts, otherwise only
            // that part is drawn.
            this.drawSprite(g, parts[i] >> 20 & 0x7FF, x + ((parts[i] >> 10 & 0x3FF) - 512), y + ((parts[i] & 0x3FF) - 512), limits, 0);
        }
    }
}

/**
 * Takes the entries from element 1 of a sprite Vector. With fewer than two elements the set is not
 * loaded and nothing is drawn.
 */
void drawVectorSprites(final Graphics g, final Vector vector, final int x, final int y, final int index, final int part) {
    if (vector.size() < 2) {
        return;
    }
    this.drawSpriteList(g, (int[])vector.elementAt(1), x, y, index, part, null);
}

/**
 * Draws frame number frame centred on (x, y) by clipping to the frame's rectangle and placing the
 * whole image under it.
 */
void drawSprite(final Graphics graphics, final int frame, final int x, final int y, final short[] limits, final int offsetX) {
    // each frame is two packed ints: image index and source offset, then size
    final int entry = frame << 1;
    // Source x and y are 12-bit values biased by 2048. offsetX moves the source x, so drawDigits
    // can pick a glyph further along the same strip.
    final Image image = this.images[(this.frameTable[entry] >> 24 & 0xFF)];
    final int srcX = (this.frameTable[entry] >> 12 & 0xFFF) - 2048 + offsetX;
    final int srcY = (this.frameTable[entry] & 0xFFF) - 2048;
    final int width = this.frameTable[entry + 1] >> 12 & 0xFFF;
    final int height = this.frameTable[entry + 1] & 0xFFF;
    // A frame whose image is not loaded, or has been freed, draws nothing.
    if (image == null) {
        return;
    }
    // The frame is centred on (x, y). For example, a 20x10 frame at (64, 64) covers 54..74 by
    // 59..69.
    final int left = x - (width >> 1);
    final int top = y - (height >> 1);
    int clipLeft = left;
    int clipTop = top;
    int clipRight = left + width;
    int clipBottom = top + height;
    // limits is an optional {left, top, right, bottom} limit, with right and bottom exclusive.
    if (limits != null) {
        if (clipLeft < limits[0]) {
            clipLeft = limits[0];
        }
        if (clipTop < limits[1]) {
            clipTop = limits[1];
        }
        if (clipRight > limits[2]) {
            clipRight = limits[2];
        }
        if (clipBottom > limits[3]) {
            clipBottom = limits[3];
        }
    }
    if (clipRight <= clipLeft || clipBottom <= clipTop) {
        return;
    }
    graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    // The image is placed so that its source rectangle lands on the clipped area.
    graphics.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
    // The clip is reset to the full screen, not to whatever the caller had set.
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
}

/**
 * Uses the same centring as drawSprite, without limits or an image, and writes {left, top, right,
 * bottom} with right and bottom exclusive, narrowed to shorts.
 */
void computeSpriteBounds(final int x, final int y, final int frame, final short[] bounds) {
    final int entry = frame << 1;
    final int width = this.frameTable[entry + 1] >> 12 & 0xFFF;
    final int height = this.frameTable[entry + 1] & 0xFFF;
    bounds[0] = (short)(x - (width >> 1));
    bounds[1] = (short)(y - (height >> 1));
    bounds[2] = (short)(bounds[0] + width);
    bounds[3] = (short)(bounds[1] + height);
}

/**
 * Writes into bounds the union of the rectangles of every part of one sprite entry, placed at (x,
 * y).
 */
void computeGroupBounds(final int x, final int y, final int entry, final short[] bounds) {
    final short[] partBounds = { 0, 0, 0, 0 };
    int[] parts = { entry };
    if (entry >> 31 != 0x0) {
        parts = this.compositeTable[entry & 0x7FFFFFFF];
    }
    if (parts.length <= 0) {
        return;
    }
    for (int i = 0; i < parts.length; ++i) {
        final int frame = parts[i] >> 20 & 0x7FF;
        final int dx = (parts[i] >> 10 & 0x3FF) - 512;
        final int dy = (parts[i] & 0x3FF) - 512;
        // The first part sets the bounds, so whatever bounds held before is ignored. An empty
        // composite leaves bounds unchanged.
        if (i == 0) {
            this.computeSpriteBounds(x + dx, y + dy, frame, bounds);
        }
        else {
            this.computeSpriteBounds(x + dx, y + dy, frame, partBounds);
            if (bounds[0] > partBounds[0]) {
                bounds[0] = partBounds[0];
            }
            if (bounds[1] > partBounds[1]) {
                bounds[1] = partBounds[1];
            }
            if (bounds[2] < partBounds[2]) {
                bounds[2] = partBounds[2];
            }
            if (bounds[3] < partBounds[3]) {
                bounds[3] = partBounds[3];
            }
        }
    }
}

/**
 * Both arrays are {left, top, right, bottom} with right and bottom exclusive; the result is true
 * only when the overlap is non-empty on both axes.
 */
static boolean intersectRects(final short[] clip, final short[] rect) {
    // The result goes into rect. If the horizontal overlap is empty, this returns false before
    // top and bottom are updated.
    rect[0] = (short)Math.max(clip[0], rect[0]);
    rect[2] = (short)Math.min(clip[2], rect[2]);
    if (rect[2] <= rect[0]) {
        return false;
    }
    rect[1] = (short)Math.max(clip[1], rect[1]);
    rect[3] = (short)Math.min(clip[3], rect[3]);
    return rect[3] > rect[1];
}

/**
 * A '%' followed by any other character inserts that character, so "%%" gives "%". A '%' as the
 * last character makes charAt throw, so a template must not end with one.
 */
String formatText(String string, final String[] args) {
    String result = "";
    for (int i = 0; i < string.length(); ++i) {
        final char c = string.charAt(i);
        char next = '\0';
        if (c == '%') {
            // %0 to %9 insert entries of args, and missing or null entries insert nothing. For
            // example, "Wait %0" with {"7"} gives "Wait 7".
            if ((next = string.charAt(++i)) >= '0' && next <= '9') {
                final int arg = next - '0';
                if (arg < args.length && args[arg] != null) {
                    result = result.concat(args[arg]);
                }
            }
            else {
                result = result.concat(String.valueOf(next));
            }
        }
        else {
            result = result.concat(String.valueOf(c));
        }
    }
    return result;
}

/**
 * serviceRepaints waits until paint has run, so the state set just before is on screen before the
 * calling loop sleeps or changes it.
 */
void repaintNow() {
    this.repaint();
    this.serviceRepaints();
}

/**
 * An interrupt only shortens the sleep.
 */
void sleepMillis(final int millis) {
    try {
        Thread.sleep(millis);
    }
    catch (Exception ex) {}
}

String getLine(final int group, int lineNumber) {
    // A group outside texts gives "".
    if (group >= 0 && group < this.texts.length) {
        String string = this.texts[group];
        // Returns line lineNumber of texts[group]: "A\nB\nC" with lineNumber = 1 gives "B". A
        // trailing newline adds no empty last line, and past the end the result is "".
        while (string.length() > 0) {
            final int index = string.indexOf('\n');
            String line;
            if (index < 0) {
                line = string;
                string = "";
            }
            else {
                line = string.substring(0, index);
                string = string.substring(index + 1);
            }
            if (lineNumber <= 0) {
                return line;
            }
            --lineNumber;
        }
        return "";
    }
    return "";
}

/**
 * Returns the widest pixel width of lines, or 0 when lines is null; widths must be at least as
 * long as lines.
 */
int measureLines(final String[] lines, final int[] widths) {
    if (lines == null) {
        return 0;
    }
    // lines must hold at least one line. When given, widths receives each line's width.
    int widest = this.font.stringWidth(lines[0]);
    if (widths != null) {
        widths[0] = widest;
    }
    for (int i = 1; i < lines.length; ++i) {
        final int width = this.font.stringWidth(lines[i]);
        if (widths != null) {
            widths[i] = width;
        }
        if (widest < width) {
            widest = width;
        }
    }
    return widest;
}

/**
 * Splits at each newline found after position 0. A trailing newline leaves an empty last element
 * ("A\n" gives {"A", ""}), while a newline at the start of the remainder stops splitting ("A\n\nB"
 * gives {"A", "\nB"}).
 */
String[] splitLines(String string) {
    final Vector vector = new Vector();
    int index;
    while ((index = string.indexOf('\n')) > 0) {
        vector.addElement(string.substring(0, index));
        string = string.substring(index + 1);
    }
    vector.addElement(string);
    final String[] lines = new String[vector.size()];
    for (int i = 0; i < vector.size(); ++i) {
        lines[i] = (String)vector.elementAt(i);
    }
    vector.removeAllElements();
    return lines;
}

/**
 * width is in pixels of the canvas font.
 */
String[] wrapText(final String string, final int width) {
    final Vector vector = new Vector();
    final int length = string.length();
    String line = "";
    for (int i = 0; i < length; ++i) {
        final char c = string.charAt(i);

        // Wraps character by character at the pixel width, not at word breaks. A newline always
        // breaks and can leave empty lines, and a trailing empty line is dropped. A first
        // character wider than the width produces an empty line before it.
        if (c == '\n') {
            vector.addElement(line);
            line = "";
        }
        else {
            final String longer = line.concat(String.valueOf(c));
            if (this.font.stringWidth(longer) > width) {
                vector.addElement(line);
                line = String.valueOf(c);
            }
            else {
                line = longer;
            }
        }
    }
    if (line.length() > 0) {
        vector.addElement(line);
    }
    final String[] lines = new String[vector.size()];
    for (int j = 0; j < vector.size(); ++j) {
        lines[j] = (String)vector.elementAt(j);
    }
    vector.removeAllElements();

    return lines;
}

/**
 * Leaves textColor set on graphics.
 */
static void drawShadowText(final String text, final int x, final int y, final Graphics graphics, final int textColor, final int shadowColor) {
    graphics.setColor(shadowColor);
    // The shadow is drawn first, one pixel down and right, so the text covers it.
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
}

/**
 * Draws a panel and the lines of lines from index first, one row per lineHeight, with a separator
 * above each row after the first. An optional icon list is drawn at the top left, and scroll
 * markers use selected and pageCount.
 */
void drawTextPanel(final Graphics g, final int x, final int y, final int width, final int height, final String[] lines, final int first, final int[] icons)
    {
        this.drawPanel(g, x, y, width, height, 15466420);
        int indent = 0;
        if (icons != null) {
            final short[] bounds = { 0, 0, 0, 0 };
            // The icon's bounds are measured at the origin, then it is drawn offset so that its
            // top-left lands on (x, y); its width becomes the text indent. For example, bounds
            // -8..8 draw it at x + 8 with an indent of 16.
            this.computeGroupBounds(0, 0, icons[0], bounds);
            this.drawSpriteList(g, icons, x - bounds[0], y - bounds[1], this.tick, -1, null);
            indent += bounds[2] - bounds[0];
        }
        g.setClip(x, y, width, height);
        int lineY = y + 1;
        // Rows that fit in the panel; partial rows are dropped.
        int visibleLines = height / this.lineHeight;
        // leave a row for the button labels of a dialog
        if (this.dialogLines != null && (this.dialogFlags & 0x7) != 0x0) {
            --visibleLines;
        }
        for (int j = 0; j < visibleLines; ++j) {
            final int index = j + first;
            if (index >= lines.length) {
                break;
            }
            if (j > 0) {
                g.setColor(13755801);
                g.drawLine(x + indent, lineY - 1, x + width - 1, lineY - 1);
            }
            // A line starting with '#' then U+3010 is drawn without the '#', in the other colour
            // and one pixel lower, and the rows after it move down 2 pixels.
            if (lines[index].length() > 2 && lines[index].charAt(0) == '#' && lines[index].charAt(1) == '\u3010') {
                ++lineY;
                drawShadowText(lines[index].substring(1), x + indent + 1, lineY, g, 127, 13619151);
                ++lineY;
            }
            else {
                drawShadowText(lines[index], indent + x + 1, lineY, g, 24320, 13619151);
            }
            lineY += this.lineHeight;
        }
        g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        // The bottom-centre markers from spriteSet entry 1 show that the text can scroll back
        // (part 0) or on (part 3).
        if (this.selected > 0) {
            this.drawVectorSprites(g, this.spriteSet, MenuCanvas.screenWidth / 2 + 1, MenuCanvas.screenHeight - 1, 1, 0);
        }
        if (this.selected + 1 < this.pageCount) {
            this.drawVectorSprites(g, this.spriteSet, MenuCanvas.screenWidth / 2 - 1, MenuCanvas.screenHeight - 1, 1, 3);
        }
    }

/**
 * Draws string with the digit strip from spriteSet entry 3, one glyph per character. The offsetX
 * of glyph * 5 moves the source 5 pixels per glyph, while each character advances 6 on screen.
 */
protected void drawDigits(final Graphics graphics, final int x, final int y, final String string, final boolean alignRight, final short[] limits) {
    final int advance = 6;
    int charX = x;
    if (alignRight) {
        // Each character advances 6 pixels. With alignRight set, the text ends at x.
        charX -= string.length() * advance;
    }
    final int[] entries = (int[])this.spriteSet.elementAt(1);
    if (entries.length < 4) {
        return;
    }
    // Entry 3 is decoded as a single part, without the composite check of drawSpriteList.
    final int frame = (entries[3] >> 20 & 0x7FF);
    final int dx = (entries[3] >> 10 & 0x3FF) - 512;
    final int dy = (entries[3] & 0x3FF) - 512;
    for (int i = 0; i < string.length(); ++i) {
        final char c = string.charAt(i);
        int glyph = c - '0';
        // '+', '-' and '/' are mapped to glyphs 12, 10 and 11. Any other character
        // leaves a blank gap.
        switch (c) {
            case '+': {
                glyph = 12;
                break;
            }
            case '-': {
                glyph = 10;
                break;
            }
            case '/': {
                glyph = 11;
                break;
            }
        }
        // ':', ';' and '<' also fall in 10..12 and draw the same glyphs as '-', '/' and '+'.
        if (glyph >= 0 && glyph <= 12) {
            final int offsetX = glyph * 5;
            this.drawSprite(graphics, frame, dx + charX, dy + y, limits, offsetX);
            charX += advance;
        }
        else {
            charX += advance;
        }
    }
}

/**
 * Fills the rectangle, then draws the frame from spriteSet entry 0: parts 0 to 3 are the corners
 * clockwise from top-left, part 4 the top and bottom edge pieces and part 5 the side pieces.
 */
protected void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
    this.drawVectorSprites(graphics, this.spriteSet, x, y, 0, 0);
    this.drawVectorSprites(graphics, this.spriteSet, x + width, y, 0, 1);
    this.drawVectorSprites(graphics, this.spriteSet, x + width, y + height, 0, 2);
    this.drawVectorSprites(graphics, this.spriteSet, x, y + height, 0, 3);
    // Edge pieces start 10 pixels in and repeat every 10. For example, a width of 120 places them
    // at x+10 to x+100, and the bottom row sits 4 pixels below y + height.
    for (int i = 10; i < width - 10; i += 10) {
        this.drawVectorSprites(graphics, this.spriteSet, i + x, y, 0, 4);
        this.drawVectorSprites(graphics, this.spriteSet, i + x, y + height + 4, 0, 4);
    }
    // Side pieces repeat every 8 pixels, and the right-hand ones sit 4 pixels right of x + width.
    for (int j = 8; j < height - 8; j += 8) {
        this.drawVectorSprites(graphics, this.spriteSet, x, y + j, 0, 5);
        this.drawVectorSprites(graphics, this.spriteSet, width + x + 4, y + j, 0, 5);
    }
}

// flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
static int adjustIndex(int value, final int count, final int key, final int flags) {
    // On FullCanvas, -1 and -2 are the up and down arrows and -3 and -4 are left and right.
    // Without wrap, the index stops at 0 and count-1. With wrap and count = 3, down from 2 gives 0.
    if ((key == -2 && (flags & 0x2) != 0x0) || (key == -4 && (flags & 0x1) != 0x0)) {
        // With count 0 and wrap, moving up gives -1.
        if (value + 1 < count) {
            ++value;
        }
        else if ((flags & 0x4) != 0x0) {
            value = 0;
        }
    }
    if ((key == -1 && (flags & 0x2) != 0x0) || (key == -3 && (flags & 0x1) != 0x0)) {
        if (value > 0) {
            --value;
        }
        else if ((flags & 0x4) != 0x0) {
            value = count - 1;
        }
    }
    return value;
}

/**
 * Blocks until an item is chosen and returns its index, or -1 when a closable menu is cancelled;
 * paint draws the menu from menuItems, selected, menuX, menuY and visibleCount while this loop
 * runs. At most menuItems.length rows are shown.
 */
int showMenu(final String[] menuItems, int visibleCount, final int menuX, final int menuY, final boolean closable) {
    if (visibleCount > menuItems.length) {
        visibleCount = menuItems.length;
    }
    this.closable = closable;
    this.menuItems = menuItems;
    this.selected = 0;
    this.tick = 0;
    this.visibleCount = (byte)visibleCount;
    this.menuX = menuX;
    this.menuY = menuY;
    this.sceneState.tintLevel = 127;
    // Clears the key state so the press that opened the menu does not act on it.
    this.pollInput(true);
    boolean running = true;
    while (running) {
        ++this.tick;
        final int key = this.pollInput(false);
        if (key != 0) {
            // Flags 7 let every arrow key move the highlight, with wrap. The -1000 repeat value
            // also reaches here and matches nothing.
            this.selected = adjustIndex(this.selected, this.menuItems.length, key, 7);
            switch (key) {
                case MenuCanvas.KEY_CONFIRM:
                case -7: {
                    // Cancel returns -1, but only in a closable menu.
                    if (!this.closable) {
                        break;
                    }
                    running = false;
                    this.selected = -1;
                    break;
                }
                case -6:
                case -5: {
                    if (menuItems[this.selected].substring(0, 2).equals(this.getLine(0, 3))) {
                        if (SceneState.setting < 2) {
                            ++SceneState.setting;
                        }
                        else {
                            SceneState.setting = 0;
                        }
                        menuItems[this.selected] = new StringBuffer(this.getLine(0, 3)).append("(").append(this.getLine(29, SceneState.setting)).append(")").toString();
                        this.sceneState.setMusicPlaying(true);
                        break;
                    }
                    running = false;
                    break;
                }
            }
            // Resetting after each key clears heldKey, so one press acts once and holding a key
            // does not repeat.
            this.pollInput(true);
        }
        // One pass is about 50 ms plus the repaint time.
        if (running) {
            this.repaintNow();
            this.sleepMillis(50);
        }
    }
    this.pollInput(true);
    this.menuItems = null;
    this.sceneState.tintLevel = 127;
    // In the main menu state no repaint is needed here, because run() shows the next screen.
    if (this.screenState != 100) {
        this.repaintNow();
    }
    return this.selected;
}

/**
 * Flags 8: no labels, and a repaint when closed. -6 or -5 returns 1, -8 or -7 returns 4, and there
 * is no timeout.
 */
void showMessage(final String text, final int[] icons) {
    this.showDialog(text, 8, 0, icons);
}

/**
 * Flags 11 show both labels and repaint on close: -6 or -5 gives 1 and true, while -8 or -7 gives
 * 2 and false.
 */
boolean showConfirm(final String question) {
    return this.showDialog(question, 11, 0, null) == 1;
}

// flags: 1 = left label, 2 = right label, 4 = closes on timeout, 8 = repaint when closed
int showDialog(final String text, final int flags, final int timeout, final int[] dialogIcons) {
    this.dialogWidth = (short)(MenuCanvas.screenWidth - 8);
    this.dialogIcons = dialogIcons;
    int textWidth = this.dialogWidth;
    int minHeight = this.lineHeight * 2;
    if (this.dialogIcons != null) {
        final short[] bounds = { 0, 0, 0, 0 };
        this.computeGroupBounds(0, 0, this.dialogIcons[0], bounds);
        textWidth -= bounds[2] - bounds[0];
        minHeight = Math.max(minHeight, bounds[3] - bounds[1]);
    }
    this.dialogFlags = (byte)flags;
    this.dialogLines = this.wrapText(text, textWidth);
    // The height is the text rows or the minimum of two rows or the icon height, whichever is
    // larger.
    this.dialogHeight = (short)Math.max(this.dialogLines.length * this.lineHeight, minHeight);
    if ((this.dialogFlags & 0x7) != 0x0) {
        this.dialogHeight += this.lineHeight + 8;
    }
    // Text taller than the screen less 24 pixels scrolls. For example, with a screen 128 high, a
    // lineHeight of 16 and 10 rows without labels: 160 > 104, pageCount = 56 / 16 = 3 and the
    // height is capped at 104.
    if (this.dialogHeight > MenuCanvas.screenHeight - 24) {
        this.pageCount = (this.dialogHeight - MenuCanvas.screenHeight + 24) / this.lineHeight;
        this.dialogHeight = (short)(MenuCanvas.screenHeight - 24);
        if ((this.dialogFlags & 0x7) != 0x0) {
            this.pageCount += 2;
        }
    }
    else {
        this.pageCount = 0;
    }
    int result = 0;
    this.selected = 0;
    this.dialogAlign = 0;
    // The panel sits 4 pixels above the bottom edge.
    this.dialogY = (short)(MenuCanvas.screenHeight - this.dialogHeight - 4);
    int frames = 0;
    this.pollInput(true);
    while (result == 0) {
        final int key;
        if ((key = this.pollInput(false)) != 0) {
            // Up and down move the first visible line only when the text overflows.
            if (this.pageCount > 0) {
                this.selected = adjustIndex(this.selected, this.pageCount, key, 2);
            }
            switch (key) {
                case MenuCanvas.KEY_CONFIRM:
                case -7: {
                    // With a right label the cancel keys return 2; with any other label bit set
                    // and no right label they do nothing.
                    if ((this.dialogFlags & 0x2) == 0x2) {
                        result = 2;
                        break;
                    }
                    if ((this.dialogFlags & 0x7) == 0x0) {
                        result = 4;
                    }
                    break;
                }
                case -6:
                case -5: {
                    result = 1;
                    break;
                }
            }
        }
        this.repaintNow();
        this.sleepMillis(50);
        ++frames;
        ++this.tick;
        // timeout counts 50 ms passes, so 40 closes after at least 2 seconds. It applies only with
        // bit 4 or with no flags at all.
        if (timeout > 0 && frames > timeout && ((this.dialogFlags & 0x4) == 0x4 || this.dialogFlags == 0)) {
            result = 1;
        }
    }
    this.pollInput(true);
    this.dialogIcons = null;
    this.dialogLines = null;
    // Tests the flags argument, which is the same value as dialogFlags.
    if ((flags & 0x8) != 0x0) {
        this.sceneState.tintLevel = 127;
        this.repaintNow();
    }
    return result;
}

/**
 * Draws rows of items centred in a panel as wide as the widest item plus 16, with a negative x or
 * y centring the panel on that axis. The highlighted item gets arrows that move with phase.
 */
protected void drawChoiceMenu(final Graphics graphics, final String[] items, int x, int y, int rows, final int phase) {
    final int[] widths = new int[items.length];
    final int width = this.measureLines(items, widths) + 16;
    if (rows <= 0) {
        rows = items.length;
    }
    final int height = rows * this.lineHeight;
    if (x < 0) {
        // Shift binds more loosely than minus, so this is (screenWidth - width) / 2.
        x = MenuCanvas.screenWidth - width >> 1;
    }
    if (y < 0) {
        y = MenuCanvas.screenHeight - height >> 1;
    }
    this.drawPanel(graphics, x, y, width, height, 15466420);
    // Scrolls so that the highlighted item stays on the last row. For example, with 5 items, 3
    // rows and selected 4, rows show items 2, 3 and 4.
    int first = this.selected - rows + 1;
    if (first < 0) {
        first = 0;
    }
    int lineY = y + 1;
    final int centerX = x + width / 2;

    int arrowOffset = 0;
    for (int j = 0; j < rows; ++j) {
        int index = (j + first) % items.length;
        drawShadowText(items[index], centerX - widths[index] / 2, lineY, graphics, index == this.selected ? 12845056 : 1064767, 13619151);
        if (j > 0) {
            graphics.setColor(13755801);
            graphics.drawLine(x, lineY - 1, x + width - 1, lineY - 1);
        }
        if (index == this.selected) {
            // The arrows from spriteSet entry 2 sit 1 to 3 pixels beyond half the item width,
            // cycling with phase % 3.
            arrowOffset = phase % 3 + 1 + widths[index] / 2;
            this.drawVectorSprites(graphics, this.spriteSet, centerX - arrowOffset, lineY + this.lineHeight / 2, 2, 0);
            this.drawVectorSprites(graphics, this.spriteSet, centerX + arrowOffset, lineY + this.lineHeight / 2, 2, 1);
        }
        lineY += this.lineHeight;
    }
}

/**
 * Runs the loading screens, then the main loop. tick starts at 50 and drops every 100 ms, about 5
 * seconds, unless keyPressed cuts it to 1; when it reaches 0, background set 1 is loaded and the
 * title state 1 is shown.
 */
public void run() {
    this.tick = 50;
    while (this.tick > 0) {
        --this.tick;
        if (this.tick <= 0) {
            this.loadSpriteData(1, this.pageData, true);
            this.screenState = 1;
        }
        this.sleepMillis(100);
        this.repaintNow();
    }
    // The setting is loaded, and then the sprites, help text and SceneState that the menus need
    // are prepared, before screenState 100 lets the main menu run.
    this.loadSettings();
    this.loadSpriteData(2, this.spriteSet, true);
    // The help text is wrapped once, and texts[3] is dropped because later code only reads
    // helpLines.
    this.helpLines = this.wrapText(this.texts[3], MenuCanvas.screenWidth - 8);
    this.texts[3] = null;
    this.sceneState = new SceneState(this, this.sectionOffsets[5].length);
    this.screenState = 100;
    this.repaintNow();
    try {
        // Each pass waits until 60 ms have passed since the previous one started.
        long passStart = System.currentTimeMillis();
        while (!this.quitting) {
            if (this.hidden) {
                this.sleepMillis(100);
            }
            else {
                switch (this.screenState) {
                case 100: {
                    final String[] mainItems = this.splitLines(this.texts[0]);
                    mainItems[3] = mainItems[3].concat(new StringBuffer("(").append(this.getLine(29, SceneState.setting)).append(")").toString());
                    this.handleCommand(this.showMenu(mainItems, 3, -1, MenuCanvas.screenHeight - this.lineHeight * 3 - 10, false));
                    this.pollInput(true);
                    break;
                }
                case 101: {
                    final int key = this.pollInput(false);
                    // The key goes to the scene first. A true result returns to the main menu and
                    // reloads background set 1.
                    if (!this.sceneState.consumeCommand(key)) {
                        if (key != 0 && !this.sceneState.isBusy()) {
                            switch (key) {
                            // When the scene is not busy, the cancel key or -6 opens the closable
                            // in-game menu from texts[1], with every item shown and centred.
                            case MenuCanvas.KEY_CANCEL:
                            case -6: {
                                final String[] gameItems = this.splitLines(this.texts[1]);
                                gameItems[3] = gameItems[3].concat(new StringBuffer("(").append(this.getLine(29, SceneState.setting)).append(")").toString());
                                this.handleCommand(this.showMenu(gameItems, 0, -1, -1, true));
                                this.pollInput(true);
                                break;
                            }
                            }
                        }
                    }
                    else {
                        this.screenState = 100;
                        this.loadSpriteData(1, this.pageData, true);
                    }
                    break;
                }
                }
            }
            final long now = System.currentTimeMillis();
            if (now - passStart < 60L) {
                Thread.sleep(60L - (now - passStart));
            }
            passStart = System.currentTimeMillis();
            ++this.tick;
        }
    }
    catch (Exception ex) {}
}

/**
 * selected is the first visible help line; paint draws it in state 2, and tick restarts for the
 * marker animation.
 */
private void runHelpScreen(final int positions, final byte screenState) {
    // Scroll positions are moved with up and down. Any of the four action keys closes the screen
    // and restores screenState.
    this.pageCount = (short)positions;
    this.selected = 0;
    boolean running = true;
    this.tick = 0;
    this.repaintNow();
    while (running) {
        final int input = this.pollInput(false);
        if (input != 0) {
            this.selected = adjustIndex(this.selected, positions, input, 2);
            switch (input) {
                case MenuCanvas.KEY_CONFIRM:
                case -7:
                case -6:
                case -5: {
                    running = false;
                    this.screenState = screenState;
                    this.pollInput(true);
                    this.sceneState.tintLevel = 127;
                    break;
                }
            }
            this.repaintNow();
        }
        ++this.tick;
        this.sleepMillis(50);
    }
}

public void enterScene() {
    if (this.sceneState.loadSavedGame()) {
        this.releaseVector(this.pageData);
        this.screenState = 101;
    }
    else {
        this.showMessage(this.getLine(4, 3), null);
    }
}

/**
 * Acts on a menu index: 0, 1, 2 and 4 are handled, item 3 is handled inside showMenu, and -1 from
 * a cancelled menu does nothing. The scene state 101 and the main menu give 0, 1 and 4 different
 * actions.
 */
private void handleCommand(final int command) {
    switch (command) {
        case 0: {
            if (this.screenState == 101) {
                this.sceneState.applyChoice(command);
                break;
            }
            this.repaintNow();
            this.releaseVector(this.pageData);
            // The argument is always false here, since state 101 took the branch above.
            if (!this.sceneState.startNewGame(this.screenState == 101)) {
                // When startNewGame fails, the background is reloaded for the message, and
                // enterScene is tried next.
                this.loadSpriteData(1, this.pageData, true);

                this.showMessage(this.getLine(4, 2), null);
                this.enterScene();
            }
            this.screenState = 101;
            break;
        }
        case 1: {
            if (this.screenState == 101) {
                if (this.sceneState.askAndSave()) {

                    this.showMessage(this.getLine(4, 4), null);
                }
                else {
                    this.showMessage(this.getLine(4, 5), null);
                }
            }
            else {
                this.enterScene();
            }
            break;
        }
        case 2: {
            final byte screenState = this.screenState;
            this.screenState = 2;
            // The help screen gets one scroll position per line that does not fit, plus 5. For
            // example, 20 lines with 128 / 16 = 8 rows gives 17.
            int positions = this.helpLines.length + 5 - MenuCanvas.screenHeight / this.lineHeight;
            if (positions < 0) {
                positions = 0;
            }
            this.runHelpScreen(positions, screenState);
            break;
        }
        case 4: {
            if (this.screenState == 101) {
                if (this.sceneState.tryClose(true)) {
                    this.loadSpriteData(1, this.pageData, true);
                    this.screenState = 100;
                }
                break;
            }
            // Music is stopped and the player closed before quitting is set and the setting saved,
            // then CatMID.quit() is called.
            this.sceneState.setMusicPlaying(false);
            if (this.sceneState.player != null) {
                this.sceneState.player.close();
            }
            this.sceneState.player = null;
            this.quitting = true;
            this.saveSettings();
            CatMID.quit();

            break;
        }
    }
}

/**
 * Without a menu, spriteSet entry 1 parts 0 and 3 mark the bottom corners. With a menu, parts 1
 * and (if closable) 2 mark them, and the menu is drawn.
 */
private void drawMenu(final Graphics graphics) {
    if (this.menuItems == null) {
        this.drawVectorSprites(graphics, this.spriteSet, 1, MenuCanvas.screenHeight - 1, 1, 0);
        this.drawVectorSprites(graphics, this.spriteSet, MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 1, 3);
    }
    else {
        this.drawVectorSprites(graphics, this.spriteSet, 1, MenuCanvas.screenHeight - 1, 1, 1);
        if (this.closable) {
            this.drawVectorSprites(graphics, this.spriteSet, MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 1, 2);
        }
        this.drawChoiceMenu(graphics, this.menuItems, this.menuX, this.menuY, this.visibleCount, this.tick);
    }
}

void fadeTransition(final int step) {
    // paint draws stripes while transitionDir is 0 or more, and resetting it to -1 at the end
    // stops them. For example, step -1 widens through 1, 3, 5, 7 and 9 pixels.
    this.transitionDir = (byte)this.sceneState.pickDirection(4);
    // A positive step narrows the stripes from 9 pixels by 2*step per 10 ms frame. Only a negative
    // step ends the widening loop below.
    if (step > 0) {
        this.transitionPos = 9;
        while (this.transitionPos >= 0) {
            this.sceneState.tintLevel = 127;
            this.repaintNow();
            this.sleepMillis(10);
            this.transitionPos -= step * 2;
        }
        this.sceneState.tintLevel = 127;
    }
    else {
        this.transitionPos = 1;
        while (this.transitionPos <= 10) {
            this.repaintNow();
            this.sleepMillis(10);
            this.transitionPos -= step * 2;
        }
    }
    this.transitionDir = -1;
}

/**
 * Draws the screen for screenState, then the progress bar or the dialog on top, and last the
 * transition stripes over everything.
 */
protected void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.screenState) {
            case 0:
            case 1:
            case 100: {
                // The background set is centred and animated by tick.
                if (this.pageData.size() > 0) {
                    graphics.setColor((this.screenState != 0) ? 0 : 16777215);
                    graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                    this.drawVectorSprites(graphics, this.pageData, MenuCanvas.screenWidth / 2, MenuCanvas.screenHeight / 2, this.tick, -1);
                }
                if (this.screenState == 100) {
                    this.drawMenu(graphics);
                    break;
                }
                String text;
                if (this.screenState == 0) {
                    // The countdown shows tick / 5. For example, tick 37 inserts "7".
                    text = this.formatText(this.getLine(4, 0), new String[] { String.valueOf(this.tick / 5) });
                }
                else {
                    text = this.getLine(4, 1);
                }
                drawShadowText(text, 2, MenuCanvas.screenHeight - this.lineHeight, graphics, 3166256, 14737632);
                break;
            }
            case 2: {
                // The help panel is inset 4 pixels and starts at line selected.
                this.drawTextPanel(graphics, 4, 4, MenuCanvas.screenWidth - 8, MenuCanvas.screenHeight - 8, this.helpLines, this.selected, null);
                this.drawVectorSprites(graphics, this.spriteSet, MenuCanvas.screenWidth - 4, MenuCanvas.screenHeight - 1, 1, 2);
                break;
            }
            case 101: {
                this.sceneState.drawScene(graphics);
                // The scene is drawn first; the softkey markers or the open menu go on top when
                // the scene is not busy or a menu is open.
                if (!this.sceneState.isBusy() || this.menuItems != null) {
                    this.drawMenu(graphics);
                    break;
                }
                break;
            }
        }
        // While the bar is shown the dialog is not drawn. The fill is proportional: progress 55 on
        // an 80-pixel bar fills 44.
        if (this.progress > 0 && this.showProgress) {
            final String line = this.getLine(4, 1);
            final int barWidth = this.font.stringWidth(line) + 4;
            final int barX = MenuCanvas.screenWidth - barWidth >> 1;
            final int barY = MenuCanvas.screenHeight - this.lineHeight - 16;
            this.drawPanel(graphics, barX, barY, barWidth, this.lineHeight, 15466420);
            graphics.setColor(12308356);
            graphics.fillRect(barX, barY, barWidth * this.progress / 100, this.lineHeight);
            drawShadowText(line, barX + 2, barY + 1, graphics, 24320, 13619151);
        }
        else if (this.dialogLines != null) {
            final int dialogX = (MenuCanvas.screenWidth - this.dialogWidth) / 2;
            this.drawTextPanel(graphics, dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selected, this.dialogIcons);
            graphics.setClip(dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
            final int labelBottom = this.dialogHeight + this.dialogY - 2;
            graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            final String[] labels = this.splitLines(this.texts[5]);
            // A dialog without labels blinks a marker at the bottom right, shown when tick / 3 % 3
            // is not 0. For example, ticks 0 to 2 hide it and ticks 3 to 8 show it.
            if ((this.dialogFlags & 0x7) == 0x0 && this.tick / 3 % 3 != 0) {
                this.drawVectorSprites(graphics, this.spriteSet, MenuCanvas.screenWidth - 1, this.dialogHeight + this.dialogY + 2, 1, 3);
            }
            if ((this.dialogFlags & 0x2) == 0x2) {
                this.drawLabel(MenuCanvas.screenWidth - 8, labelBottom, graphics, labels[1], true, 14546333);
            }
            if ((this.dialogFlags & 0x1) == 0x1) {
                this.drawLabel(8, labelBottom, graphics, labels[0], false, 14546333);
            }
        }
        // Black stripes of thickness transitionPos repeat every 10 pixels: direction 1 from the
        // top, 3 from the bottom, 0 from the left and any other value from the right. The stripe
        // that reaches the edge is still drawn, so a 128-pixel height gets stripes at 0 to 120.
        if (this.transitionDir >= 0) {
            boolean drawing = true;
            int stripeY = 0;
            int stripeX = 0;
            int stripeWidth = 0;
            int stripeHeight = 0;
            int x = 0;
            int y = 0;
            while (drawing) {
                switch (this.transitionDir) {
                    case 1:
                    case 3: {
                        if (stripeY + 10 >= MenuCanvas.screenHeight) {
                            drawing = false;
                        }
                        x = 0;
                        y = ((this.transitionDir == 1) ? stripeY : (MenuCanvas.screenHeight - stripeY - this.transitionPos));
                        stripeWidth = MenuCanvas.screenWidth;
                        stripeHeight = this.transitionPos;
                        break;
                    }
                    default: {
                        if (stripeX + 10 >= MenuCanvas.screenWidth) {
                            drawing = false;
                        }
                        x = ((this.transitionDir == 0) ? stripeX : (MenuCanvas.screenWidth - stripeX - this.transitionPos));
                        y = 0;
                        stripeWidth = this.transitionPos;
                        stripeHeight = MenuCanvas.screenHeight;
                        break;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(x, y, stripeWidth, stripeHeight);
                stripeY += 10;
                stripeX += 10;
            }
        }
}

/**
 * The box is lineHeight + 4 pixels high and the text width + 8 pixels wide, drawn raised with an
 * outline, with the text 4 pixels in.
 */
void drawLabel(final int x, final int bottom, Graphics g, final String text, final boolean alignRight, final int color) {
    final int width = this.font.stringWidth(text) + 8;
    final int height = this.lineHeight + 4;
    // With alignRight set, the box ends at x. The box always sits above bottom.
    final int left = alignRight ? (x - width) : x;
    final int y = bottom - height;
    this.drawBox(left, y, width, height, g, 3, color);
    drawShadowText(text, left + 4, y + 3, g, 4144959, 16777215);
}

void setTintColor(Graphics graphics, int color, int delta)
{
    // color is 0xRRGGBB with blue in colors[0]. delta is added to each channel and clamped. For
    // example, 0x808080 with +40 gives 0xA8A8A8.
    int[] colors = new int[3];
   for (int channel = 0; channel < 3; channel++)
   {
      colors[channel] = color >> channel * 8 & 0xff;
      colors[channel] += delta;
      colors[channel] = Math.min(255, Math.max(0, colors[channel]));
   }
   graphics.setColor(colors[2], colors[1], colors[0]);
}

// flag 1 draws a raised box, flag 2 adds a dark outline
void drawBox(int x, int y, int w, int h, Graphics graphics, int flag, int color)
{
    // A raised box has light top and left edges, dark bottom and right edges, and with flag 2 a
    // dark outline 1 pixel outside. The other branch uses a fixed fill and swaps the edge shades.
    if((flag & 1) != 0) {
        if((flag & 2) != 0){
            setTintColor(graphics, color, -120);
            graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        setTintColor(graphics, color, 40);
        graphics.fillRect(x, y + 1, 1, h - 2);
        graphics.fillRect(x + 1, y, w - 2, 1);
        setTintColor(graphics, color, -60);
        graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
        graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
    } else {
        graphics.setColor(0x2F2F);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        setTintColor(graphics, color, -60);
        graphics.fillRect(x, y + 1, 1, h - 2);
        graphics.fillRect(x + 1, y, w - 2, 1);
        setTintColor(graphics, color, 40);
        graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
        graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
    }
}

// returns the held key, or -1000 while the repeat delay is running
protected int pollInput(boolean reset) {
    // For a fresh press the polls return the key, then -1000 twice, then the key on every poll.
    // Callers treat -1000 as a key that matches no case.
    int returnValue = 0;
    // A reset drops the held key and any pending repeat or release, so the next press is fresh.
    if(reset) {
        keyReleasedFlag = 0;
        heldKey = 0;
        repeatCount = 0;
        repeatDelay = 0;
        return 0;
    } 
    if(repeatDelay > 0) {
        repeatDelay--;
    }
    if(repeatCount > 0) {
        repeatCount--;
        returnValue = -1000;
    } else if(heldKey != 0) {
        returnValue = heldKey;
        if(repeatCount < 0) {
            repeatCount = 2;
        }
    }
    // The poll that sees the release still returns the key, so a press and release between two
    // polls is reported once. Afterwards repeatDelay is set to 16 polls.
    if(keyReleasedFlag != 0) {
        keyReleasedFlag = 0;
        heldKey = 0;
        repeatCount = 0;
        repeatDelay = 0x10;
    }
    return returnValue;
}
    /**
     * Only flags the release; pollInput clears the key on its next call.
     */
    protected void keyReleased(int key) {
           if(heldKey != 0) {
            keyReleasedFlag = -1;
           }
    }

    protected void keyPressed(int key) {
        // During the countdown a key shortens tick to 1, so run() leaves the loading screen on its
        // next pass; the key itself is not recorded.
        if(screenState == 0 && tick > 1) {
            tick = 1;
        } else if(heldKey != key) {
            if(heldKey != 0 || repeatDelay > 0){
                repeatCount = 0;
            } else {
                repeatCount = -1;
            }
            heldKey = key;
            keyReleasedFlag = 0;
        }
    }
    /**
     * Pauses the main loop of run() and the music while the canvas is hidden.
     */
    protected void hideNotify() 
    {
        this.hidden = true;
        if(this.sceneState != null) 
        {
            this.sceneState.setMusicPlaying(false);
        }
    }
    
    /**
     * Resumes the main loop and music; sceneState is null until run() has created it.
     */
    protected void showNotify() 
    {
        this.hidden = false;
        if(this.sceneState != null) 
        {
            this.sceneState.tintLevel = 127;
            this.sceneState.setMusicPlaying(true);
        }
    }

    /**
     * Writes the setting as one byte, deletes the store and creates it again with that single
     * record. A failed delete, such as when no store exists, does not stop the write.
     */
    private void saveSettings()
{
    ByteArrayOutputStream byteArrayOutputStream = null;
    DataOutputStream dataOutputStream;
    byteArrayOutputStream = new ByteArrayOutputStream();
    dataOutputStream = new DataOutputStream(byteArrayOutputStream);

    try
    {
        dataOutputStream.writeByte(SceneState.setting);
        RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception ex)
    {
    }
    try
    {
        dataOutputStream.close();
        dataOutputStream = null;
        byte[] bytes = byteArrayOutputStream.toByteArray();
        RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
        recordStore.addRecord(bytes, 0, bytes.length);

        recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
}

/**
 * Reads the first byte of the first non-empty record into SceneState.setting, creating the store
 * if it is missing. Record ids start at 1, and a failure keeps the current setting.
 */
private void loadSettings()
{
    DataInputStream dataInputStream = null;
    try
    {
        RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
        for (short i = 1; i < recordStore.getNextRecordID(); i++)
        {
            if (recordStore.getRecordSize(i) > 0)
            {
                byte[] bytes = recordStore.getRecord(i);
                if (bytes != null)
                {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length));
                    try
                    {
                        SceneState.setting = dataInputStream.readByte();
                    }
                    catch (Exception ex)
                    {
                    }
                    dataInputStream.close();
                    dataInputStream = null;
                    break;
                }
            }
        }
        recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
}
}
