/*
 * Runs the game's front end around play: a splash sequence, a set of menu screens built on one
 * reused container, the entry into a level, a Stage sequence, and saving of progress. Numbers
 * drive the flow. handleAction turns a chosen item's action into either buildMenu, which refills
 * and shows the container, or Gui.openScreen with a command number that dispatchCommand handles
 * one step per call, returning the step that comes next. The screenState field decides which path
 * handleKeyPress, update and runFrame take: splash images, menus, live play handed to GameState,
 * or the sequence handed to Stage. Progress lives in static fields shared with GameState and is
 * kept in the "swat" and "hisc" records, and callers queue short messages with pushPending for
 * screen 39.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen: all game menus plus level management and progress tracking.
 */
public final class GameMenuScreen
{
    public static final boolean debugMode;

    /**
     * Sound ids for level music, picked with selectedIndex modulo the array length and passed to
     * Gui.playSound with -1; with three equal entries every level gets the same id.
     */
    public static final int[] levelMusic;

    /**
     * Container that receives keys, per-frame updates and painting. It is null while the play
     * view, the Stage sequence or the splash is up, which sends handleKeyPress, update and
     * runFrame down their screenState branches instead.
     */
    private Container currentMenu;

    /**
     * The one container reused by every menu screen: buildMenu clears and refills it, so only one
     * menu exists at a time and each rebuild discards the previous screen's items.
     */
    private Container menu;

    /**
     * Mode of the screen as set in the shown code: 1 from construction, 2 during the splash
     * images, 3 in menus, 4 during play and 5 during the Stage sequence. Painting, keys and
     * updates all branch on it.
     */
    private int screenState;

    /**
     * Gates the main-menu entry that leads to action 55; the static initializer sets it false.
     */
    private static boolean showExtraItem;

    /**
     * How many keys of cheatSequence have matched in a row on the main menu.
     */
    private byte sequenceIndex;

    /**
     * Key codes that, entered in order on the main menu, unlock every level; handleKey compares
     * each key with the entry at sequenceIndex.
     */
    private static final byte[] cheatSequence;

    /**
     * Graphics for the current frame, fetched at the start of runFrame. The drawing helpers read
     * this static, so they only work once runFrame has stored it.
     */
    private static Graphics graphics;

    /**
     * Screen id to rebuild once the interruption screen 24 is dismissed; handleCommand sets it
     * from the menu kind and command 60 rebuilds it.
     */
    private static int pendingScreen;

    /**
     * Set by loading a progress level above 2 or by any save. It changes the main menu and
     * difficulty screen entries.
     */
    private static boolean hasSaveData;

    /**
     * Fill step of the loading bar, cycling 0 to 10 and advanced once per drawProgressBar call.
     */
    private int animStep;

    /**
     * Loading bar width, 60 percent of the screen width at class load: a 240 px screen gives 144.
     */
    private static final int barWidth;

    /**
     * Loading bar height, 5 percent of the screen height plus one: a 320 px screen gives 17.
     */
    private static final int barHeight;

    /**
     * Start of the numbered splash paths: with index n the file is this prefix, n and ".png", for
     * example "/d0.png".
     */
    private static String imagePathPrefix;

    /**
     * How long each splash image stays up before the next is loaded, in milliseconds compared with
     * System.currentTimeMillis.
     */
    private static int splashTime;

    /**
     * Background fill behind every splash image except index 0, whose colour comes from
     * readBackgroundColor.
     */
    private static int whiteColor;

    /**
     * Splash position: -2 before the first image, -1 for "/vive.png", then 0 upward for the
     * prefixed images. loadImage increments it before building the path.
     */
    private int imageIndex;

    /**
     * System time at which the current splash image was loaded, compared with splashTime in
     * runFrame.
     */
    private long lastImageTime;

    /**
     * Splash image drawn centred each splash frame; action 23 drops it.
     */
    private Image currentImage;

    /**
     * Count of unlocked levels: the level list shows entries below it as open and the rest locked.
     * It starts at 2, rises through command 47 or cheatSequence, is capped at levelCount when
     * loaded and is saved as the first byte of "swat".
     */
    public static byte progressLevel;

    /**
     * True while a level is in progress, so command 8 resumes GameState instead of starting it
     * again; it is cleared whenever play ends back into the level list or main menu.
     */
    public boolean inGame;

    /**
     * Request to pause play, set by command 3 in play or by raw key 5; getStatus turns it into the
     * in-game menu on the next update.
     */
    public static boolean pendingPause;

    /**
     * Index of the chosen level, taken from the level list focus by action 45. It indexes
     * levelResourceIds, levelNameIds, levelInfoIds, timedLevels and bossLevels, so it must stay
     * below levelCount.
     */
    public static byte selectedIndex;

    /**
     * Total shown on the results screens 53 and 54.
     */
    public static short totalScore;

    /**
     * Score shown on the results screens; a non-zero value makes results continue to settings
     * screen 40 before the level is finished.
     */
    public static byte playerScore;

    /**
     * Number of levels. The per-level arrays here have this length, and level 0 has no high score,
     * so score arrays hold levelCount - 1 entries.
     */
    public static final byte levelCount;

    /**
     * Resource id per level; handleLevelCommand frees and loads each id together with the id after
     * it.
     */
    public static final short[] levelResourceIds;

    /**
     * String ids of level names, also used as the title tab on the level info screen.
     */
    private static final short[] levelNameIds;

    /**
     * String ids of the level descriptions shown on screens 26 and 33.
     */
    private static final short[] levelInfoIds;

    /**
     * Levels run with GameState.levelLimit set; only indexes 2 and 10 are true.
     */
    private static final boolean[] timedLevels;

    /**
     * Levels started with GameState.bossMode set.
     */
    private static final boolean[] bossLevels;

    /**
     * Queue of up to three messages shown one at a time by screen 39. An icon of -1 means none.
     */
    public static String[] pendingTexts;

    /**
     * Icon per queued message, parallel to pendingTexts.
     */
    public static int[] pendingIcons;

    /**
     * Number of queued messages, which is also the slot the next pushPending writes to.
     */
    public static int pendingCount;

    /**
     * True while messages wait; getStatus checks it on each play update to open screen 39.
     */
    public static boolean hasPending;

    /**
     * 360 fixed-point sine values, one per degree. initSinTable fills them when command 1 runs
     * resetState, and sine and cosine read from them.
     */
    public static short[] sinTable;

    /**
     * Starts in state 1, where paintMenuItem declines every part, with an empty container and no
     * level in progress.
     */
    public GameMenuScreen()
    {
        this.currentMenu = null;
        this.menu = new Container();
        this.screenState = 1;
        this.animStep = 0;
        this.inGame = false;
    }

