import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the game proper, which is not part of these sources. It keeps the state
 * that the menus, the upgrade rows and the story pages read and write, and plays a level only so
 * far that they all run: FIRE or 5 scores a hit and a coin, 1 clears the level, 3 ends it, 7
 * queues a message, 9 asks a question, * raises story event 148 and # another event.
 */
public final class GameState
{
    /**
     * Upgrade levels, 0 to 6 each, bought with coins on the upgrade screen.
     */
    public static byte flagA;

    public static byte flagB;

    public static byte[] medalsA = new byte[3];

    public static byte[] medalsB = new byte[3];

    public static byte coins;

    /**
     * The difficulty, 0 to 2.
     */
    public static byte difficulty;

    public static byte[] levelFlags = new byte[16];

    public static boolean[] optionFlags = new boolean[5];

    public static short[] highScores = new short[15];

    /**
     * Counters of a level; the results multiply them. Only counts[0], the hits, moves here.
     */
    public static int[] counts = new int[13];

    public static boolean levelLimit;

    public static int timeLimit;

    public static boolean showTimer;

    public static boolean bossMode;

    public static boolean hardMode;

    public static byte gameMode;

    public static int nextStage;

    public static int mapX;

    public static int mapY;

    public static boolean loaded;

    public static boolean stateReady;

    public static boolean choiceMade;

    public static boolean dirty;

    /**
     * 2 while a question waits for its answer, 3 once it has one.
     */
    public static int timerState;

    /**
     * 164 marks a question that runs no countdown.
     */
    public static int timerCode;

    public static int timerTicks;

    public static boolean timerRunning;

    /**
     * The outcome: 0 playing, 1 cleared, 2 ended, 3 a story event, which eventId names.
     */
    public static int outcome;

    public static int eventId = -1;

    private static int level;

    /**
     * Milliseconds played.
     */
    private static int clock;

    public static void begin(int index)
    {
        level = index;
        clock = 0;
        outcome = 0;

        for (int counter = 0; counter < counts.length; ++counter)
        {
            counts[counter] = 0;
        }
    }

    /**
     * The game proper's cheats; the stand-in has none.
     */
    public static void cheat(int index)
    {
    }

    /**
     * Clears what play leaves behind; the outcome and the counts stay for the results.
     */
    public static void reset()
    {
        timerState = 0;
        timerCode = 0;
        timerTicks = 0;
        timerRunning = false;
        loaded = false;
        stateReady = false;
        choiceMade = false;
    }

    public static void start()
    {
        gameMode = 1;
    }

    public static void resume()
    {
    }

    /**
     * Level data of a stored game; the stand-in stores none.
     */
    public static void load(byte[] data, int x, int y)
    {
    }

    public static void clearSave()
    {
    }

    public static int getProgress()
    {
        clock += Gui.frameTime;

        if (levelLimit && clock > timeLimit && outcome == 0)
        {
            outcome = 2;
        }

        return 0;
    }

    public static void handleKey(int key)
    {
        switch (key)
        {
            case 7:
            case 15:
                ++counts[0];
                ++coins;
                break;
            case 11:
                outcome = 1;
                int total = counts[0] * 50 + counts[2] + counts[3] * 5 + counts[12] * 5 + counts[1] + counts[5] - counts[4] * 10 - counts[10] * 5;
                GameMenuScreen.totalScore = (short) total;
                GameMenuScreen.playerScore = (byte) counts[0];

                if (level > 0 && total > highScores[level - 1])
                {
                    highScores[level - 1] = (short) total;
                }

                break;
            case 13:
                outcome = 2;
                break;
            case 17:
                say(175);
                break;
            case 19:
                timerState = 2;
                timerCode = 0;
                say(176);
                break;
            case 8:
                outcome = 3;
                eventId = 148;
                say(177);
                break;
            case 9:
                outcome = 3;
                eventId = 1;
                say(178);
                break;
            default:
                break;
        }
    }

    /**
     * Queues string id as a message; the queue holds three.
     */
    private static void say(int id)
    {
        if (GameMenuScreen.pendingCount < 3)
        {
            GameMenuScreen.pushPending(Gui.getString(id), -1);
        }
    }

    /**
     * After event 1 play goes on.
     */
    public static void triggerEvent(byte event, int arg)
    {
        outcome = 0;
    }

    /**
     * After story 9 the level is played again from its start.
     */
    public static void setMode(byte mode, int arg)
    {
        gameMode = mode;
        begin(level);
        Gui.openScreen(50);
    }

    /**
     * Draws the level: its name (strings 29 to 44), the hits, the coins and the clock. Returns
     * command 7 once the level is cleared or ended.
     */
    public static int nextCommand()
    {
        Graphics g = Gui.getGraphics();
        g.setColor(0x102030);
        g.fillRect(0, 0, Gui.screenWidth, Gui.screenHeight);
        Gui.setFont(23, 1);
        int line = Gui.lineHeight(23);
        String[] texts = {
            Gui.getString(29 + level),
            Gui.formatString(173, new String[] { Integer.toString(counts[0]) }),
            Gui.formatString(46, new String[] { Integer.toString(coins) })
        };

        for (int row = 0; row < texts.length; ++row)
        {
            Gui.drawString(texts[row], 0, texts[row].length(), Gui.screenWidth >> 1, line * (2 * row + 1), Graphics.TOP | Graphics.HCENTER);
        }

        if (showTimer)
        {
            drawTimer(Gui.screenWidth >> 1, line * 7, Gui.screenWidth - 40, 8, timeLimit, Math.max(0, timeLimit - clock));
        }

        return outcome == 1 || outcome == 2 ? 7 : 0;
    }

    public static void drawPanel(int x, int y, int w, int h, byte style)
    {
        Graphics g = Gui.getGraphics();
        g.setColor(0x202840);
        g.fillRect(x, y, w, h);
        g.setColor(0x8088C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A bar centred on x, filled w * left / max.
     */
    public static void drawTimer(int x, int y, int w, int h, int max, int left)
    {
        Graphics g = Gui.getGraphics();
        g.setColor(0x404050);
        g.fillRect(x - (w >> 1), y, w, h);
        g.setColor(0xE0C040);
        g.fillRect(x - (w >> 1), y, w * left / max, h);
    }
}
