/*
 * Checks text wrapping and the defaults of menu rows directly against the game's classes after a
 * start. TextLayout is built by reflection with the same 23 passed to Gui.lineHeight and
 * measureText, and its public lineCount, height and width fields are read back. Expected sizes
 * come from the game's own measurements rather than fixed pixels.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.Test;

public class RulesTest
{
    private static Object layout(Phone phone, String text, int width, int style) throws Exception
    {
        Constructor<?> create = phone.type("TextLayout").getConstructor(String.class, int.class, int.class, int.class, int.class);
        return create.newInstance(text, width, 23, style, -1);
    }

    private static int field(Phone phone, Object layout, String name) throws Exception
    {
        return phone.type("TextLayout").getField(name).getInt(layout);
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaksAndCutsWordsWiderThanTheLine() throws Exception
    {
        Phone phone = new Phone().start();
        int line = (Integer) phone.call("Gui", "lineHeight", 23);
        int word = (Integer) phone.call("Gui", "measureText", 23, "Harbour", 0, 7);
        // A width of one word plus 5 holds one "Harbour" but not two, so the text takes two lines
        // and twice the line height, and the width stays as given.
        Object two = layout(phone, "Harbour Harbour", word + 5, 0);
        assertEquals(2, field(phone, two, "lineCount"));
        assertEquals(2 * line, field(phone, two, "height"));
        assertEquals(word + 5, field(phone, two, "width"));
        // The line break forces a second line even though both letters fit in 100.
        assertEquals(2, field(phone, layout(phone, "a\nb", 100, 0), "lineCount"));
        // Each line holds less than one word, so the 14 letters without a space are cut across
        // three lines.
        assertEquals(3, field(phone, layout(phone, "HarbourHarbour", word - 4, 0), "lineCount"));
        // With style 0x100 the width shrinks from 100 to the one word's width.
        assertEquals("style 0x100 shrinks to the widest line", word, field(phone, layout(phone, "Harbour", 100, 0x100), "width"));
        phone.stop();
    }

    @Test
    public void aRowFallsBackToItsMenusDefaultsWhereItSetsNoValue() throws Exception
    {
        Phone phone = new Phone().start().mainMenu();
        Object menu = phone.menu();
        Object first = phone.type("Container").getMethod("getItem", int.class).invoke(menu, 0);
        Object second = phone.type("Container").getMethod("getItem", int.class).invoke(menu, 1);
        java.lang.reflect.Method attribute = phone.type("MenuItem").getMethod("getAttribute", int.class);
        // Attribute 11 is 6 on the focused row and 1 on the other, and the second row takes 23 for
        // attribute 9 from its menu's defaults.
        assertEquals(6, attribute.invoke(first, 11));
        assertEquals(1, attribute.invoke(second, 11));
        assertEquals(23, attribute.invoke(second, 9));
        phone.press(Phone.DOWN);
        // After DOWN, the two rows swap their attribute 11 values, since that value follows the
        // focus.
        assertEquals("the highlight follows the focus", 1, attribute.invoke(first, 11));
        assertEquals(6, attribute.invoke(second, 11));
        phone.stop();
    }
}
