/*
 * Connects the game to the phone: a full-screen canvas whose thread runs a frame every 50 ms,
 * draws into an off-screen image and repaints by copying that image. setState(1) must run first,
 * with midlet set, because it measures the screen, builds the buffer, reads the locale list and
 * creates the GameMenuScreen that every frame calls. Each frame, under one lock, drains queued
 * keys, updates the screen, advances the running command by one step and paints. Commands started
 * through openScreen run as numbered steps over later frames, and openCount lets a command start
 * another one mid-step. Resources, icons, strings, record stores and sound are helpers the screen
 * calls directly.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Joins the game to the phone: the full-screen canvas and its frame loop, keys, commands run one
 * step a frame, soft keys, texts and languages, fonts, icons, resources, storage, sound and
 * vibration.
 */
public final class Gui extends Canvas implements Runnable
{
    /**
     * Must be set before setState(1); it is used for the display, resource streams and
     * notifyDestroyed.
     */
    public static MIDlet midlet;

    /**
     * Set once in setState(1) from the full-screen canvas.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Milliseconds a frame takes.
     */
    public static final int frameTime = 50;

    public static GameMenuScreen screen;

    private static Gui canvas;

    /**
     * Draws into buffer, not the display; all game drawing goes through it and only paint copies
     * it to the screen.
     */
    private static Graphics graphics;

    private static Image buffer;

    /**
     * run keeps looping while this is non-null; shutdown clears it so the thread ends after the
     * current frame.
     */
    private static Thread loop;

    /**
     * While true, frames are skipped but the repaint loop keeps going.
     */
    private static boolean paused;

    /**
     * Frames, key handling and the MIDlet's state changes take turns on this lock.
     */
    private static final Object lock = new Object();

    /**
     * A first-in, first-out queue filled by keyPressed on the event thread and emptied by nextKey
     * on the loop thread. Presses beyond 16 pending keys are dropped.
     */
    private static final int[] keys = new int[16];

    private static int keyCount;

    /**
     * The command id passed to dispatchCommand each frame.
     */
    private static int command;

    /**
     * Passed with command; dispatchCommand returns the next step to run.
     */
    private static int step;

    private static boolean commandRunning;

    /**
     * Counts openScreen calls, so that a command opened while another runs is not overwritten by
     * the result of the running one.
     */
    private static int openCount;

    private static final String[] softLabels = new String[2];

    private static final int[] softTypes = new int[2];

    /**
     * Per language: its name, locale code, the word for "Select" and the title "Language".
     */
    private static String[][] locales;

    private static int language;

    /**
     * Indexed by string id; ids missing from the language file stay null.
     */
    private static String[] strings;

    /**
     * Every font id draws with the phone's small proportional font.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Only recorded; measureText and lineHeight ignore the id.
     */
    private static int fontId;

    /**
     * Text colours of the font indices 1 to 3.
     */
    private static final int[] fontColours = { 0xFFFFFF, 0xC8C8D8, 0xFFD860, 0xFFFFFF };

    private static int textColour;

    /**
     * Drawn one pixel down and right of the text; -1 draws no shadow.
     */
    private static int shadowColour;

    /**
     * iconAnchors is indexed by id minus this value.
     */
    private static final int firstIcon = 318;

    /**
     * The anchor each icon is drawn with, from icon 318 to 341.
     */
    private static final int[] iconAnchors = {
        Graphics.BOTTOM | Graphics.HCENTER, Graphics.TOP | Graphics.HCENTER, Graphics.VCENTER | Graphics.HCENTER,
        Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT,
        Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT,
        Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.LEFT
    };

    /**
     * Loaded images are kept here; no code in this class removes them.
     */
    private static final Hashtable icons = new Hashtable();

    /**
     * Resource bytes are cached here until freeResources or freeResource is called.
     */
    private static final Hashtable resources = new Hashtable();

    private static boolean soundOn;

    private static boolean vibrationOn;

    private static Player player;

