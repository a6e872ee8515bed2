/*
 * Shows a scripted run of text screens from the sequence row chosen by stageIndex, each pair in it
 * giving a string id and an icon id. advance builds a one-item Container for the pair at step,
 * render paints a black background, the icon and that form, and handleKey moves step on by 2 for
 * keys 5, 7 and 15. Once the row runs out, advance clears the game flags, resets step and leaves
 * through a screen picked by stageIndex and showHint.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage
{

    public static void advance()
    {
        // Every row has an even length, so whenever step passes this test, step plus 1 is also in
        // range.
        if(step >= sequence[stageIndex].length)
        {
            GameState.loaded = false;
            GameState.choiceMade = false;
            // Row 9 restarts the game state, row 1 opens screen 52, and any other row opens 51
            // once when showHint is set, otherwise 50.
            if(stageIndex == 9)
            {
                GameState.nextStage = 1;
                GameState.setMode((byte)1, -1);
                GameState.reset();
            } else
            if(stageIndex == 1)
            {
                Gui.openScreen(52);
            } else
            if(showHint)
            {
                Gui.openScreen(51);
                showHint = false;
            } else
            {
                Gui.openScreen(50);
            }
            step = 0;
            return;
        }
        Gui.clearSoftKeys();
        Gui.setSoftKey(0, Gui.getString(100), 0);
        form = new Container();
        form.setAttribute(9, 23);
        form.addHeader("", -1, 1);
        form.setProperty(5, 0);
        form.setProperty(6, 0);
        form.setAttribute(11, 4);
        form.setAttribute(12, 4);
        form.add(new MenuItem(Gui.getString(sequence[stageIndex][step]), -1, form, -1));
        // The second entry of the pair counts as an icon only when it is above -1; render uses the
        // same test before drawing it.
        if(sequence[stageIndex][step + 1] > -1)
        {
            form.setProperty(3, 0);
            form.setProperty(4, 0);
            // With an icon, properties 16 and 17 get half the margin minus 4, for example 6 when
            // margin is 20, property 9 reserves margin plus dimension 1 of the icon size, and
            // property 11 gets what remains of span 5.
            form.setProperty(16, (margin >> 1) - 4);
            form.setProperty(17, (margin >> 1) - 4);
            form.setProperty(9, margin + Gui.getIconSize(sequence[stageIndex][step + 1], 1));
            form.setProperty(11, form.getSpan(5) - form.getProperty(9));
        } else
        {
            form.setProperty(3, 32);
            form.setProperty(4, 64);
            form.setProperty(16, margin - 4);
            form.setProperty(17, margin - 4);
        }
        Gui.showScreen(2);
        Gui.refresh();
    }

    public static int update()
    {
        return 0;
    }

    public static int render()
    {
        Graphics g = Gui.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Gui.screenWidth, Gui.screenHeight);
        if(sequence[stageIndex][step + 1] > -1)
            Gui.drawIcon(88, margin + (Gui.getIconSize(sequence[stageIndex][step + 1], 1) >> 1), sequence[stageIndex][step + 1]);
        if(form != null)
            form.paint();
        return 0;
    }

    public static void handleKey(int key)
    {
        switch(key)
        {
        case 5:
        case 7:
        case 15:
            step += 2;
            advance();
            break;
        default:
            form.dispatchKey(key);
            break;
        }
    }

    public static boolean active = false;
    private static byte step = 0;
    public static Container form = null;
    public static final byte stageTable[][] = {
        {
            1, 5
        }, {
            5, 4
        }
    };
    public static int stageIndex = 0;
    public static boolean showHint = false;
    /**
     * Chosen from screen height when the class loads: up to 160 gives 10, up to 220 gives 15, up
     * to 320 gives 20 and anything taller 25, so a height of 208 gives 15.
     */
    private static final int margin = Gui.screenHeight <= 320 ? Gui.screenHeight <= 220 ? Gui.screenHeight <= 160 ? 10 : 15 : 20 : 25;
    public static final short sequence[][] = {
        {
            189, -5
        }, {
            190, -6
        }, {
            191, -7
        }, {
            192, -8
        }, {
            193, -9
        }, {
            171, -1, 172, -1, 
            194, -10
        }, {
            195, -11
        }, {
            196, -12
        }, {
            197, -13
        }, {
            198, -14
        }, {
            199, -15
        }, {
            200, -16
        }, {
            201, -17
        }, {
            202, -18
        }, {
            203, -19
        }, {
            204, -20
        }, {
            205, -21
        }
    };

}
