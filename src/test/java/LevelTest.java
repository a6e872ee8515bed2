/*
 * Drives whole levels through the Phone helper: each test starts a fresh game, walks from the main
 * menu into a level with key presses, and then checks the screen and the game's static state by
 * reflection. The private helpers story, state and hits read the text of a story page, the private
 * screenState of the current screen and the first entry of GameState.counts. Each is only
 * meaningful while the matching screen is current. Digit, star and hash keys are sent as raw
 * character codes, and what each does in play is shown only by the assertions after it. Every test
 * ends with stop so the game is shut down before the next test loads a new copy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LevelTest
{
    /**
     * Digit and symbol keys go to the host as their character codes, unlike the negative codes
     * Phone defines for the arrows, FIRE and the soft keys.
     */
    private static final int KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', KEY_9 = '9', STAR = '*', HASH = '#';

    /**
     * Reads the text of item 0 of the container in Stage.form, cast to String without checks, so a
     * story page must be showing.
     */
    private static String story(Phone phone) throws Exception
    {
        Object form = phone.get("Stage", "form");
        Object page = phone.type("Container").getMethod("getItem", int.class).invoke(form, 0);
        return (String) phone.type("MenuItem").getMethod("getText").invoke(page);
    }

    /**
     * Reads screenState from Gui.screen, which must be a GameMenuScreen or getInt throws; the
     * tests expect 5 while story text shows and 4 once play runs.
     */
    private static int state(Phone phone) throws Exception
    {
        java.lang.reflect.Field field = phone.type("GameMenuScreen").getDeclaredField("screenState");
        field.setAccessible(true);
        return field.getInt(phone.get("Gui", "screen"));
    }

    /**
     * The tests treat this first entry of GameState.counts as the hit tally: Continue keeps it and
     * Restart sets it back to 0.
     */
    private static int hits(Phone phone) throws Exception
    {
        return ((int[]) phone.get("GameState", "counts"))[0];
    }

    @Test
    public void aLevelStartsFromItsInfoAfterTheStoryHint() throws Exception
    {
        // Row 0 and FIRE pick a difficulty and open the level list (kind 1); on a new game row 2
        // is still locked while row 1 is open.
        Phone phone = new Phone().start().mainMenu().choose(0).press(Phone.FIRE);
        assertEquals(1, phone.kind());
        phone.choose(2);
        assertEquals("a locked level does nothing", 1, phone.kind());
        phone.choose(1);
        assertEquals(2, phone.kind());
        // The info screen holds string 57 as its one row; each FIRE from there shows the next of
        // three story pages, and the last FIRE starts play with no menu, a Menu soft key and
        // gameMode 1.
        assertEquals(Arrays.asList(phone.string(57)), phone.rows());
        phone.press(Phone.FIRE);
        assertEquals(5, state(phone));
        assertEquals(phone.string(171), story(phone));
        phone.press(Phone.FIRE);
        assertEquals(phone.string(172), story(phone));
        phone.press(Phone.FIRE);
        assertEquals(phone.string(194), story(phone));
        phone.press(Phone.FIRE);
        assertEquals(4, state(phone));
        assertNull(phone.menu());
        assertEquals("Menu", phone.softKey(0));
        assertEquals((byte) 1, phone.get("GameState", "gameMode"));
        phone.stop();
    }

    @Test
    public void playScoresHitsAndShowsMessagesAndQuestions() throws Exception
    {
        // play(1) leaves the game on the first story page, so three FIREs reach play, as in the
        // test above.
        Phone phone = new Phone().start().mainMenu().play(1).press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // After FIRE and '5' in play, the tally reads two hits and the coins have risen to 2 with
        // them.
        phone.press(Phone.FIRE, '5');
        assertEquals(2, hits(phone));
        assertEquals((byte) 2, phone.get("GameState", "coins"));
        // '7' opens a message menu (kind 4) with string 175 as its only row; FIRE closes it and
        // play goes on.
        phone.press(KEY_7);
        assertEquals(4, phone.kind());
        assertEquals(Arrays.asList(phone.string(175)), phone.rows());
        phone.press(Phone.FIRE);
        assertNull(phone.menu());
        // '9' asks a question (string 176) whose right soft key reads No; the left soft key
        // answers it, closes it and leaves timerState at 3.
        phone.press(KEY_9);
        assertEquals(Arrays.asList(phone.string(176)), phone.rows());
        assertEquals("No", phone.softKey(1));
        phone.press(Phone.LEFT_SOFT);
        assertNull(phone.menu());
        assertEquals(3, phone.get("GameState", "timerState"));
        // Asked again and left alone, the question is still open after three seconds and then
        // closes by itself within waitFor's 20 seconds, after which timerRunning is false.
        phone.press(KEY_9);
        assertEquals(4, phone.kind());
        Thread.sleep(3000);
        assertEquals(4, phone.kind());
        phone.waitFor("the countdown to answer No", () -> phone.menu() == null);
        assertFalse((Boolean) phone.get("GameState", "timerRunning"));
        phone.stop();
    }

    /**
     * Focused item of the menu on screen; null where the rows cannot take focus, as with the text
     * rows below.
     */
    private static Object focused(Phone phone) throws Exception
    {
        return phone.type("Container").getMethod("getFocused").invoke(phone.menu());
    }

    @Test
    public void thePauseMenuOffersEachOfItsItemsInPlay() throws Exception
    {
        // In play the left soft key opens the pause menu (kind 5); each step below picks one row,
        // then returns with the right soft key before opening the menu again.
        Phone phone = new Phone().start().mainMenu().play(0).press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.kind());
        assertEquals(Arrays.asList("Continue", "Level info", "Options", "Help", "Restart", "Main menu", "Exit"), phone.rows());
        // Continue closes the menu and keeps the tally, one hit here.
        phone.choose(0);
        assertNull(phone.menu());
        assertEquals(1, hits(phone));
        phone.press(Phone.LEFT_SOFT).choose(1);
        assertEquals(Arrays.asList(phone.string(56)), phone.rows());
        assertNull("a text row takes no focus", focused(phone));
        // The pause menu's options offer only sound and vibration, without the Language row of the
        // main menu's options.
        phone.press(Phone.RIGHT_SOFT).choose(2);
        assertEquals(Arrays.asList("Sound: off", "Vibration: off"), phone.rows());
        phone.press(Phone.RIGHT_SOFT).choose(3);
        // String 86 has its {0} placeholder filled with "right"; since the help rows are text,
        // DOWN leaves no row focused.
        assertEquals(Arrays.asList(phone.string(86).replace("{0}", "right"), phone.string(87)), phone.rows());
        phone.press(Phone.DOWN);
        assertNull(focused(phone));
        // Restart asks first; the left soft key confirms it, play restarts with no menu and the
        // tally drops back to 0.
        phone.press(Phone.RIGHT_SOFT).choose(4);
        assertEquals(Arrays.asList("Are you sure?"), phone.rows());
        phone.press(Phone.LEFT_SOFT);
        assertNull("the level restarts", phone.menu());
        assertEquals(0, hits(phone));
        // Main menu also asks, and the left soft key confirms it and returns to the main menu
        // (kind 0).
        phone.press(Phone.LEFT_SOFT).choose(5).press(Phone.LEFT_SOFT);
        assertEquals(0, phone.kind());
        phone.stop();
    }

    @Test
    public void aClearedLevelShowsItsResultsAndOpensTheNextLevel() throws Exception
    {
        Phone phone = new Phone().start().mainMenu().play(1).press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // FIRE, FIRE and then '1' end level 1 and open its results (kind 53).
        phone.press(Phone.FIRE, Phone.FIRE, KEY_1);
        assertEquals(53, phone.kind());
        // The score of 100 is the two hits at 50 each, as the second page's breakdown shows, plus
        // 0 items at 1 each.
        assertEquals(Arrays.asList("Score\n100\n \nHits in all\n2"), phone.rows());
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.rows().get(0).startsWith("Hits\n2 x 50\nItems\n0 x 1\n"));
        // highScores[0] belongs to level index 1, matching the high score list that starts at
        // Level 2.
        assertEquals((short) 100, ((short[]) phone.get("GameState", "highScores"))[0]);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.kind());
        // With coins still unspent, FIRE on the upgrades asks first (kind 41); confirming with the
        // left soft key opens the level list.
        phone.press(Phone.FIRE);
        assertEquals("coins left: confirm", 41, phone.kind());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.kind());
        // The raised progress is held in progressLevel and also written as the first byte of the
        // "swat" record read back through Gui.loadBytes.
        assertEquals((byte) 3, phone.get("GameMenuScreen", "progressLevel"));
        assertEquals(3, ((byte[]) phone.call("Gui", "loadBytes", "swat"))[0]);
        phone.stop();
    }

    @Test
    public void theLastLevelEndsWithTheStoryAndTheFinalScores() throws Exception
    {
        Phone phone = new Phone().start().mainMenu();
        // The same key sequence as in MenuTest raises progressLevel to 16 so that play(15), the
        // last level, can be chosen.
        phone.press(Phone.DOWN, Phone.LEFT, Phone.DOWN, KEY_3, KEY_7, KEY_9, Phone.UP, Phone.DOWN);
        phone.play(15).press(KEY_1, Phone.FIRE);
        // Clearing the last level leads to story page 190, then a final score menu (kind 15) with
        // one row for each of the 15 scored levels, then back to the main menu.
        assertEquals(phone.string(190), story(phone));
        phone.press(Phone.FIRE);
        assertEquals(15, phone.kind());
        assertEquals(15, phone.rows().size());
        phone.press(Phone.FIRE);
        assertEquals(0, phone.kind());
        phone.stop();
    }

    @Test
    public void upgradesAreRaisedWithCoinsAndLoweredBack() throws Exception
    {
        // Three FIREs and '3' end level 0, which opens the upgrades with four rows and 3 coins.
        Phone phone = new Phone().start().mainMenu().play(0).press(Phone.FIRE, Phone.FIRE, Phone.FIRE, KEY_3);
        assertEquals("an ended level goes to the upgrades", 3, phone.kind());
        assertEquals(4, phone.rows().size());
        phone.press(Phone.LEFT);
        assertEquals("a stored level cannot be lowered", (byte) 3, phone.get("GameState", "coins"));
        // Each raise costs a coin and each lowering of an unsaved raise gives it back: 3, then
        // RIGHT 2, RIGHT 1, LEFT 2.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals((byte) 2, phone.get("GameState", "coins"));
        // buildMenu(40) is invoked while holding Gui.lock, the monitor settle takes while it reads
        // the key queue.
        java.lang.reflect.Method build = phone.type("GameMenuScreen").getDeclaredMethod("buildMenu", int.class);
        build.setAccessible(true);

        synchronized (phone.get("Gui", "lock"))
        {
            build.invoke(phone.get("Gui", "screen"), 40);
        }

        // The rebuild drops the unsaved raise, so the coins go back from 2 to 3.
        assertEquals("the screen built again drops the unsaved level and gives its coin back", (byte) 3, phone.get("GameState", "coins"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN, Phone.RIGHT);
        // RIGHT moves within the second bar of row 0 and keeps the focus there; after one more
        // DOWN the focus is on row 1 and the coins are spent.
        assertEquals("the second bar of a row keeps the focus", 0, phone.focus());
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, phone.focus());
        assertEquals((byte) 0, phone.get("GameState", "coins"));
        // With no coins left, FIRE goes straight to the level list without asking, and the raised
        // flags and medal are set to 1.
        phone.press(Phone.FIRE);
        assertEquals("no coins left: straight on", 1, phone.kind());
        assertEquals((byte) 1, phone.get("GameState", "flagA"));
        assertEquals((byte) 1, phone.get("GameState", "flagB"));
        assertEquals((byte) 1, ((byte[]) phone.get("GameState", "medalsA"))[0]);
        phone.stop();
    }

    @Test
    public void storyEventsPlayStoryNineOrLetPlayGoOn() throws Exception
    {
        Phone phone = new Phone().start().mainMenu().play(0).press(Phone.FIRE);
        // '#' and then FIRE let play go on with outcome 0.
        phone.press(HASH, Phone.FIRE);
        assertNull(phone.menu());
        assertEquals(4, state(phone));
        assertEquals(0, phone.get("GameState", "outcome"));
        // '*' and then FIRE show story page 198, after which FIRE replays the level from its start
        // with the tally at 0, and '1' then ends it with the results.
        phone.press(STAR, Phone.FIRE);
        assertEquals(5, state(phone));
        assertEquals(phone.string(198), story(phone));
        phone.press(Phone.FIRE);
        assertEquals("the level plays again from its start", 4, state(phone));
        assertEquals(0, hits(phone));
        phone.press(KEY_1);
        assertEquals(53, phone.kind());
        phone.stop();
    }
}