    /**
     * Returns the background colour for splash image 0. It opens the current splash file, walks
     * its PNG chunks to a given chunk type and packs the three bytes after that type into one
     * 24-bit value, first byte highest. Any exception, including a missing file, returns whatever
     * was packed so far, 0 if nothing was read.
     */
    private int readBackgroundColor()
    {
        int color = 0;
        DataInputStream stream = null;

        try
        {
            // Bytes left in the previous chunk to pass over; 0 before the first chunk because the
            // stream already sits on its length field.
            int chunkSkip = 0;
            String path = imagePathPrefix + String.valueOf(this.imageIndex) + ".png";
            stream = new DataInputStream(Gui.midlet.getClass().getResourceAsStream(path));
            // Passes over the 8-byte PNG signature so the next int is the first chunk's length.
            stream.skip(8L);

            // walk the PNG chunks until the palette chunk is reached
            for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt())
            {
                // Each pass skips the rest of the previous chunk and reads this chunk's length.
                // Adding 4 covers the CRC that ends every PNG chunk, so once the type is read the
                // next skip lands on the following length field. Example: a 13-byte chunk gives a
                // skip of 17.
                stream.skip(chunkSkip);
                chunkSkip = stream.readInt() + 4;
            }

            // The stream now sits on the chunk's data. Three unsigned bytes are shifted in, so
            // bytes 10, 20 and 30 give (10 << 16) + (20 << 8) + 30.
            for (int channel = 0; channel < 3; ++channel)
            {
                color = (color << 8) + stream.readUnsignedByte();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return color;
    }

    /**
     * Rebuilds the shared container as screen screenId and shows it. It resets flags and focus,
     * stores screenId as the kind, and for some screens replaces it with a style kind: 0 for
     * screen 23, 1 for 25, 2 for 26, 3 for 40, 4 for 39, 5 for 32 to 38, and 6 and 7 for 21 and
     * 22. It then adds a header, soft-key options and items whose action numbers feed
     * handleAction, and styles them for the state. Finally it makes the container current and has
     * Gui show and repaint it. Unknown ids yield an empty screen.
     */
    private void buildMenu(int screenId)
    {
        this.menu.clear();
        this.menu.setFlag(0);
        this.menu.setFlag(1);
        this.menu.activeItem = null;
        this.menu.anchorItem = null;
        this.menu.kind = screenId;
        this.menu.wrapping = false;
        this.menu.setAttribute(9, 23);
        this.menu.setProperty(12, 22);
        int index;

        switch (screenId)
        {
            // High scores: screen 14 comes from the main menu and offers a way back to it, while
            // screen 15 follows the Stage sequence through command 52 with a single option
            // instead.
            case 14:
            case 15:
                this.menu.addHeader(Gui.getString(20), -1, 1);

                if (screenId == 14)
                {
                    this.menu.addOption(1, Gui.getString(73), 0, 23, true);
                }
                else
                {
                    this.menu.addOption(0, Gui.getString(100), 0, 23, true);
                }

                // Level 0 has no high score. Rows cover levels 1..levelCount-1, so
                // highScores[index] belongs to levelNameIds[index + 1].
                for (index = 0; index < levelCount - 1; ++index)
                {
                    // Each row joins the level name, string 188, a colon and the stored score.
                    this.menu.add(new MenuItem(Gui.getString(levelNameIds[index + 1]) + Gui.getString(188) + ": " + Integer.toString(GameState.highScores[index]), -1, this.menu, -1));
                }

                break;
            case 19:
            case 20:
                // Language lists: 19 is the first-run picker and 20 the one reached from options,
                // with a back option to screen 27. Both start from Gui's current locale index.
                int localeIndex = Gui.getLocaleIndex();
                String[][] locales = Gui.getLocales();

                if (screenId != 19)
                {
                    this.menu.addHeader(locales[localeIndex][3], -1, 1);
                }
                else
                {
                    // On first run the device locale chooses the preselected row. It is cut to its
                    // first two characters, so "en-US" becomes "en", and the last table row whose
                    // second column starts with that prefix wins. A missing property selects row
                    // 0, and no match keeps Gui's current index.
                    String locale = System.getProperty("microedition.locale");

                    if (locale != null)
                    {
                        if (locale.length() > 2)
                        {
                            locale = locale.substring(0, 2);
                        }

                        for (int candidate = 0; candidate < locales.length; ++candidate)
                        {
                            if (locales[candidate][1].startsWith(locale))
                            {
                                localeIndex = candidate;
                            }
                        }
                    }
                    else
                    {
                        localeIndex = 0;
                    }

                    // The first-run picker uses a blank header instead of the name from the locale
                    // table.
                    this.menu.addHeader(" ", -1, 1);
                }

                // Option 0 carries the selected locale's own label.
                this.menu.addOption(0, locales[localeIndex][2], 0, -2, true);

                if (screenId == 20)
                {
                    this.menu.addOption(1, Gui.getString(73), 0, 27, true);
                }

                for (index = 0; index < locales.length; ++index)
                {
                    // Every language item leads to action 2, which opens command 2. That command
                    // saves the focus index as the language, so item order must match the locale
                    // table.
                    MenuItem localeItem = new MenuItem(locales[index][0], -1, this.menu, 2);

                    if (screenId == 19)
                    {
                        // On first run each row shows the table's third column instead of the
                        // first.
                        localeItem.label = locales[index][2];
                    }

                    this.menu.add(localeItem);
                }

                // Highlights and focuses the preselected language, so confirming without moving
                // keeps it.
                this.menu.getItem(localeIndex).setAttribute(11, 6);
                this.menu.getItem(localeIndex).setAttribute(12, 6);
                this.menu.setDefault(localeIndex);
                break;
            // First-run sound prompt (kind 6): yes and no lead to commands 3 and 4, which set
            // sound and go on to the vibration prompt 22.
            case 21:
                this.menu.kind = 6;
                this.menu.addHeader(Gui.getString(15), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 3, false);
                this.menu.addOption(1, Gui.getString(102), 0, 4, false);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(17), -1, this.menu, -1));
                break;
            // First-run vibration prompt (kind 7): yes and no lead to commands 5 and 6, which set
            // vibration and open the main menu. handleCommand returns early for both prompt kinds,
            // so an interruption leaves them in place.
            case 22:
                this.menu.kind = 7;
                this.menu.addHeader(Gui.getString(16), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 5, false);
                this.menu.addOption(1, Gui.getString(102), 0, 6, false);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(18), -1, this.menu, -1));
                break;
            // Main menu (kind 0). Items in order: the optional level list, new game, the optional
            // extra entry, high scores 14, options 27, help 30, about 29 and quit confirmation 31.
            case 23:
                this.menu.kind = 0;
                this.menu.addHeader(Gui.getString(8), -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, -2, true);
                this.menu.setProperty(14, 7);
                this.menu.setProperty(15, 7);

                // With save data the list gains entry 83 (to the level list), and entry 21 goes
                // through confirmation screen 28, which wipes progress through command 16. Without
                // save data, entry 21 opens difficulty screen 42 directly.
                if (hasSaveData)
                {
                    this.menu.add(new MenuItem(Gui.getString(83), -1, this.menu, 25));
                    this.menu.add(new MenuItem(Gui.getString(21), -1, this.menu, 28));
                }
                else
                {
                    this.menu.add(new MenuItem(Gui.getString(21), -1, this.menu, 42));
                }

                if (showExtraItem)
                {
                    this.menu.add(new MenuItem(Gui.getString(9), -1, this.menu, 55));
                }

                this.menu.add(new MenuItem(Gui.getString(20), -1, this.menu, 14));
                this.menu.add(new MenuItem(Gui.getString(75), -1, this.menu, 27));
                this.menu.add(new MenuItem(Gui.getString(76), -1, this.menu, 30));
                this.menu.add(new MenuItem(Gui.getString(23), -1, this.menu, 29));
                this.menu.add(new MenuItem(Gui.getString(74), -1, this.menu, 31));
                // Highlights the first entry, whichever one the save-data branch put there.
                this.menu.getItem(0).setAttribute(11, 6);
                this.menu.getItem(0).setAttribute(12, 6);
                break;
            // Interruption screen shown by handleCommand. Its only option is action 12, which
            // opens command 60 from menus to rebuild pendingScreen, or command 57 in play.
            case 24:
                this.menu.addHeader(Gui.getString(83), -1, 1);
                this.menu.addOption(0, Gui.getString(100), 0, 12, true);
                break;
            // Level list (kind 1). Back goes to the main menu when progress exists and to the
            // difficulty screen otherwise, matching the new-game path. Every level item leads to
            // action 45, which stores the focus as selectedIndex.
            case 25:
                this.menu.kind = 1;
                this.menu.addHeader(Gui.getString(10), -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, -2, true);
                this.menu.addOption(1, Gui.getString(73), 0, hasSaveData ? 23 : 42, true);

                // Levels below progressLevel are open. The rest get icon 338 and visible = false,
                // which paintMenuItem reads to draw a lock on the selection bar. With
                // progressLevel 5, rows 0 to 4 are open and rows 5 to 15 are locked.
                for (index = 0; index < progressLevel; ++index)
                {
                    this.menu.add(new MenuItem(Gui.getString(levelNameIds[index]), -1, this.menu, 45));
                }

                for (index = progressLevel; index < levelCount; ++index)
                {
                    this.menu.add(new MenuItem(Gui.getString(levelNameIds[index]), 338, this.menu, 45));
                    this.menu.getItem(index).visible = false;
                }

                // Highlights the newest unlocked level. progressLevel must be at least 1 or this
                // asks for item -1. Focus moves there only when progress exists.
                this.menu.getItem(progressLevel - 1).setAttribute(11, 6);
                this.menu.getItem(progressLevel - 1).setAttribute(12, 6);

                if (hasSaveData)
                {
                    this.menu.setDefault(progressLevel - 1);
                }

                break;
            // Level info (kind 2): option 0 leads to action 11, which starts the level, and back
            // returns to the list. paintMenuItem draws the level name and a frame for this kind.
            case 26:
                this.menu.kind = 2;
                this.menu.addHeader(Gui.getString(11), -1, 1);
                this.menu.addOption(0, Gui.getString(4), 0, 11, true);
                this.menu.addOption(1, Gui.getString(73), 0, 25, true);
                this.menu.setProperty(16, 27);
                this.menu.add(new MenuItem(Gui.getString(levelInfoIds[selectedIndex]), -1, this.menu, -1));
                break;
            // Options screen. The difficulty entry appears only with save data. The sound and
            // vibration entries relabel themselves in place through commands 17 and 59, and
            // language goes through command 20.
            case 27:
                this.menu.addHeader(Gui.getString(75), -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, -2, true);
                this.menu.addOption(1, Gui.getString(73), 0, 23, true);

                if (hasSaveData)
                {
                    this.menu.add(new MenuItem(Gui.getString(25), -1, this.menu, 42));
                }

                this.menu.add(new MenuItem(Gui.getString(Gui.isSoundOn() ? 79 : 80), -1, this.menu, 17));
                this.menu.add(new MenuItem(Gui.getString(Gui.isVibrationOn() ? 81 : 82), -1, this.menu, 59));
                this.menu.add(new MenuItem(Gui.getString(7), -1, this.menu, 20));
                this.menu.getItem(0).setAttribute(11, 6);
                this.menu.getItem(0).setAttribute(12, 6);
                break;
            // New-game confirmation: yes runs command 16, which resets and saves progress before
            // showing the difficulty screen, and no returns to the main menu.
            case 28:
                this.menu.addHeader(Gui.getString(24), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 16, false);
                this.menu.addOption(1, Gui.getString(102), 0, 23, true);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(22), -1, this.menu, -1));
                break;
            // About screen: string 45 is formatted with the MIDlet-Version application property.
            case 29:
                this.menu.addHeader(Gui.getString(23), -1, 1);
                this.menu.addOption(1, Gui.getString(73), 0, 23, true);
                this.menu.add(new MenuItem(Gui.formatString(45, new String[]
                {
                    Gui.midlet.getAppProperty("MIDlet-Version")
                }), -1, this.menu, -1));
                break;
            // Help screen: string 86 is filled with string 187 when soft key 1's horizontal anchor
            // is RIGHT, and with 186 otherwise.
            case 30:
                this.menu.addHeader(Gui.getString(76), -1, 1);
                this.menu.addOption(1, Gui.getString(73), 0, 23, true);
                this.menu.add(new MenuItem(Gui.formatString(86, new String[]
                {
                    Gui.getString((Gui.getSoftKeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT ? 187 : 186)
                }), -1, this.menu, -1));
                this.menu.add(new MenuItem(Gui.getString(87), -1, this.menu, -1));
                break;
            // Quit confirmation: yes is action 13, which calls Gui.quit.
            case 31:
                this.menu.addHeader(Gui.getString(74), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 13, false);
                this.menu.addOption(1, Gui.getString(102), 0, 23, true);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(85), -1, this.menu, -1));
                break;
            // In-game menu (kind 5), drawn as an overlay: continue (action 12), level info 33,
            // options 34, help 35 and confirmations 38, 36 and 37. Screens 33 to 38 share kind 5
            // and lead back here.
            case 32:
                this.menu.kind = 5;
                this.menu.addHeader(null, -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, -2, true);
                this.menu.setProperty(10, 170);
                this.menu.add(new MenuItem(Gui.getString(83), -1, this.menu, 12));
                this.menu.add(new MenuItem(Gui.getString(84), -1, this.menu, 33));
                this.menu.add(new MenuItem(Gui.getString(75), -1, this.menu, 34));
                this.menu.add(new MenuItem(Gui.getString(76), -1, this.menu, 35));
                this.menu.add(new MenuItem(Gui.getString(77), -1, this.menu, 38));
                this.menu.add(new MenuItem(Gui.getString(78), -1, this.menu, 36));
                this.menu.add(new MenuItem(Gui.getString(74), -1, this.menu, 37));
                break;
            case 33:
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(84), -1, 1);
                this.menu.addOption(1, Gui.getString(73), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.add(new MenuItem(Gui.getString(levelInfoIds[selectedIndex]), -1, this.menu, -1));
                break;
            case 34:
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(75), -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, -2, true);
                this.menu.addOption(1, Gui.getString(73), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.add(new MenuItem(Gui.getString(Gui.isSoundOn() ? 79 : 80), -1, this.menu, 17));
                this.menu.add(new MenuItem(Gui.getString(Gui.isVibrationOn() ? 81 : 82), -1, this.menu, 59));
                break;
            case 35:
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(76), -1, 1);
                this.menu.addOption(1, Gui.getString(73), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.add(new MenuItem(Gui.formatString(86, new String[]
                {
                    Gui.getString((Gui.getSoftKeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT ? 187 : 186)
                }), -1, this.menu, -1));
                this.menu.add(new MenuItem(Gui.getString(87), -1, this.menu, -1));
                break;
            case 36:
                // Confirmation whose yes opens command 7, which ends play and returns to menus
                // according to GameState.outcome.
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(78), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 7, false);
                this.menu.addOption(1, Gui.getString(102), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(85), -1, this.menu, -1));
                break;
            // Quit confirmation from play; yes calls Gui.quit.
            case 37:
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(74), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 13, false);
                this.menu.addOption(1, Gui.getString(102), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(85), -1, this.menu, -1));
                break;
            // Confirmation whose yes is action 11, which starts the selected level again.
            case 38:
                this.menu.kind = 5;
                this.menu.addHeader(Gui.getString(77), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 11, false);
                this.menu.addOption(1, Gui.getString(102), 0, 32, true);
                this.menu.setProperty(10, 170);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(85), -1, this.menu, -1));
                break;
            // Message box (kind 4) for the head of the pending queue. When GameState.timerState is
            // 2 and timerCode is not 164 it offers yes (43) and no (44), and otherwise a single
            // option to 43. The timer restarts at 0 ticks. For levels past index 0, update fires
            // action 44 once the ticks pass 4000, and paintMenuItem draws the time left. Tall text
            // caps property 11 at 145.
            case 39:
                this.menu.kind = 4;
                this.menu.setProperty(10, 140);
                this.menu.setProperty(4, 64);
                this.menu.addHeader("", -1, 1);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);

                if (GameState.timerState != 2 || GameState.timerCode == 164)
                {
                    this.menu.addOption(0, Gui.getString(100), 0, 43, true);
                }
                else
                {
                    this.menu.addOption(0, Gui.getString(101), 0, 43, true);
                    this.menu.addOption(1, Gui.getString(102), 0, 44, true);
                }

                GameState.timerRunning = true;
                GameState.timerTicks = 0;
                this.menu.setProperty(2, 0);
                this.menu.add(new MenuItem(pendingTexts[0], pendingIcons[0], this.menu, -1));

                if (this.menu.getContentHeight() > 145)
                {
                    this.menu.setProperty(11, 145);
                    break;
                }

                this.menu.setProperty(3, 32);
                break;
            // Settings screen (kind 3) after a level. SettingsItem.mode is reset, four
            // SettingsItem rows are added, and option 0 finishes the level through command 47. The
            // top area is one text line plus 4 px above and below, so a 12 px line gives 20.
            case 40:
                SettingsItem.mode = 0;
                this.menu.kind = 3;
                this.menu.addHeader(Gui.getString(14), -1, 1);
                int textHeight = (new MenuItem(Gui.getString(46), -1, this.menu, -1)).getHeight();
                int topHeight = 4 + textHeight + 4;
                this.menu.setProperty(6, topHeight);
                this.menu.addOption(0, Gui.getString(4), 0, 47, true);
                this.menu.setProperty(14, 0);
                this.menu.setProperty(15, 0);
                this.menu.setProperty(17, 0);
                this.menu.setAttribute(11, 4);
                this.menu.add(new SettingsItem(Gui.getString(47), 329, this.menu));
                this.menu.add(new SettingsItem(Gui.getString(48), 327, this.menu));
                this.menu.add(new SettingsItem(Gui.getString(49), 330, this.menu));
                this.menu.add(new SettingsItem(Gui.getString(50), 328, this.menu));
                break;
            // Confirmation reached from settings: yes finishes the level through command 47, no
            // returns to screen 40, and the second line shows the coin count.
            case 41:
                this.menu.addHeader(Gui.getString(14), -1, 1);
                this.menu.addOption(0, Gui.getString(101), 0, 47, false);
                this.menu.addOption(1, Gui.getString(102), 0, 40, true);
                this.menu.setAttribute(11, 4);
                this.menu.setAttribute(12, 4);
                this.menu.add(new MenuItem(Gui.getString(85), -1, this.menu, -1));
                this.menu.add(new MenuItem(Gui.formatString(46, new String[]
                {
                    Integer.toString(GameState.coins)
                }), -1, this.menu, -1));
                break;
            // Difficulty screen: items 0, 1 and 2 are the difficulties. With save data they go to
            // command 58, which saves and returns to options. Without it they go to action 46,
            // which continues to the level list. The current difficulty is highlighted only with
            // save data; otherwise item 0 is.
            case 42:
                this.menu.addHeader(Gui.getString(25), -1, 1);
                this.menu.addOption(0, Gui.getString(72), 0, hasSaveData ? 58 : 46, true);
                this.menu.addOption(1, Gui.getString(73), 0, hasSaveData ? 27 : 23, true);
                this.menu.add(new MenuItem(Gui.getString(26), -1, this.menu, hasSaveData ? 58 : 46));
                this.menu.add(new MenuItem(Gui.getString(27), -1, this.menu, hasSaveData ? 58 : 46));
                this.menu.add(new MenuItem(Gui.getString(28), -1, this.menu, hasSaveData ? 58 : 46));
                // difficulty must be 0..2 to match the three items.
                this.menu.getItem(hasSaveData ? GameState.difficulty : 0).setAttribute(11, 6);
                this.menu.getItem(hasSaveData ? GameState.difficulty : 0).setAttribute(12, 6);

                if (hasSaveData)
                {
                    this.menu.setDefault(GameState.difficulty);
                }

                break;
            // Results: screen 53 is the summary and 54 adds a breakdown of each count times its
            // points. On screens taller than 320 px, blank lines are added between entries.
            case 53:
            case 54:
                this.menu.addHeader(Gui.getString(GameState.hardMode ? 13 : 12), -1, 1);
                // Chooses where option 0 goes. Hard mode returns to the level list. Otherwise any
                // level but the last with a non-zero playerScore or any coins goes to settings 40,
                // and the rest finish through command 47. Example: level 3 with 2 coins goes to
                // 40, while the last level outside hard mode goes to 47.
                int confirmAction = GameState.hardMode ? 25 : (selectedIndex != levelCount - 1 && (playerScore != 0 || GameState.coins != 0) ? 40 : 47);
                this.menu.addOption(0, Gui.getString(4), 0, confirmAction, true);
                String summary = "";

                if (screenId != 54)
                {
                    // Only the summary offers option 1, which leads to the breakdown screen 54.
                    this.menu.addOption(1, Gui.getString(5), 0, 54, true);
                }
                else
                {
                    if (Gui.screenHeight > 320)
                    {
                        summary = summary + Gui.getString(88) + "\n \n" + GameState.counts[0] + " x 50\n \n" + Gui.getString(89) + "\n \n" + GameState.counts[2] + " x 1\n \n" + Gui.getString(90) + "\n \n" + GameState.counts[3] + " x 5\n \n" + Gui.getString(91) + "\n \n" + GameState.counts[12] + " x 5\n \n" + Gui.getString(92) + "\n \n" + GameState.counts[1] + " x 1\n \n" + Gui.getString(93) + "\n \n" + GameState.counts[5] + " x 1\n \n" + Gui.getString(95) + "\n \n" + GameState.counts[4] + " x -10\n \n" + Gui.getString(96) + "\n \n" + GameState.counts[10] + " x -5\n \n" + "\n";
                    }
                    else
                    {
                        summary = summary + Gui.getString(88) + "\n" + GameState.counts[0] + " x 50\n" + Gui.getString(89) + "\n" + GameState.counts[2] + " x 1\n" + Gui.getString(90) + "\n" + GameState.counts[3] + " x 5\n" + Gui.getString(91) + "\n" + GameState.counts[12] + " x 5\n" + Gui.getString(92) + "\n" + GameState.counts[1] + " x 1\n" + Gui.getString(93) + "\n" + GameState.counts[5] + " x 1\n" + Gui.getString(95) + "\n" + GameState.counts[4] + " x -10\n" + Gui.getString(96) + "\n" + GameState.counts[10] + " x -5\n" + "\n";
                    }
                }

                if (Gui.screenHeight > 320)
                {
                    summary = summary + Gui.getString(97) + "\n \n" + totalScore + "\n \n \n" + Gui.getString(98) + "\n \n" + playerScore;
                }
                else
                {
                    summary = summary + Gui.getString(97) + "\n" + totalScore + "\n \n" + Gui.getString(98) + "\n" + playerScore;
                }

                this.menu.add(new MenuItem(summary, -1, this.menu, -1));
                break;
            default:
                break;
        }

        // Styling by state. Full menus in state 3, but not overlays, get property 2 = 0 and,
        // except the main menu, property 7 = 10. Kind 5 overlays get attribute 12 = 4, then
        // property 11 capped at 145 for tall content or property 3 = 32 otherwise, and property 4
        // = 64, the same treatment screen 39 gives itself.
        if (this.screenState == 3 && this.menu.kind != 5 && this.menu.kind != 4)
        {
            if (this.menu.kind != 0)
            {
                this.menu.setProperty(7, 10);
            }

            this.menu.setProperty(2, 0);
        }
        else if (this.menu.kind == 5)
        {
            this.menu.setAttribute(12, 4);

            if (this.menu.getContentHeight() > 145)
            {
                this.menu.setProperty(11, 145);
            }
            else
            {
                this.menu.setProperty(3, 32);
            }

            this.menu.setProperty(4, 64);
        }

        if (this.screenState != 4)
        {
            this.menu.getFocused();
        }

        // From here on, keys, updates and painting go to this container until showGameScreen or
        // command 49 clears it.
        this.currentMenu = this.menu;
        this.menu.arrange();
        Gui.showScreen(2);
        Gui.refresh();
    }

    /**
     * Leaves the menus for the play view. Clearing currentMenu hands keys, updates and painting to
     * the screenState branches. Both soft keys are relabelled, and game mode 6 gets string 73 on
     * soft key 1 instead of 103.
     */
    private void showGameScreen()
    {
        this.currentMenu = null;
        Gui.clearSoftKeys();
        Gui.setSoftKey(0, Gui.getString(99), 1);

        if (GameState.gameMode != 6)
        {
            Gui.setSoftKey(1, Gui.getString(103), 2);
        }
        else
        {
            Gui.setSoftKey(1, Gui.getString(73), 0);
        }

        Gui.showScreen(2);
        Gui.refresh();
    }

    /**
     * Pre-processes a key before the container handles it, and always returns false, so
     * handleKeyPress passes every key on to dispatchKey. On the main menu it tracks cheatSequence.
     * In menu state it moves the item highlight one step ahead of the focus change dispatchKey is
     * about to make. Overlays (kind 5) get neither, and settings (kind 3) may only gain the option
     * to 41.
     */
    private boolean handleKey(int key, Container target)
    {
        if (target.kind != 5 && target.kind != 3)
        {
            if (target.kind == 0)
            {
                // secret key sequence on the main menu unlocks all levels and medals
                if (cheatSequence[this.sequenceIndex] == key)
                {
                    ++this.sequenceIndex;

                    if (this.sequenceIndex == cheatSequence.length)
                    {
                        // Unlocks every level and raises both flags and all six medals to 6, which
                        // makes hasAllMedals true. Nothing is stored until the next saveProgress.
                        this.sequenceIndex = 0;
                        progressLevel = levelCount;
                        GameState.flagA = 6;
                        GameState.flagB = 6;

                        for (byte medal = 0; medal < 3; ++medal)
                        {
                            GameState.medalsA[medal] = 6;
                            GameState.medalsB[medal] = 6;
                        }
                    }
                }
                else
                {
                    this.sequenceIndex = 0;
                }
            }

            if (this.screenState == 3)
            {
                // Keys 2 and 18 clear the highlight from the items before the last and put it on
                // the item after the focused one. Keys 1 and 12 clear it from every item after the
                // first and put it on the item before the focus.
                if (key != 1 && key != 12)
                {
                    if (key == 2 || key == 18)
                    {
                        for (int index = 0; index < target.size() - 1; ++index)
                        {
                            target.getItem(index).setAttribute(11, 1);
                            target.getItem(index).setAttribute(12, 1);
                        }

                        for (int index = 0; index < target.size() - 1; ++index)
                        {
                            if (index < target.size() - 1 && index == target.focusIndex)
                            {
                                target.getItem(index + 1).setAttribute(11, 6);
                                target.getItem(index + 1).setAttribute(12, 6);
                            }
                            else if (index == target.size() - 1 && index == target.focusIndex)
                            {
                                target.getItem(index).setAttribute(11, 6);
                                target.getItem(index).setAttribute(12, 6);
                            }
                        }
                    }
                }
                else
                {
                    for (int index = target.size() - 1; index > 0; --index)
                    {
                        target.getItem(index).setAttribute(11, 1);
                        target.getItem(index).setAttribute(12, 1);
                    }

                    for (int index = target.size() - 1; index > 0; --index)
                    {
                        if (index > 0 && index == target.focusIndex)
                        {
                            target.getItem(index - 1).setAttribute(11, 6);
                            target.getItem(index - 1).setAttribute(12, 6);
                        }
                        else if (index == 0 && index == target.focusIndex)
                        {
                            target.getItem(index).setAttribute(11, 6);
                            target.getItem(index).setAttribute(12, 6);
                        }
                    }
                }
            }
        }
        else if (target.kind == 3 && (key == 15 || key == 7 || key == 5) && GameState.coins > 0 && !hasAllMedals())
        {
            // On settings, keys 15, 7 or 5 add an option to confirmation screen 41 while coins
            // remain and not every medal is at 6.
            target.addOption(0, Gui.getString(4), 0, 41, true);
        }

        return false;
    }

    /**
     * True only when flagA, flagB and every entry of medalsA and medalsB have reached 6; the first
     * value below 6 returns false.
     */
    private static boolean hasAllMedals()
    {
        if (GameState.flagA >= 6 && GameState.flagB >= 6)
        {
            for (byte medal = 0; medal < 3; ++medal)
            {
                if (GameState.medalsA[medal] < 6)
                {
                    return false;
                }

                if (GameState.medalsB[medal] < 6)
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Paint hook for the container's parts. It returns true in states 1 and 5 and for parts it
     * leaves alone. It returns false for parts it draws or suppresses: part 2 always, part 9
     * outside kind 5, the background (part 1), the selection bar (part 10) in every kind but drawn
     * only outside kinds 3 and 5, the focused text (part 8) in kind 5, and parts 6 and 7 in kinds
     * 0 and 1.
     */
    public final boolean paintMenuItem(Container container, MenuItem item, int part, int x, int y, int width, int height)
    {
        if (this.screenState == 1)
        {
            return true;
        }
        else if (this.screenState == 5)
        {
            return true;
        }
        else if (part == 2)
        {
            return false;
        }
        else if (part == 9 && container.kind != 5)
        {
            return false;
        }
        else if (part == 1)
        {
            graphics.setColor(0);

            // Full-screen menus clear the whole screen, while overlays (kinds 4 and 5) clear only
            // their own rectangle.
            if (container.kind != 4 && container.kind != 5)
            {
                graphics.fillRect(0, 0, Gui.screenWidth, Gui.screenHeight);
            }
            else
            {
                graphics.fillRect(x, y, width, height);
            }

            if (container.kind != 4 && container.kind != 5)
            {
                // Menu decoration in state 3: a centred icon, a corner icon, icon 324 repeated
                // every 60 px from x = 10 along y, and a closing icon at the right edge.
                if (this.screenState == 3)
                {
                    Gui.drawIcon(x + width >> 1, 15 + (y + height >> 1), 320);
                    Gui.drawIcon(0, 0, 325);

                    for (int tileX = 10; tileX < width; tileX += 60)
                    {
                        Gui.drawIcon(tileX, y, 324);
                    }

                    Gui.drawIcon(Gui.screenWidth - 1, y, 326);

                    // Settings show the formatted coin count above the list, placed from the top
                    // of item 2 minus property 6, plus 8.
                    if (container.kind == 3)
                    {
                        Gui.drawString(Gui.formatString(46, new String[]
                        {
                            Integer.toString(GameState.coins)
                        }), 0, Gui.formatString(46, new String[]
                        {
                            Integer.toString(GameState.coins)
                        }).length(), x + 2, container.itemTop(2) - container.getProperty(6) + 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (container.kind == 2)
                    {
                        // Level info: a tab holding the level name, an end icon after it, then a
                        // frame below y = 38 filled black inside. Property 14 serves as the side
                        // margin.
                        String title = Gui.getString(levelNameIds[selectedIndex]);
                        int titleWidth = Gui.measureText(Gui.currentFont(), title, 0, title.length());
                        graphics.setColor(5461635);
                        graphics.fillRect(x + container.getProperty(14), 27, x + container.getProperty(14) + titleWidth + 2, 11);
                        Gui.drawIcon(x + (container.getProperty(14) << 1) + titleWidth + 2, 27, 337);
                        Gui.drawString(title, 0, title.length(), x + container.getProperty(14) + 2, 27, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(x + container.getProperty(14), 38, x + width - (container.getProperty(14) << 1) - 1, height - 38 - container.getProperty(17));
                        graphics.setColor(0);
                        graphics.fillRect(x + container.getProperty(14) + 1, 39, x + width - (container.getProperty(14) << 1) - 2, height - 38 - container.getProperty(17) - 1);
                    }
                }
            }
            else
            {
                // Overlays draw a panel behind the items. A timed message on a level past index 0
                // also draws the countdown across the top, with the clip widened to the screen and
                // restored afterwards. Time left is 4000 minus timerTicks, drawn at y 20 on
                // screens over 128 px and at y 5 otherwise.
                GameState.drawPanel(x, y, width, height, (byte) 0);

                if (container.kind == 4 && GameState.timerState == 2 && selectedIndex > 0 && GameState.timerCode != 164)
                {
                    graphics.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);
                    GameState.drawTimer(Gui.screenWidth >> 1, Gui.screenHeight > 128 ? 20 : 5, Gui.screenWidth - 30, 25, 4000, 4000 - GameState.timerTicks);
                    graphics.setClip(x, y, width, height);
                }
            }

            if (container.kind != 4 && container.kind != 5)
            {
                graphics.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);

                // Bottom strip for full menus: icon 321 every 44 px along the last row.
                for (int tileX = 0; tileX < Gui.screenWidth; tileX += 44)
                {
                    Gui.drawIcon(tileX, Gui.screenHeight - 1, 321);
                }
            }

            return false;
        }
        else if (part == 10)
        {
            if (container.kind == 5 || container.kind == 3)
            {
                return false;
            }
            else
            {
                // The selection bar is at least 21 px tall and is centred on shorter items: an
                // item 15 px high at y 100 gives barY 98 and barH 21.
                int barY = 1 + (height < 21 ? y - ((21 - height) >> 1) : y);
                int barH = height < 21 ? 21 : height;
                graphics.setClip(x, barY, width, barH);
                String text = null;

                // Only the selected item's text is taken, in font 23 style 3; the measuring and
                // drawing below use it.
                if (item == container.getSelected())
                {
                    Gui.setFont(23, 3);
                    text = item.getText();
                }

                // Bar width is the text width plus 5, centred in the item. Text 60 px wide in a
                // 176 px item gives barW 65 and barX x + 55.
                int barW = Gui.measureText(Gui.currentFont(), text, 0, text.length()) + 5;
                int barX = x + ((width - barW) >> 1);

                // A locked level (kind 1, not visible) widens the bar 11 px to the left to make
                // room for the lock icon drawn at barX + 6.
                if (container.kind == 1 && !item.visible)
                {
                    barW += 11;
                    barX -= 11;
                }

                // Left cap, then a middle tiled every 23 px and clipped to the bar, then the right
                // cap at barX + barW with the clip back at item width.
                Gui.drawIcon(barX - 7, barY + (barH >> 1), 339);
                graphics.setClip(barX, barY, barW, barH);

                for (int tileX = barX; tileX < barX + barW; tileX += 23)
                {
                    Gui.drawIcon(tileX, barY + (barH >> 1), 340);
                }

                graphics.setClip(x, barY, width, barH);
                Gui.drawIcon(barX + barW, barY + (barH >> 1), 341);

                if (container.kind == 1 && !item.visible)
                {
                    Gui.drawIcon(barX + 2 + 4, barY + ((barH - 11) >> 1) - 1, 338);
                }

                Gui.drawString(text, 0, text.length(), x + (width >> 1), barY + (barH >> 1) - 1, Graphics.HCENTER | Graphics.VCENTER);
                return false;
            }
        }
        else
        {
            if (part == 8)
            {
                if (container.kind != 5)
                {
                    if (container.kind != 3)
                    {
                        ;
                    }
                }
                else if (item == container.getFocused())
                {
                    // Overlay items draw only the focused entry's text, centred, in font 23 style
                    // 3.
                    Gui.setFont(23, 3);
                    String text = item.getText();
                    Gui.drawString(text, 0, text.length(), x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    return false;
                }
            }

            // Markers on the main menu and level list: icon 319 at the top of part 6 and icon 318
            // at the bottom of part 7, each clipped to its area.
            if (part == 6 && (container.kind == 0 || container.kind == 1))
            {
                graphics.setClip(x, y - 2, width, height);
                Gui.drawIcon(x + (width >> 1), y + 4 - 2, 319);
                return false;
            }
            else if (part == 7 && (container.kind == 0 || container.kind == 1))
            {
                graphics.setClip(x, y + 4, width, height);
                Gui.drawIcon(x + (width >> 1), y + 4 + height - 5, 318);
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Routes a key. While a menu is current it goes to handleKey and then the container. Otherwise
     * it is ignored during the splash, handled by handleRawKey in play and by Stage in state 5.
     */
    public final void handleKeyPress(int key)
    {
        if (this.currentMenu != null)
        {
            if (this.handleKey(key, this.currentMenu))
            {
                return;
            }

            this.currentMenu.dispatchKey(key);
        }
        else
        {
            if (this.screenState == 2)
            {
                return;
            }

            if (this.screenState == 4)
            {
                handleRawKey(key);
            }
            else if (this.screenState == 5)
            {
                Stage.handleKey(key);
            }
        }
    }

    /**
     * Per-frame logic. Without a current menu, or with a message box up while pendingPause is set,
     * state 4 runs getStatus, state 5 runs Stage.update and state 2 returns 0. With a menu it lays
     * out and updates the items. For a timed message on a level past index 0 it adds Gui.frameTime
     * to GameState.timerTicks, firing action 44 and resetting once the total passes 4000. It
     * returns 0 apart from what getStatus or Stage.update return.
     */
    public final int update(int arg)
    {
        // A kind-4 message still on screen is bypassed once pendingPause is set. In state 4,
        // getStatus then opens the pause screen.
        if (this.currentMenu == null || pendingPause && this.currentMenu.kind == 4)
        {
            if (this.screenState == 2)
            {
                return 0;
            }

            if (this.screenState == 4)
            {
                return getStatus(arg);
            }

            if (this.screenState == 5)
            {
                return Stage.update();
            }
        }
        else
        {
            this.currentMenu.arrange();
            this.currentMenu.updateItems();

            if (this.currentMenu.kind != 4 || GameState.timerState != 2 || GameState.timerCode == 164 || selectedIndex <= 0)
            {
                if (this.currentMenu.kind != 0)
                {
                    ;
                }
            }
            else
            {
                GameState.timerTicks += Gui.frameTime;

                if (GameState.timerTicks > 4000)
                {
                    GameState.timerTicks = 0;
                    Gui.screen.handleAction(44);
                }
            }
        }

        return 0;
    }

    /**
     * Draws one frame. In the splash state it loads the first image or paints the background and
     * the centred image, advancing after splashTime. Otherwise phase 1 lets the state act first:
     * in play a non-zero GameState.nextCommand ends the frame with that value, and in state 5 a
     * non-zero Stage.render does the same. Then the current menu is painted unless in state 5.
     * Phase 2 draws the loading bar except in states 1 and 2.
     */
    public final int runFrame(int arg, int phase)
    {
        graphics = Gui.getGraphics();

        if (this.screenState == 2)
        {
            // -2 is the value command 1 sets, so the first splash frame only loads "/vive.png" and
            // draws nothing.
            if (this.imageIndex < -1)
            {
                this.loadImage(false);
            }
            else
            {
                graphics.setColor(this.imageIndex == 0 ? this.readBackgroundColor() : whiteColor);
                graphics.fillRect(0, 0, Gui.screenWidth, Gui.screenHeight);
                this.drawBackgroundImage();

                // Each splash image stays for splashTime ms. When loading the next one fails,
                // loadImage switches to the menus.
                if (System.currentTimeMillis() - this.lastImageTime > splashTime)
                {
                    this.loadImage(false);
                }
            }

            return 0;
        }
        else
        {
            if (phase == 1)
            {
                int result;

                if (this.screenState == 4)
                {
                    // In game, a non-zero command from GameState is returned at once and skips the
                    // container paint for this frame.
                    if ((result = GameState.nextCommand()) != 0)
                    {
                        return result;
                    }
                }
                else if (this.screenState != 3)
                {
                    if (this.screenState == 5 && (result = Stage.render()) != 0)
                    {
                        return result;
                    }
                }

                if (this.currentMenu != null && this.screenState != 5)
                {
                    this.currentMenu.paint();
                }
            }
            else if (phase == 2 && this.screenState != 1 && this.screenState != 2)
            {
                this.drawProgressBar();
            }

            return 0;
        }
    }

    /**
     * Draws one soft key by type. Type 1 is icon 319 or 318 chosen by anchor, type 2 is icon 269
     * shown only in game modes 1 and 2, and any other type is the text in font 23 style 3. In full
     * menus (state 3, not kinds 4 or 5) the text sits on a 14 px band running from the screen edge
     * to the far side of the text, capped by icon 322 for a left-anchored key or 323 otherwise.
     */
    public final void drawSoftKey(int softKey, String text, int type, int x, int y, int anchor)
    {
        if (type == 1)
        {
            // Only anchor 0 or TOP picks icon 319. Other anchors, such as BOTTOM, pick 318.
            Gui.drawAnchoredIcon(x, y, anchor, (anchor | Graphics.TOP) == Graphics.TOP ? 319 : 318);
        }
        else if (type == 2)
        {
            if (GameState.gameMode != 1 && GameState.gameMode != 2)
            {
                return;
            }

            Gui.drawAnchoredIcon(x, y, anchor, 269);
        }
        else
        {
            Gui.setFont(23, 3);
            int textWidth = Gui.measureText(Gui.currentFont(), text, 0, text.length());

            if (this.screenState == 3 && this.menu.kind != 5 && this.menu.kind != 4)
            {
                if ((Gui.getSoftKeyAnchor(softKey) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.LEFT)
                {
                    graphics.setColor(3882075);
                    graphics.fillRect(0, Gui.screenHeight - 1 - 14, x + textWidth, 14);
                    graphics.setColor(7172250);
                    graphics.drawLine(0, Gui.screenHeight - 1 - 14, x + textWidth - 1, Gui.screenHeight - 1 - 14);
                    Gui.drawIcon(x + textWidth, Gui.screenHeight - 1, 322);
                }
                else
                {
                    graphics.setColor(3882075);
                    graphics.fillRect(x - textWidth, Gui.screenHeight - 1 - 14, Gui.screenWidth - x + textWidth, 14);
                    graphics.setColor(7172250);
                    graphics.drawLine(x - textWidth + 1, Gui.screenHeight - 1 - 14, Gui.screenWidth, Gui.screenHeight - 1 - 14);
                    Gui.drawIcon(x - textWidth, Gui.screenHeight - 1, 323);
                }
            }

            Gui.drawString(text, 0, text.length(), x, y, anchor);
        }
    }

    /**
     * Matches the 14 px soft-key band height used in drawSoftKey.
     */
    public static int getSoftKeyHeight()
    {
        return 14;
    }

    /**
     * Handles commands 1 and 3. Command 1 resets the game mode, frees resources 5, 22, 23 and 24,
     * builds the sine table and opens command 1, the splash. Command 3 pauses. In play it only
     * sets pendingPause. In menus it remembers the screen to come back to, stops sound and shows
     * screen 24, leaving the first-run prompts, the language picker and screen 24 itself
     * untouched.
     */
    public final void handleCommand(int command)
    {
        if (command == 1)
        {
            GameState.gameMode = 0;
            resetState();
            Gui.openScreen(1);
        }

        if (command == 3)
        {
            if (this.screenState == 4)
            {
                pendingPause = true;
                return;
            }

            if (this.screenState != 3 || this.menu.kind == 19 || this.menu.kind == 6 || this.menu.kind == 7 || this.menu.kind == 24)
            {
                return;
            }

            // Screens restyled to a shared kind map back to their ids: kind 0 to 23, 1 to 25, 2 to
            // 26, and 3 to 40 after SettingsItem.saveSettings. Any other kind is used as the
            // screen id.
            pendingScreen = this.menu.kind;

            switch (pendingScreen)
            {
                case 0:
                    pendingScreen = 23;
                    break;
                case 1:
                    pendingScreen = 25;
                    break;
                case 2:
                    pendingScreen = 26;
                    break;
                case 3:
                    SettingsItem.saveSettings();
                    pendingScreen = 40;
                    break;
                default:
                    break;
            }

            Gui.stopSound();
            this.buildMenu(24);
        }
    }

    /**
     * Runs one step of a multi-step command and returns the step that follows, 0 when the command
     * is done. The loading sequences return -1 for a step they do not know. Steps 100 to 199
     * belong to handleLevelCommand, and commands 8, 51 and 50 hand those steps over and resume
     * play at 199.
     */
    public final int dispatchCommand(int command, int step)
    {
        switch (command)
        {
            // Startup: a saved language byte within range applies that language and opens command
            // 2. Otherwise resources are freed and step 1 shows the first-run picker 19.
            case 0:
                if (step == 0)
                {
                    byte[] savedLanguage;

                    if ((savedLanguage = Gui.loadBytes("swlang")) != null && savedLanguage[0] >= 0 && savedLanguage[0] < Gui.getLanguageCount())
                    {
                        Gui.setLanguage(savedLanguage[0]);
                        Gui.openScreen(2);
                    }
                    else
                    {
                        Gui.freeResources();
                        Gui.freeResource(15);
                        return 1;
                    }
                }
                else if (step == 1)
                {
                    this.buildMenu(19);
                }

                return 0;
            // Splash: step 1 sets imageIndex to -2 and enters state 2 so runFrame starts the
            // images. Step 2 loads the text resources and the saved progress.
            case 1:
                if (step == 0)
                {
                    return 1;
                }

                if (step == 1)
                {
                    this.imageIndex = -2;
                    this.screenState = 2;
                    return 2;
                }

                if (step == 2)
                {
                    this.resetScreen();
                    loadProgress();
                }

                return 0;
            // Language chosen: step 0 loads resources 18, 16 and 17. Step 1 saves the focus index
            // in "swlang", applies it and frees those resources. Step 2 goes on to the sound
            // prompt on first run, or back to options.
            case 2:
                if (step == 0)
                {
                    Gui.loadResource(18);
                    Gui.loadResource(16);
                    Gui.loadResource(17);
                    return 1;
                }

                if (step == 1)
                {
                    if (this.currentMenu != null)
                    {
                        int language = this.currentMenu.focusIndex;
                        Gui.saveBytes("swlang", new byte[]
                        {
                            (byte) language
                        });
                        Gui.setLanguage(language);
                    }

                    Gui.freeResource(18);
                    Gui.freeResource(16);
                    Gui.freeResource(17);
                    return 2;
                }

                if (step == 2)
                {
                    // With no menu, as when startup found a saved language, step 1 saved nothing
                    // and the sound prompt follows, just as after the first-run picker.
                    if (this.currentMenu == null || this.currentMenu.kind == 19)
                    {
                        this.currentMenu = null;
                        this.buildMenu(21);
                    }
                    else
                    {
                        this.buildMenu(27);
                    }

                    return 0;
                }

                return 0;
            // Sound prompt answer: command 3 turns sound on and plays sound 0, command 4 turns it
            // off, and then the vibration prompt follows.
            case 3:
            case 4:
                if (step == 0)
                {
                    Gui.setSoundOn(command == 3);

                    if (Gui.isSoundOn())
                    {
                        Gui.playSound(0);
                    }

                    return 1;
                }

                if (step == 1)
                {
                    this.buildMenu(22);
                    return 0;
                }

                break;
            case 5:
            case 6:
                break;
            // Back from the interruption screen: rebuilds the remembered screen, then starts sound
            // 20.
            case 60:
                if (step == 0)
                {
                    pendingPause = false;
                    this.buildMenu(pendingScreen);
                    return 1;
                }

                if (step == 1)
                {
                    Gui.playSound(20, -1);
                    return 0;
                }

                return 0;
            // End of play: step 0 stops sound and reloads the text resources. Step 1 returns to
            // menu state and chooses the screen by outcome.
            case 7:
                if (step == 0)
                {
                    Gui.stopSound();
                    this.resetScreen();
                    return 1;
                }

                if (step == 1)
                {
                    this.screenState = 3;
                    pendingPause = false;

                    // GameState.outcome 1 shows the results screen (53). Outcome 2 shows the
                    // settings screen, or the level list in hard mode. Any other value returns to
                    // the main menu.
                    if (GameState.outcome == 1)
                    {
                        this.buildMenu(53);
                    }
                    else if (GameState.outcome == 2)
                    {
                        if (!GameState.hardMode)
                        {
                            this.buildMenu(40);
                        }
                        else
                        {
                            this.inGame = false;
                            this.buildMenu(25);
                        }
                    }
                    else
                    {
                        this.inGame = false;
                        this.buildMenu(23);
                    }

                    Gui.playSound(20, -1);
                    return 0;
                }

                return 0;
            // Start or resume a level. Command 51 first loads resource 19. Both commands then run
            // the level-loading steps from 100, and their final 199 becomes step 1 here. Step 1
            // starts GameState on first entry or resumes it, switches to the play view and starts
            // the level music unless a pause is already pending.
            case 8:
            case 51:
                if (step == 0)
                {
                    Gui.stopSound();

                    if (command == 51)
                    {
                        this.switchStageResources(false);
                    }

                    return 100;
                }
                else if (step >= 100 && step < 200)
                {
                    int next;

                    if ((next = handleLevelCommand(step)) == 199)
                    {
                        next = 1;
                    }

                    return next;
                }
                else
                {
                    if (step == 1)
                    {
                        if (!this.inGame)
                        {
                            this.inGame = true;
                            pendingPause = false;
                            GameState.start();
                        }
                        else
                        {
                            GameState.resume();
                        }

                        this.screenState = 4;
                        this.showGameScreen();

                        if (!pendingPause)
                        {
                            // The modulo lets levelMusic be shorter than the level list.
                            Gui.playSound(levelMusic[selectedIndex % levelMusic.length], -1);
                        }

                        return 0;
                    }

                    return 0;
                }
            case 9:
                // The load steps live in handleLoadCommand.
                return handleLoadCommand(step);
            case 10:
                // GameState.dirty is cleared before every resume step.
                GameState.dirty = false;
                return handleResumeCommand(step);
            case 16:
                // Progress is reset to defaults and saved. saveProgress sets hasSaveData, so the
                // flag is cleared afterwards, which makes the difficulty screen take the no-save
                // path through action 46.
                resetProgress();
                saveProgress();
                hasSaveData = false;
                this.inGame = false;
                this.buildMenu(42);
                return 0;
            // Sound toggle from options: flips sound and relabels the focused item with string 79
            // or 80, keeping its icon. Turning sound on plays sound 0, and step 1 then starts
            // sound 20 unless a pause is pending.
            case 17:
                this.currentMenu.getFocused();

                if (step == 0)
                {
                    Gui.setSoundOn(!Gui.isSoundOn());
                    MenuItem soundItem = this.currentMenu.getFocused();
                    soundItem.setText(Gui.getString(Gui.isSoundOn() ? 79 : 80), soundItem.layout.icon);

                    if (Gui.isSoundOn())
                    {
                        Gui.playSound(0);
                        return 1;
                    }
                }
                else if (step == 1)
                {
                    if (!pendingPause)
                    {
                        Gui.playSound(20, -1);
                    }

                    return 0;
                }

                return 0;
            // Language menu from options. When the locale table is missing, step 0 loads resource
            // 15 and step 1 frees resources. Screen 20 is built on the step after, or at once when
            // the table is already loaded.
            case 20:
                if (Gui.getLocales() == null && step == 0)
                {
                    Gui.loadResource(15);
                    return 1;
                }

                if (step == 1)
                {
                    Gui.freeResources();
                    Gui.freeResource(15);
                    return 2;
                }

                this.buildMenu(20);
                return 0;
            case 29:
            case 30:
                this.buildMenu(command);
                return 0;
            // Level finished: the next level unlocks only when the one just played is the highest
            // open level and not the last. With progressLevel 5, finishing index 4 raises it to 6,
            // while replaying index 2 changes nothing. Progress is saved either way.
            case 47:
                if (step == 0)
                {
                    if (selectedIndex < levelCount - 1 && selectedIndex + 1 == progressLevel)
                    {
                        ++progressLevel;
                    }

                    saveProgress();
                    return 1;
                }

                if (step == 1)
                {
                    this.inGame = false;

                    // Finishing the last level starts Stage sequence 1 through command 49 instead
                    // of returning to the list.
                    if (selectedIndex == levelCount - 1)
                    {
                        Stage.stageIndex = 1;
                        Gui.openScreen(49);
                    }
                    else
                    {
                        this.buildMenu(25);
                    }

                    return 0;
                }

                return 0;
            // Enter the Stage sequence: step 0 frees resources 7 and 19 and reloads the text set.
            // Step 1 switches to state 5 with no menu and lets Stage.advance begin at stageIndex.
            case 49:
                if (step == 0)
                {
                    Gui.stopSound();
                    this.switchStageResources(true);
                    return 1;
                }

                if (step == 1)
                {
                    this.screenState = 5;
                    this.currentMenu = null;
                    Stage.advance();
                    Gui.playSound(20, -1);
                    return 0;
                }

                return 0;
            // Return from a stage into play. It loads resource 19 and runs the level-loading
            // steps, where 103 jumps to 105, so the level's resources are neither freed nor
            // reloaded. At 199 it resumes GameState in mode 1, or keeps mode 8, and plays the
            // level music only if sound is on.
            case 50:
                switch (step)
                {
                    case 0:
                        this.switchStageResources(false);
                        return 100;
                    case 100:
                    case 101:
                    case 102:
                    case 105:
                    case 106:
                        return handleLevelCommand(step);
                    case 103:
                        return 105;
                    case 199:
                        Gui.refresh();
                        this.screenState = 4;
                        GameState.loaded = false;
                        GameState.resume();

                        if (GameState.gameMode != 8)
                        {
                            GameState.gameMode = 1;
                        }

                        Gui.setSoftKey(0, Gui.getString(99), 1);
                        Gui.setSoftKey(1, Gui.getString(103), 2);

                        if (Gui.isSoundOn())
                        {
                            Gui.playSound(levelMusic[selectedIndex % levelMusic.length], -1);
                        }

                        return 0;
                    default:
                        return -1;
                }
            // Stage sequence finished: loads resource 19, resets screen resources, then shows high
            // scores screen 15 in menu state.
            case 52:
                if (step == 0)
                {
                    this.switchStageResources(false);
                    return 1;
                }

                if (step == 1)
                {
                    Gui.stopSound();
                    this.resetScreen();
                    return 2;
                }

                if (step == 2)
                {
                    this.screenState = 3;
                    this.buildMenu(15);
                    Gui.playSound(20, -1);
                    return 0;
                }

                return 0;
            // Opens the in-game menu 32 one step later and stops sound.
            case 56:
                if (step == 0)
                {
                    return 1;
                }

                if (step == 1)
                {
                    this.buildMenu(32);
                    Gui.stopSound();
                    return 0;
                }

                return 0;
            // Resume from the in-game menu: after two empty steps the play view returns, then the
            // level music starts unless a new pause is pending.
            case 57:
                if (step == 0)
                {
                    return 1;
                }

                if (step == 1)
                {
                    return 2;
                }

                if (step == 2)
                {
                    this.showGameScreen();
                    return 3;
                }

                if (step == 3)
                {
                    if (!pendingPause)
                    {
                        Gui.playSound(levelMusic[selectedIndex % levelMusic.length], -1);
                    }

                    return 0;
                }

                return 0;
            // Difficulty chosen from options with save data: the focus index is saved at once,
            // then options are rebuilt.
            case 58:
                if (step == 0)
                {
                    // The three items on screen 42 are difficulties 0..2 in order.
                    GameState.difficulty = (byte) this.currentMenu.focusIndex;
                    saveProgress();
                    return 1;
                }

                if (step == 1)
                {
                    this.buildMenu(27);
                    return 0;
                }

                this.currentMenu.getFocused();
                return 0;
            // Vibration toggle: flips it, relabels the focused item with string 81 or 82, and
            // calls Gui.vibrate(1000) when it is turned on.
            case 59:
                if (step == 0)
                {
                    Gui.setVibrationOn(!Gui.isVibrationOn());
                    MenuItem vibrationItem = this.currentMenu.getFocused();
                    vibrationItem.setText(Gui.getString(Gui.isVibrationOn() ? 81 : 82), vibrationItem.layout.icon);

                    if (Gui.isVibrationOn())
                    {
                        Gui.vibrate(1000);
                    }
                }

                return 0;
            default:
                return 0;
        }

        // Commands 5 and 6 end the first-run prompts here: 5 turns vibration on and 6 turns it
        // off, then the main menu opens with sound 20.
        Gui.setVibrationOn(command == 5);
        this.screenState = 3;
        this.buildMenu(23);
        Gui.playSound(20, -1);
        return 0;
    }

    /**
     * Carries out a menu item's action. Some numbers open the matching command through
     * Gui.openScreen, screen ids rebuild the container, and the rest are handled inline. Actions
     * not listed do nothing.
     */
    public final void handleAction(int action)
    {
        switch (action)
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
            case 20:
            case 30:
            case 47:
            case 49:
            case 58:
            case 59:
                Gui.openScreen(action);
                return;
            // Start the selected level. If Stage.stageTable has a row whose first column equals
            // selectedIndex, its second column picks a Stage sequence shown with the hint before
            // play. Otherwise command 8 starts play directly.
            case 11:
                this.inGame = false;
                Gui.refresh();
                byte stage;

                for (stage = 0; stage < Stage.stageTable.length; ++stage)
                {
                    if (selectedIndex == Stage.stageTable[stage][0])
                    {
                        Stage.stageIndex = Stage.stageTable[stage][1];
                        Stage.showHint = true;
                        Gui.openScreen(49);
                        break;
                    }
                }

                if (stage >= Stage.stageTable.length)
                {
                    Stage.showHint = false;
                    Gui.openScreen(8);
                }

                return;
            // Continue after a pause or interruption: in play command 57 resumes, and in menus
            // command 60 rebuilds the remembered screen.
            case 12:
                pendingPause = false;

                if (this.screenState == 4)
                {
                    Gui.openScreen(57);
                }
                else if (this.screenState == 3)
                {
                    Gui.openScreen(60);
                }

                Gui.refresh();
                return;
            case 13:
                Gui.quit();
                return;
            case 23:
                // Action 23 also drops the splash image before falling through to build the main
                // menu.
                this.currentImage = null;
            case 14:
            case 15:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 53:
            case 54:
                this.buildMenu(action);
                return;
            case 18:
                return;
            // Message answered: a running timed choice moves to timerState 3, and a no answer or a
            // timeout also stops the timer. Then the next queued message or play follows.
            case 43:
            case 44:
                if (GameState.timerState == 2)
                {
                    GameState.timerState = 3;
                }

                if (action == 44)
                {
                    GameState.timerRunning = false;
                }

                this.popPending();
                return;
            // Action 45 comes from the level list, so the focus index is the level index.
            case 45:
                selectedIndex = (byte) this.menu.focusIndex;
                this.buildMenu(26);
                return;
            case 46:
                // Without save data, choosing a difficulty on screen 42 leads straight to the
                // level list.
                GameState.difficulty = (byte) this.menu.focusIndex;
                this.buildMenu(25);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the "swat" record. The layout is: [0] progressLevel, [1] difficulty, [2] flagA, [3]
     * flagB, [4..6] medalsA, [7..9] medalsB, then levelCount level flags, five option bytes and a
     * final coins byte. With 16 levels that is 32 bytes, matching saveProgress.
     */
    private static void loadProgress()
    {
        byte[] data;

        if ((data = Gui.loadBytes("swat")) != null)
        {
            try
            {
                int offset = 0;
                progressLevel = data[offset++];

                // A record with more than the two starting levels counts as saved progress.
                if (progressLevel > 2)
                {
                    hasSaveData = true;
                }

                // Clamped so the level list never builds more than levelCount rows.
                if (progressLevel > levelCount)
                {
                    progressLevel = levelCount;
                }

                GameState.difficulty = data[offset++];
                GameState.flagA = data[offset++];
                GameState.flagB = data[offset++];
                GameState.medalsA[0] = data[offset++];
                GameState.medalsA[1] = data[offset++];
                GameState.medalsA[2] = data[offset++];
                GameState.medalsB[0] = data[offset++];
                GameState.medalsB[1] = data[offset++];
                GameState.medalsB[2] = data[offset++];

                for (int level = 0; level < levelCount; ++level)
                {
                    GameState.levelFlags[level] = data[offset++];
                }

                // High scores come from the separate "hisc" record, read as unsigned bytes 0 to
                // 255; without that record the scores stay as they are.
                byte[] records = Gui.loadBytes("hisc");

                if (records != null)
                {
                    for (int level = 0; level < levelCount - 1; ++level)
                    {
                        GameState.highScores[level] = (short) (records[level] & 255);
                    }
                }

                for (int option = 0; option < 5; ++option)
                {
                    GameState.optionFlags[option] = data[offset++] == 1;
                }

                GameState.coins = data[offset];
                return;
            }
            catch (Exception e)
            {
                // A short or damaged record stops loading where it failed and keeps the fields
                // read so far.
                return;
            }
        }
        else
        {
            // With no record yet, progress starts from the defaults.
            resetProgress();
        }
    }

    /**
     * Writes progress to "swat" in the order loadProgress reads it: 10 fixed bytes, levelCount
     * level flags, five option bytes and coins, 32 bytes in all. It then sets hasSaveData and
     * writes one byte per high score to "hisc", keeping only the low 8 bits, so 300 is stored as
     * 44.
     */
    private static void saveProgress()
    {
        int size = 10 + levelCount;
        size += 6;
        byte[] data = new byte[size];
        int offset = 0;
        data[offset++] = progressLevel;
        data[offset++] = GameState.difficulty;
        data[offset++] = GameState.flagA;
        data[offset++] = GameState.flagB;
        data[offset++] = GameState.medalsA[0];
        data[offset++] = GameState.medalsA[1];
        data[offset++] = GameState.medalsA[2];
        data[offset++] = GameState.medalsB[0];
        data[offset++] = GameState.medalsB[1];
        data[offset++] = GameState.medalsB[2];

        for (int level = 0; level < levelCount; ++level)
        {
            data[offset++] = GameState.levelFlags[level];
        }

        for (int option = 0; option < 5; ++option)
        {
            data[offset++] = (byte) (GameState.optionFlags[option] ? 1 : 0);
        }

        data[offset] = GameState.coins;
        Gui.saveBytes("swat", data);
        hasSaveData = true;
        byte[] records = new byte[levelCount - 1];

        for (int level = 0; level < levelCount - 1; ++level)
        {
            records[level] = (byte) GameState.highScores[level];
        }

        Gui.saveBytes("hisc", records);
    }

    /**
     * Defaults are two open levels, difficulty 0, no medals or coins, and all five options on.
     */
    private static final void resetProgress()
    {
        progressLevel = 2;
        GameState.difficulty = 0;
        GameState.flagA = 0;
        GameState.flagB = 0;
        GameState.medalsA[0] = 0;
        GameState.medalsA[1] = 0;
        GameState.medalsA[2] = 0;
        GameState.medalsB[0] = 0;
        GameState.medalsB[1] = 0;
        GameState.medalsB[2] = 0;

        for (byte level = 0; level < levelCount; ++level)
        {
            GameState.levelFlags[level] = 0;
        }

        for (byte option = 0; option < 5; ++option)
        {
            GameState.optionFlags[option] = true;
        }

        GameState.coins = 0;

        for (byte level = 0; level < levelCount - 1; ++level)
        {
            GameState.highScores[level] = 0;
        }
    }

    /**
     * Loading bar for phase 2: clears the screen, draws a framed bar centred on it and fills
     * barWidth * animStep / 10 - 2 px. With barWidth 144 and step 5 that is 70 px, while step 0
     * gives a negative width and fills nothing. The step then advances and wraps from 10 back to
     * 0, so the bar fills over 11 calls.
     */
    private void drawProgressBar()
    {
        graphics.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Gui.screenWidth, Gui.screenHeight);
        graphics.setClip((Gui.screenWidth - barWidth) / 2, (Gui.screenHeight - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(7106714);
        graphics.fillRect((Gui.screenWidth - barWidth) / 2, (Gui.screenHeight - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(0);
        graphics.fillRect((Gui.screenWidth - barWidth) / 2 + 1, (Gui.screenHeight - barHeight) / 2 + 1, barWidth - 2, barHeight - 2);
        graphics.setColor(3816539);
        graphics.fillRect((Gui.screenWidth - barWidth) / 2 + 1, (Gui.screenHeight - barHeight) / 2 + 1, barWidth * this.animStep / 10 - 2, barHeight - 2);
        graphics.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);
        ++this.animStep;

        if (this.animStep > 10)
        {
            this.animStep = 0;
        }
    }

    /**
     * Loads the next splash image and records the time. The first call after command 1 moves
     * imageIndex from -2 to -1 and loads "/vive.png", and later calls load "/d0.png", "/d1.png"
     * and so on. When createImage fails, as it does once the numbered files run out, the splash
     * ends: menu state is set and command 0 opens.
     */
    private void loadImage(boolean firstImage)
    {
        try
        {
            String path;

            if (firstImage)
            {
                path = "/d0.png";
            }
            else
            {
                ++this.imageIndex;

                if (this.imageIndex == -1)
                {
                    path = "/vive.png";
                }
                else
                {
                    path = imagePathPrefix + String.valueOf(this.imageIndex) + ".png";
                }

                this.lastImageTime = System.currentTimeMillis();
            }

            this.currentImage = Image.createImage(path);

            if (this.currentImage != null)
            {
                return;
            }
        }
        catch (Exception e)
        {
        }

        this.screenState = 3;
        Gui.openScreen(0);
        this.currentImage = null;
    }

    private void drawBackgroundImage()
    {
        graphics.drawImage(this.currentImage, Gui.screenWidth >> 1, Gui.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Resume a saved game. Step 0 loads resources 8, 11, 9 and 10 and resets GameState. The level
     * steps follow, with 103 jumping to 105 as in command 50. Step 199 resumes play in mode 1,
     * clearing the stored save when it came from mode 5.
     */
    private int handleResumeCommand(int step)
    {
        switch (step)
        {
            case 0:
                Gui.loadResource(8);
                Gui.loadResource(11);
                Gui.loadResource(9);
                Gui.loadResource(10);
                GameState.reset();
                return 100;
            case 100:
            case 101:
            case 102:
            case 105:
            case 106:
                return handleLevelCommand(step);
            case 103:
                return 105;
            case 199:
                Gui.refresh();
                GameState.loaded = false;
                GameState.resume();

                if (GameState.gameMode == 5)
                {
                    GameState.clearSave();
                }

                GameState.gameMode = 1;
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Rebuild a level from a save: load the text set and reset, free the level resource, feed its
     * data to GameState.load at the current map position in game mode 5, load the resource again,
     * then free the support resources and set GameState.stateReady.
     */
    private int handleLoadCommand(int step)
    {
        switch (step)
        {
            case 0:
                loadTextSet();
                GameState.reset();
                return 1;
            case 1:
                Gui.freeResource(levelResourceIds[selectedIndex]);

                if (GameState.gameMode == 5)
                {
                    return 2;
                }

                return 3;
            case 2:
                GameState.load(Gui.loadData(levelResourceIds[selectedIndex]), GameState.mapX, GameState.mapY);
                return 3;
            case 3:
                Gui.loadResource(levelResourceIds[selectedIndex]);
                return 4;
            case 4:
                Gui.freeResource(8);
                Gui.freeResource(11);
                Gui.freeResource(9);
                Gui.freeResource(14);
                Gui.freeResource(10);
                GameState.stateReady = true;
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Level-loading steps shared by commands 8, 51, 50 and 10, each returning the next step. Step
     * 100 resets and loads the text set plus resources 6, 7 and 16. Steps 101 and 102 pass
     * through, 103 frees, and 104 configures GameState for selectedIndex and loads. Steps 105 and
     * 106 free the eight text-set resources, and 199 means done.
     */
    private int handleLevelCommand(int step)
    {
        switch (step)
        {
            case 100:
                GameState.reset();
                loadTextSet();
                Gui.loadResource(6);
                Gui.loadResource(7);
                Gui.loadResource(16);
                return 101;
            case 101:
                return 102;
            case 102:
                return 103;
            case 103:
                short resourceId;
                // Frees the level's resource pair (id and id + 1) and resource 27. Step 104 loads
                // the same three again, so each levelResourceIds entry needs its successor id to be
                // a valid resource.
                Gui.freeResource(resourceId = levelResourceIds[selectedIndex]);
                Gui.freeResource(resourceId + 1);
                Gui.freeResource(27);
                return 104;
            case 104:
                // The level begins with an empty message queue.
                clearPending();
                GameState.begin(selectedIndex);
                GameState.cheat(selectedIndex);
                short levelResource = levelResourceIds[selectedIndex];
                GameState.showTimer = true;

                // These resource ids belong to levels 3, 11 and 12, which run without the timer
                // display.
                if (levelResource == 46 || levelResource == 48 || levelResource == 32)
                {
                    GameState.showTimer = false;
                }

                if (timedLevels != null)
                {
                    // levelLimit flags whether this level is timed, while timeLimit is set for
                    // every level whatever the flag.
                    GameState.levelLimit = timedLevels[selectedIndex];
                    // Difficulty 0, 1 or 2 gives 600000, 480000 or 360000 (two minutes less per
                    // step).
                    GameState.timeLimit = 600000 - GameState.difficulty * 2 * 60 * 1000;
                }

                GameState.bossMode = false;

                if (bossLevels[selectedIndex])
                {
                    GameState.bossMode = true;
                }

                Gui.loadResource(levelResource);
                Gui.loadResource(levelResource + 1);
                Gui.loadResource(27);
                return 105;
            case 105:
                Gui.freeResource(4);
                Gui.freeResource(2);
                Gui.freeResource(0);
                Gui.freeResource(3);
                return 106;
            case 106:
                Gui.freeResource(1);
                Gui.freeResource(14);
                Gui.freeResource(12);
                Gui.freeResource(13);
                return 199;
            default:
                return -1;
        }
    }

    /**
     * Loads the eight resources that steps 105 and 106 of handleLevelCommand free again.
     */
    private static void loadTextSet()
    {
        Gui.loadResource(4);
        Gui.loadResource(3);
        Gui.loadResource(0);
        Gui.loadResource(2);
        Gui.loadResource(1);
        Gui.loadResource(14);
        Gui.loadResource(12);
        Gui.loadResource(13);
    }

    /**
     * Resets GameState, reloads the text set and frees resources 16, 6 and 7, which step 100 of
     * the level load brings in.
     */
    private void resetScreen()
    {
        GameState.reset();
        loadTextSet();
        Gui.freeResource(16);
        Gui.freeResource(6);
        Gui.freeResource(7);
    }

    /**
     * With release it resets GameState, reloads the text set and frees resources 7 and 19; without
     * it, it only loads resource 19.
     */
    private void switchStageResources(boolean release)
    {
        if (release)
        {
            GameState.reset();
            loadTextSet();
            Gui.freeResource(7);
        }

        if (release)
        {
            Gui.freeResource(19);
            return;
        }

        Gui.loadResource(19);
    }

    /**
     * Frees resources 5, 23, 22 and 24 and rebuilds sinTable; command 1 calls it before the
     * splash.
     */
    private static void resetState()
    {
        Gui.freeResource(5);
        Gui.freeResource(23);
        Gui.freeResource(22);
        Gui.freeResource(24);
        initSinTable();
    }

    /**
     * Per-frame play step: with nothing pending it returns GameState.getProgress. A pause request
     * takes priority over queued messages and opens command 56; otherwise screen 39 shows the
     * first message. In both cases play does not advance this frame.
     */
    private int getStatus(int arg)
    {
        if (!pendingPause && !hasPending)
        {
            return GameState.getProgress();
        }
        else
        {
            if (pendingPause)
            {
                Gui.openScreen(56);
                Gui.refresh();
            }
            else if (hasPending)
            {
                this.buildMenu(39);
            }

            return 0;
        }
    }

    /**
     * In play, key 5 only requests a pause; every other key goes to GameState.
     */
    private static void handleRawKey(int key)
    {
        switch (key)
        {
            case 5:
                pendingPause = true;
                return;
            default:
                GameState.handleKey(key);
        }
    }

    /**
     * Empties all three slots, setting text to null and icon to -1, and zeroes the count.
     */
    private static void clearPending()
    {
        pendingCount = 2;

        for (byte slot = 0; slot < 3; ++slot)
        {
            pendingTexts[slot] = null;
            pendingIcons[slot] = -1;
        }

        pendingCount = 0;
        hasPending = false;
    }

    /**
     * Drops the message in slot 0: later ones shift forward and the freed tail is cleared. With
     * three queued, slots 1 and 2 move to 0 and 1, slot 2 empties and the count becomes 2, which
     * reopens screen 39 for the next message.
     */
    private void popPending()
    {
        if (pendingCount > 0)
        {
            int slot;

            for (slot = 0; slot < pendingCount - 1; ++slot)
            {
                pendingTexts[slot] = pendingTexts[slot + 1];
                pendingIcons[slot] = pendingIcons[slot + 1];
            }

            for (; slot < 3; ++slot)
            {
                pendingTexts[slot] = null;
                pendingIcons[slot] = -1;
            }

            --pendingCount;

            if (pendingCount > 0)
            {
                hasPending = true;
                this.buildMenu(39);
            }
            else
            {
                // With the queue empty, play resumes and GameState.eventId is cleared. At
                // GameState.outcome 3, a previous value of 148 opens Stage sequence 9, and any
                // other value raises event 1.
                hasPending = false;
                this.showGameScreen();
                int previousEvent = GameState.eventId;
                GameState.eventId = -1;

                if (GameState.outcome == 3)
                {
                    if (previousEvent == 148)
                    {
                        Stage.stageIndex = 9;
                        Gui.openScreen(49);
                    }
                    else
                    {
                        GameState.triggerEvent((byte) 1, -1);
                    }
                }
            }
        }
    }

    /**
     * Appends at pendingCount into the three slots. Any negative icon is stored as -1.
     */
    public static final void pushPending(String text, int icon)
    {
        // With pendingCount already 3, the write indexes past the arrays and throws
        // ArrayIndexOutOfBoundsException, so at most three messages may wait.
        int value = -1;

        if (icon >= 0)
        {
            value = icon;
        }

        hasPending = true;
        pendingTexts[pendingCount] = text;
        pendingIcons[pendingCount++] = value;
    }

    /**
     * Fills sinTable by a step-by-step rotation. Each step takes value = s / 57, lowers c by it,
     * then adds c / 57 to s, with c starting at 20520 and s at 0. Integer division truncates, so
     * the first entries are 0, 6 and 12, while s goes 0, 360, 719.
     */
    private static void initSinTable()
    {
        int cosValue = 20520;
        int index = 0;
        int sinAccumulator = 0;

        // incremental rotation that fills the table with fixed-point sine values
        while (index < 360)
        {
            int value = sinAccumulator / 57;
            cosValue -= value;
            sinAccumulator += cosValue / 57;
            sinTable[index++] = (short) value;
        }
    }

    /**
     * Cosine is sine shifted by 90 degrees with a single wrap, so angles from -90 to 629 index
     * safely: 300 reads entry 30.
     */
    public static final short cosine(int angle)
    {
        int shifted = angle + 90;
        return sinTable[shifted >= 360 ? shifted - 360 : shifted];
    }

    /**
     * Adds 720 before the modulo so negative angles down to -720 still wrap: -30 reads entry 330.
     */
    public static final int sine(int angle)
    {
        return sinTable[(angle + 720) % 360];
    }

    /**
     * Static setup. barWidth and barHeight read Gui's screen size when this class is first loaded,
     * so Gui must have those values by then.
     */
    static
    {
        debugMode = false;
        levelMusic = new int[]
        {
            21, 21, 21
        };
        showExtraItem = false;
        cheatSequence = new byte[]
        {
            2, 3, 2, 13, 17, 19, 1, 2
        };
        barWidth = Gui.screenWidth * 60 / 100;
        barHeight = Gui.screenHeight * 5 / 100 + 1;
        imagePathPrefix = "/d";
        splashTime = 3000;
        whiteColor = 16777215;
        // Progress defaults match resetProgress, with two levels open.
        progressLevel = 2;
        selectedIndex = 0;
        totalScore = 0;
        levelCount = 16;
        levelResourceIds = new short[]
        {
            56, 25, 30, 32, 34, 36, 28, 38, 40, 42, 44, 46, 48, 50, 52, 54
        };
        levelNameIds = new short[]
        {
            29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44
        };
        levelInfoIds = new short[]
        {
            56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71
        };
        timedLevels = new boolean[]
        {
            false, false, true, false, false, false, false, false, false, false, true, false, false, false, false, false
        };
        bossLevels = new boolean[]
        {
            false, false, false, false, true, true, false, true, false, true, true, false, true, false, true, true
        };
        pendingTexts = new String[3];
        pendingIcons = new int[3];
        hasPending = false;
        sinTable = new short[360];
    }
}
