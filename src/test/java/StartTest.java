/*
 * Walks the first-run flow through a Phone harness: start it, send keys with press or pick rows
 * with choose, then check the screen kind, the listed rows and the soft-key labels, and stop. The
 * second test reuses one Phone across stop and start, so it depends on the chosen language being
 * kept between runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstStartPlaysTheSplashAndOffersTheLanguages() throws Exception
    {
        Phone phone = new Phone().start();
        assertEquals(19, phone.kind());
        assertEquals(Arrays.asList("English", "Deutsch"), phone.rows());
        assertEquals("Select", phone.softKey(0));
        // Only the highlight moves to Deutsch here, yet the soft key is already German, so the
        // label follows the highlighted row before anything is confirmed.
        phone.press(Phone.DOWN);
        assertEquals("Auswählen", phone.softKey(0));
        phone.stop();
    }

    @Test
    public void theChosenLanguageIsSavedAndSwitchesEveryText() throws Exception
    {
        Phone phone = new Phone().start();
        // DOWN then FIRE confirms Deutsch; kind 6 is the sound prompt, now shown in German.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.kind());
        assertEquals(Arrays.asList("Ton einschalten?"), phone.rows());
        assertEquals("Ja", phone.softKey(0));
        phone.stop();

        phone.start();
        assertEquals("the next start skips the chooser", 6, phone.kind());
        // Each RIGHT_SOFT answers no, first to sound, then to vibration, which leads to the main
        // menu.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList("Neues Spiel", "Bestenliste", "Optionen", "Hilfe", "Über", "Beenden"), phone.rows());
        // Options, then Language (screen 20), then English.
        phone.choose(2).choose(2);
        assertEquals(20, phone.kind());
        phone.choose(0);
        assertEquals(27, phone.kind());
        // Both are off because of the two earlier no answers.
        assertEquals(Arrays.asList("Sound: off", "Vibration: off", "Language"), phone.rows());
        phone.stop();
    }

    @Test
    public void soundAndVibrationPromptsLeadToTheMainMenu() throws Exception
    {
        Phone phone = new Phone().start();
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("Turn the sound on?"), phone.rows());
        phone.press(Phone.LEFT_SOFT);
        // Reads the setting from Gui itself, so the test checks that the yes answer was stored,
        // not only that the next prompt appeared.
        assertTrue((Boolean) phone.call("Gui", "isSoundOn"));
        assertEquals(Arrays.asList("Turn vibration on?"), phone.rows());
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.call("Gui", "isVibrationOn"));
        assertEquals(0, phone.kind());
        assertEquals(Arrays.asList("New game", "High scores", "Options", "Help", "About", "Exit"), phone.rows());
        phone.stop();
    }
}
