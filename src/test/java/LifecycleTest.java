/*
 * Checks the game across host interruptions and across whole restarts, driving it through Phone
 * and reading state by reflection. An interruption is simulated with pauseApp then startApp on the
 * host's MIDlet access. A restart reuses the same Phone, so its home folder and the record stores
 * in it carry over into the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest
{
    /**
     * pauseApp and then startApp again, as the host calls them on an interruption.
     */
    private static void interrupt(Phone phone) throws Exception
    {
        Object access = phone.type("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        phone.type("org.microemu.MIDletAccess").getMethod("pauseApp").invoke(access);
        phone.type("org.microemu.MIDletAccess").getMethod("startApp").invoke(access);
        // Waits until the keys and commands that the interruption caused are done before the test
        // reads the screen.
        phone.settle();
    }

    @Test
    public void anInterruptionAsksToGoOnAndReturnsToTheSameMenuOrPausesPlay() throws Exception
    {
        Phone phone = new Phone().start().mainMenu().choose(2);
        // Interrupted in the options (kind 27), the game shows kind 24 with a Next soft key, and
        // Next returns to the same options menu.
        interrupt(phone);
        assertEquals(24, phone.kind());
        assertEquals("Next", phone.softKey(0));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(27, phone.kind());
        phone.press(Phone.RIGHT_SOFT).play(0);
        interrupt(phone);
        // During play the pause menu is polled for rather than read at once after settle.
        phone.waitFor("the pause menu", () -> phone.kind() == 5);
        assertEquals("Continue", phone.rows().get(0));
        phone.stop();
    }

    @Test
    public void progressUpgradesAndHighScoresAreLoadedAtTheNextStart() throws Exception
    {
        Phone phone = new Phone().start().mainMenu().play(1).press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Clears level 1, goes from the results to the upgrades, raises one upgrade, confirms the
        // question about the coins left and ends on the level list.
        phone.press(Phone.FIRE, Phone.FIRE, '1', Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, phone.kind());
        phone.stop();

        // The second start finds the saved data: without the first-run chooser, two right soft
        // keys reach a main menu headed by Continue.
        phone.start().press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("Continue", phone.rows().get(0));
        assertEquals((byte) 3, phone.get("GameMenuScreen", "progressLevel"));
        assertEquals((byte) 1, phone.get("GameState", "flagA"));
        assertEquals((byte) 1, phone.get("GameState", "coins"));
        assertEquals((short) 100, ((short[]) phone.get("GameState", "highScores"))[0]);
        phone.choose(0);
        // With progressLevel at 3, the level list focuses row 2 when it opens.
        assertEquals("the level list opens on the newest level", 2, phone.focus());
        phone.stop();
    }

    @Test
    public void sineAndCosineReadTheTableBuiltAtStart() throws Exception
    {
        Phone phone = new Phone().start();
        // sine is scaled so that a quarter turn gives about 360; cosine(0) matches sine(90) once
        // cast, since cosine returns a short, and -30 gives the same value as 330 because negative
        // angles wrap by a full turn.
        int quarter = (Integer) phone.call("GameMenuScreen", "sine", 90);
        assertEquals(0, phone.call("GameMenuScreen", "sine", 0));
        assertTrue("a quarter turn is about 360, not " + quarter, quarter > 340 && quarter < 380);
        assertTrue((Integer) phone.call("GameMenuScreen", "sine", 270) < -340);
        assertEquals((short) quarter, phone.call("GameMenuScreen", "cosine", 0));
        assertEquals(phone.call("GameMenuScreen", "sine", 330), phone.call("GameMenuScreen", "sine", -30));
        phone.stop();
    }
}
