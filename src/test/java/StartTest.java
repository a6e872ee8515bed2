import static org.junit.Assert.assertEquals;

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
        phone.stop();
    }
}