    /**
     * 1 is the first start, 2 a pause and 3 a start after a pause.
     */
    public static void setState(int state)
    {
        // Taking the lock keeps a frame from running while the state changes.
        synchronized (lock)
        {
            if (state == 1)
            {
                // The order matters: screen size before the buffer, locales before the screen is
                // built, and the thread last so its first frame finds everything ready.
                canvas = new Gui();
                canvas.setFullScreenMode(true);
                // GameMenuScreen and Stage read the size when their classes load.
                screenWidth = canvas.getWidth();
                screenHeight = canvas.getHeight();
                buffer = Image.createImage(screenWidth, screenHeight);
                graphics = buffer.getGraphics();
                loadResource(15);
                screen = new GameMenuScreen();
                showScreen(2);
                screen.handleCommand(1);
                loop = new Thread(canvas);
                loop.start();
            }
            else if (state == 2)
            {
                // Sound stops on a pause; resuming does not restart it here.
                stopSound();
            }
            else
            {
                // Any state other than 1 or 2 resumes through command 3 of the screen.
                screen.handleCommand(3);
            }

            paused = state == 2;
        }
    }

    public static void shutdown()
    {
        loop = null;
        // The player is released at once, without waiting for the thread.
        stopSound();
    }

    public static void quit()
    {
        shutdown();
        midlet.notifyDestroyed();
    }

