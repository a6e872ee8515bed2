/*
 * Walks the main menu and each of its sub-menus on a fresh game, checking rows, focus, soft-key
 * labels and the GameState and GameMenuScreen fields they change. Each test builds its own Phone
 * with its own home folder, so saved progress never passes from one test to another. Each ends
 * with stop, except the exit test, which leaves through the menu instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MenuTest
{
    private static final int KEY_3 = '3', KEY_7 = '7', KEY_9 = '9', KEY_1 = '1';

    @Test
    public void theMainMenuKeySequenceOpensEveryLevel() throws Exception
    {
        Phone phone = new Phone().start().mainMenu();
        // UP on row 0 leaves the focus at 0.
        phone.press(Phone.UP);
        assertEquals("the focus does not wrap", 0, phone.focus());
        // DOWN, LEFT, DOWN, then '3', '7', '9', UP and DOWN on the main menu raise progressLevel
        // to 16, after which row 15 of the level list is visible.
        phone.press(Phone.DOWN, Phone.LEFT, Phone.DOWN, KEY_3, KEY_7, KEY_9, Phone.UP, Phone.DOWN);
        assertEquals((byte) 16, phone.get("GameMenuScreen", "progressLevel"));
        phone.choose(0).press(Phone.FIRE);
        assertEquals(1, phone.kind());
        Object lastLevel = phone.type("Container").getMethod("getItem", int.class).invoke(phone.menu(), 15);
        assertTrue((Boolean) phone.type("MenuItem").getField("visible").get(lastLevel));
        phone.stop();
    }

    @Test
    public void aNewGameOverSavedProgressAsksAndThenWipesIt() throws Exception
    {
        Phone phone = new Phone().start().mainMenu();
        // Clearing level 1 saves progress.
        phone.play(0).press(KEY_1, Phone.FIRE);
        assertEquals(1, phone.kind());
        // Once progress is saved, the main menu gains Continue as its first row.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList("Continue", "New game", "High scores", "Options", "Help", "About", "Exit"), phone.rows());
        // With save data, Options offers the difficulty, which is saved.
        phone.choose(3).choose(0);
        assertEquals(42, phone.kind());
        phone.choose(2);
        assertEquals(27, phone.kind());
        assertEquals((byte) 2, phone.get("GameState", "difficulty"));
        // New game over the saved data asks first (kind 28); confirming resets difficulty to 0 and
        // progressLevel to 2, then opens the difficulty chooser.
        phone.press(Phone.RIGHT_SOFT).choose(1);
        assertEquals(28, phone.kind());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(42, phone.kind());
        assertEquals((byte) 0, phone.get("GameState", "difficulty"));
        assertEquals((byte) 2, phone.get("GameMenuScreen", "progressLevel"));
        // With the save wiped, the main menu is headed by New game again.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("New game", phone.rows().get(0));
        phone.stop();
    }

    @Test
    public void highScoresListEveryLevelAfterTheFirstAndScroll() throws Exception
    {
        // High scores (kind 14) list levels 2 to 16, 15 rows in all, each at 0 on a new game.
        Phone phone = new Phone().start().mainMenu().choose(1);
        assertEquals(14, phone.kind());
        List<String> rows = phone.rows();
        assertEquals(15, rows.size());
        assertEquals("Level 2 best: 0", rows.get(0));
        assertEquals("Level 16 best: 0", rows.get(14));
        // Fourteen DOWNs move from row 0 to row 14, the last, and the container's property 2, read
        // here as its scroll offset, must then be above 0.
        for (int row = 0; row < 14; ++row)
        {
            phone.press(Phone.DOWN);
        }
        Object scroll = phone.type("Container").getMethod("getProperty", int.class).invoke(phone.menu(), 2);
        assertTrue("the list scrolled to its last row", (Integer) scroll > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.kind());
        phone.stop();
    }

    @Test
    public void optionsSwitchSoundAndVibrationAndOpenTheLanguages() throws Exception
    {
        Phone phone = new Phone().start().mainMenu().choose(2);
        // The first-run chooser left sound and vibration off; each FIRE toggles the focused
        // setting and relabels its row.
        assertEquals(Arrays.asList("Sound: off", "Vibration: off", "Language"), phone.rows());
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.call("Gui", "isSoundOn"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue((Boolean) phone.call("Gui", "isVibrationOn"));
        assertEquals(Arrays.asList("Sound: on", "Vibration: on", "Language"), phone.rows());
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.call("Gui", "isVibrationOn"));
        // Row 2 opens the language list (kind 20), and the right soft key goes back to options.
        phone.choose(2);
        assertEquals(20, phone.kind());
        assertEquals(Arrays.asList("English", "Deutsch"), phone.rows());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(27, phone.kind());
        phone.stop();
    }

    @Test
    public void helpNamesTheSoftKeyAndAboutShowsTheVersion() throws Exception
    {
        // Help (kind 30) is a text page with no left soft label, and About (kind 29) shows the
        // version text.
        Phone phone = new Phone().start().mainMenu().choose(3);
        assertEquals(30, phone.kind());
        assertTrue(phone.rows().get(0).contains("The right soft key"));
        assertNull("a text page offers no choice", phone.softKey(0));
        phone.press(Phone.RIGHT_SOFT).choose(4);
        assertEquals(29, phone.kind());
        assertTrue(phone.rows().get(0).contains("Version 1.0.0"));
        phone.stop();
    }

    @Test
    public void exitAsksAndThenEndsTheMidlet() throws Exception
    {
        // Exit asks first; the right soft key declines and returns to the main menu, and the left
        // soft key confirms and clears Gui.loop, so no stop follows.
        Phone phone = new Phone().start().mainMenu().choose(5);
        assertEquals(Arrays.asList("Are you sure?"), phone.rows());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.kind());
        phone.choose(5).press(Phone.LEFT_SOFT);
        assertNull("the frame loop has stopped", phone.get("Gui", "loop"));
    }
}