    public void run()
    {
        while (loop != null)
        {
            long start = System.currentTimeMillis();

            synchronized (lock)
            {
                if (!paused)
                {
                    frame();
                }
            }

            // The repaint request sits outside the lock, so the event thread's paint never waits
            // on a frame.
            repaint();
            // Example: a frame that took 30 ms sleeps 20. One that took 60 ms still sleeps 1, so
            // the thread always yields.
            long left = frameTime - (System.currentTimeMillis() - start);

            try
            {
                Thread.sleep(left > 1 ? left : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Keys and update while no command runs, then one step of the running command, then the
     * frame: phase 2 (the loading bar) while a command runs, else phase 1 and the soft keys.
     */
    private static void frame()
    {
        int key;

        // Keys are left queued while a command runs and are handled once it ends.
        while (!commandRunning && (key = nextKey()) != 0)
        {
            screen.handleKeyPress(key);
        }

        if (!commandRunning)
        {
            // A non-zero result from update starts that command.
            open(screen.update(frameTime));
        }

        if (commandRunning)
        {
            // If dispatchCommand started another command, openCount has moved on. The new command
            // then keeps step 0 instead of taking this step's result.
            int opened = openCount;
            int next = screen.dispatchCommand(command, step);

            if (opened == openCount)
            {
                step = next;
                // A result of 0 or -1 ends the command; any other value is the next step.
                commandRunning = next != 0 && next != -1;
            }
        }

        // Resets the clip, since the previous frame's drawing may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Phase 2 draws the loading bar while a command runs. Soft keys are drawn only in phase 1.
        int phase = commandRunning ? 2 : 1;
        open(screen.runFrame(0, phase));

        if (phase == 1)
        {
            drawSoftKeys();
        }
    }

    private static void open(int id)
    {
        // Id 0 means no command to open.
        if (id != 0)
        {
            openScreen(id);
        }
    }

    /**
     * Runs command id from step 0, one step a frame, until a step returns 0 or -1.
     */
    public static void openScreen(int id)
    {
        command = id;
        step = 0;
        commandRunning = true;
        // Lets frame notice that a command was opened during a dispatch step.
        openCount++;
    }

    /**
     * Shows the game's canvas, screen 2, the only one there is.
     */
    public static void showScreen(int id)
    {
        Display display = Display.getDisplay(midlet);

        // setCurrent is called only when another displayable is showing.
        if (display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
        }
    }

    public static void refresh()
    {
        canvas.repaint();
    }

    public static Graphics getGraphics()
    {
        return graphics;
    }

    protected void paint(Graphics g)
    {
        // Copies the whole off-screen frame; all drawing happens in the frame loop.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode)
    {
        int key = gameKey(keyCode);

        // The event thread adds keys while the loop thread removes them, so both lock the array.
        synchronized (keys)
        {
            if (key != 0 && keyCount < keys.length)
            {
                keys[keyCount++] = key;
            }
        }
    }

    private static int nextKey()
    {
        synchronized (keys)
        {
            if (keyCount == 0)
            {
                return 0;
            }

            int key = keys[0];
            // Shifts the rest down one place and returns the oldest key.
            System.arraycopy(keys, 1, keys, 0, --keyCount);
            return key;
        }
    }

    /**
     * 1 up, 2 down, 3 left, 4 right, 5 and 6 the left and right soft keys, 7 FIRE, 8 '*', 9 '#'
     * and 10 to 19 the digits.
     */
    private static int gameKey(int keyCode)
    {
        // Example: '2' gives 12 and '8' gives 18, the keys Container treats as up and down.
        if (keyCode >= '0' && keyCode <= '9')
        {
            return 10 + keyCode - '0';
        }

        switch (keyCode)
        {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -6:
                return 5;
            case -7:
                return 6;
            case -5:
                return 7;
            case '*':
                return 8;
            case '#':
                return 9;
            default:
                return 0;
        }
    }

    public static void clearSoftKeys()
    {
        softLabels[0] = null;
        softLabels[1] = null;
    }

    /**
     * Index 0 is the left soft key and 1 the right; type is GameMenuScreen.drawSoftKey's.
     */
    public static void setSoftKey(int index, String label, int type)
    {
        softLabels[index] = label;
        softTypes[index] = type;
    }

    /**
     * The anchor soft key index is drawn with.
     */
    public static int getSoftKeyAnchor(int index)
    {
        return Graphics.BOTTOM | (index == 0 ? Graphics.LEFT : Graphics.RIGHT);
    }

    private static void drawSoftKeys()
    {
        int band = GameMenuScreen.getSoftKeyHeight();

        for (int index = 0; index < 2; ++index)
        {
            if (softLabels[index] != null)
            {
                // Clips to the soft-key band plus one pixel, so a label cannot draw over the page
                // above it.
                graphics.setClip(0, screenHeight - band - 1, screenWidth, band + 1);
                // Labels sit 2 px in from their side and rest on the bottom row of pixels.
                screen.drawSoftKey(index, softLabels[index], softTypes[index], index == 0 ? 2 : screenWidth - 2, screenHeight - 1, getSoftKeyAnchor(index));
            }
        }

        // The full-screen clip is restored for the next frame's drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The same String object for an id on every call, until the language changes.
     */
    public static String getString(int id)
    {
        // strings must already be loaded by setLanguage.
        return strings[id];
    }

    /**
     * String id with {0}, {1}... replaced by args.
     */
    public static String formatString(int id, String[] args)
    {
        String text = getString(id);

        for (int index = 0; index < args.length; ++index)
        {
            // Only the first occurrence of each mark is replaced, and an argument whose mark is
            // absent is skipped. Example: "Level {0} of {1}" with 3 and 10 gives "Level 3 of 10".
            String mark = "{" + index + "}";
            int at = text.indexOf(mark);

            if (at >= 0)
            {
                text = text.substring(0, at) + args[index] + text.substring(at + mark.length());
            }
        }

        return text;
    }

    public static String[][] getLocales()
    {
        return locales;
    }

    public static int getLocaleIndex()
    {
        return language;
    }

    public static int getLanguageCount()
    {
        return locales.length;
    }

    /**
     * Loads the string table of language index, /lang/ plus its locale code: one "id=text" a
     * line, "\n" standing for a line break.
     */
    public static void setLanguage(int index)
    {
        language = index;
        // locales must already be read from resource 15, because the file name comes from the
        // locale code.
        String table = text(readBytes("/lang/" + locales[index][1] + ".txt"));
        Hashtable lines = new Hashtable();
        int most = 0;

        for (int start = 0; start < table.length(); )
        {
            int end = table.indexOf('\n', start);

            if (end < 0)
            {
                end = table.length();
            }

            // trim also strips the carriage return of CRLF line ends and any spaces around the
            // entry.
            String line = table.substring(start, end).trim();
            int equals = line.indexOf('=');

            // Lines with no '=', or with '=' first, are skipped. A key that is not a decimal
            // number makes parseInt throw.
            if (equals > 0)
            {
                int id = Integer.parseInt(line.substring(0, equals));
                // When an id appears twice, the later line wins.
                lines.put(new Integer(id), line.substring(equals + 1));
                most = Math.max(most, id);
            }

            start = end + 1;
        }

        // The array is sized by the highest id, so gaps in the numbering stay null.
        strings = new String[most + 1];

        for (int id = 0; id <= most; ++id)
        {
            String text = (String) lines.get(new Integer(id));

            if (text != null)
            {
                // Turns each two-character escape into a real newline. Searching again from the
                // same position is enough, because that position now holds the single newline.
                for (int at = text.indexOf("\\n"); at >= 0; at = text.indexOf("\\n", at))
                {
                    text = text.substring(0, at) + '\n' + text.substring(at + 2);
                }

                strings[id] = text;
            }
        }
    }

    /**
     * Frees every resource loaded so far.
     */
    public static void freeResources()
    {
        // Later loadData calls read the files again.
        resources.clear();
    }

    /**
     * Reads resource id, the file /res/ plus the id, where there is one. Resource 15 is the locale
     * list: a language a line, its fields split by '|'.
     */
    public static void loadResource(int id)
    {
        byte[] data = loadData(id);

        if (id == 15 && data != null)
        {
            String list = text(data).trim();
            // The count is newlines plus one; the trim stops a trailing newline from adding an
            // empty language.
            int count = 1;

            for (int at = list.indexOf('\n'); at >= 0; at = list.indexOf('\n', at + 1))
            {
                ++count;
            }

            locales = new String[count][];

            for (int index = 0, start = 0; index < count; ++index)
            {
                int end = list.indexOf('\n', start);
                String line = (end < 0 ? list.substring(start) : list.substring(start, end)).trim();
                locales[index] = new String[4];

                for (int field = 0, from = 0; field < 4; ++field)
                {
                    int bar = line.indexOf('|', from);
                    // Splits the line at '|' into name, locale code, "Select" and "Language".
                    locales[index][field] = bar < 0 ? line.substring(from) : line.substring(from, bar);
                    from = bar + 1;
                }

                start = end + 1;
            }
        }
    }

    public static void freeResource(int id)
    {
        resources.remove(new Integer(id));
    }

    /**
     * The bytes of resource id, or null where there is none.
     */
    public static byte[] loadData(int id)
    {
        Integer key = new Integer(id);
        byte[] data = (byte[]) resources.get(key);

        if (data == null)
        {
            data = readBytes("/res/" + id);

            // Missing files are not cached, so each call looks for them again.
            if (data != null)
            {
                resources.put(key, data);
            }
        }

        return data;
    }

    private static byte[] readBytes(String path)
    {
        // A missing file gives null instead of throwing.
        InputStream in = midlet.getClass().getResourceAsStream(path);

        if (in == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];

            // Reads in 512-byte chunks until read stops returning bytes.
            for (int count; (count = in.read(chunk)) > 0; )
            {
                out.write(chunk, 0, count);
            }

            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            // A failed read is treated like a missing file.
            return null;
        }
    }

    /**
     * The texts are UTF-8, whatever the phone's own encoding.
     */
    private static String text(byte[] data)
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch (IOException e)
        {
            // The encoding exception is an IOException; null is returned in that case.
            return null;
        }
    }

    /**
     * Font id and font index 1 to 3, which picks the text colour and drops the shadow.
     */
    public static void setFont(int id, int index)
    {
        fontId = id;
        textColour = fontColours[index];
        // Any shadow is dropped, so setColour(1, ...) must come after setFont.
        shadowColour = -1;
    }

    public static int currentFont()
    {
        return fontId;
    }

    public static int measureText(int id, String text, int offset, int length)
    {
        // The id is ignored because one font serves every id.
        return font.substringWidth(text, offset, length);
    }

    public static int lineHeight(int id)
    {
        return font.getHeight();
    }

    /**
     * 0 sets the text colour, 1 the shadow colour.
     */
    public static void setColour(int which, int value)
    {
        if (which == 0)
        {
            textColour = value;
        }
        else
        {
            shadowColour = value;
        }
    }

    /**
     * Takes Graphics anchors; VCENTER centres the line on y.
     */
    public static void drawString(String text, int offset, int length, int x, int y, int anchor)
    {
        // MIDP text anchors do not take VCENTER, so it becomes a TOP anchor shifted up by half the
        // font height. Example: height 14 at y 100 draws from y 93.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() >> 1;
            anchor &= ~Graphics.VCENTER;
        }

        // MIDP needs a vertical and a horizontal part in a non-zero anchor, so a missing part
        // defaults to TOP or LEFT.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
        {
            anchor |= Graphics.TOP;
        }

        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
        {
            anchor |= Graphics.LEFT;
        }

        graphics.setFont(font);

        // The shadow goes first so the text is drawn over it.
        if (shadowColour >= 0)
        {
            graphics.setColor(shadowColour);
            graphics.drawSubstring(text, offset, length, x + 1, y + 1, anchor);
        }

        graphics.setColor(textColour);
        graphics.drawSubstring(text, offset, length, x, y, anchor);
    }

    /**
     * Draws icon id, 318 to 341, with its own anchor.
     */
    public static void drawIcon(int x, int y, int id)
    {
        // An id outside 318 to 341 falls outside iconAnchors and throws.
        drawAnchoredIcon(x, y, iconAnchors[id - firstIcon], id);
    }

    public static void drawAnchoredIcon(int x, int y, int anchor, int id)
    {
        Image image = icon(id);

        // A missing icon draws nothing.
        if (image != null)
        {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * which 0 is the width, 1 the height.
     */
    public static int getIconSize(int id, int which)
    {
        Image image = icon(id);

        if (image == null)
        {
            // A missing icon measures 0 in both directions.
            return 0;
        }

        return which == 0 ? image.getWidth() : image.getHeight();
    }

    /**
     * Icon id is the image /icons/ plus the id plus ".png", loaded on first use.
     */
    private static Image icon(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image) icons.get(key);

        if (image == null)
        {
            try
            {
                image = Image.createImage("/icons/" + id + ".png");
                icons.put(key, image);
            }
            catch (IOException e)
            {
                // Failures are not cached, so a missing icon is tried again on every use.
                return null;
            }
        }

        return image;
    }

    /**
     * Record store name holds the data as its one record; null when there is none.
     */
    public static byte[] loadBytes(String name)
    {
        try
        {
            // Opens without creating; a store that does not exist throws RecordStoreException and
            // gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);

            try
            {
                // Record 1 is the first record a store gets. The finally block closes the store
                // even when reading fails.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    public static void saveBytes(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);

            try
            {
                // The first save adds record 1 and later saves overwrite it.
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
        }
    }

    public static boolean isSoundOn()
    {
        return soundOn;
    }

    public static void setSoundOn(boolean on)
    {
        soundOn = on;

        if (!on)
        {
            // Turning sound off also silences whatever is playing.
            stopSound();
        }
    }

    public static void playSound(int id)
    {
        playSound(id, 1);
    }

    /**
     * Plays sound id, the file /sounds/ plus the id plus ".wav", loops times; -1 loops until
     * stopSound.
     */
    public static void playSound(int id, int loops)
    {
        // Only one player exists at a time; the old one stops even when sound is off.
        stopSound();

        if (!soundOn)
        {
            return;
        }

        try
        {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
            // A loop count of -1 makes the player repeat until it is closed.
            player.setLoopCount(loops);
            player.start();
        }
        catch (Exception e)
        {
            // A phone with no sound plays on in silence.
            player = null;
        }
    }

    public static void stopSound()
    {
        if (player != null)
        {
            player.close();
            // close releases the player; clearing the field keeps a second stop from touching it.
            player = null;
        }
    }

    public static boolean isVibrationOn()
    {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on)
    {
        vibrationOn = on;
    }

    public static void vibrate(int millis)
    {
        // With vibration off the request is ignored.
        if (vibrationOn)
        {
            Display.getDisplay(midlet).vibrate(millis);
        }
    }
}
