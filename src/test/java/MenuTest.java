import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus on one run of the MIDlet, in name order: the sound prompt's cancel, the title,
 * the mode menu, options, the message screens, help and the exit prompt, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Runs only once for the class. Every test after it relies on the MIDlet staying up between
     * test methods.
     */
    @BeforeClass
    public static void startToTheSoundPrompt() throws Exception
    {
        Phone.start();
        Phone.waitForScreen(3, 10000);
    }

    private static int cursor() throws Exception
    {
        return Phone.num("Game", "menuCursor");
    }

    private static boolean sound() throws Exception
    {
        return (Boolean) Phone.get("Game", "soundFlag");
    }

    /** Moves the mode menu's cursor down to the row and picks it: row i is gameMode i + 2. */
    private static void pick(int row) throws Exception
    {
        assertEquals(7, Phone.screen());
        while (cursor() != row)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        // The mode menu's row 3 sets gameMode 5 and row 6 sets gameMode 8.
        assertEquals(row + 2, Phone.num("Game", "gameMode"));
    }

    @Test
    public void j03j04CancelTurnsMusicOffThenOnlyFireOr5LeavesTheTitle() throws Exception
    {
        Phone.soft("rightCommand");
        Phone.waitForScreen(4, 2000);
        assertFalse(sound());
        assertNull(Phone.get("Game", "leftCommand"));
        // These are the MIDP codes for the 1 and star keys; the title must ignore them along with
        // the soft keys, up and left.
        for (int code : new int[] {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT, 49, 42})
        {
            Phone.key(code);
            assertEquals("after key " + code, 4, Phone.screen());
        }
        // 53 is the 5 key, which leaves the title just like fire.
        Phone.key(53);
        Phone.waitForScreen(7, 2000);
    }

    @Test
    public void j05ModeMenuMovesAndWrapsAndHasNoBack() throws Exception
    {
        assertEquals(0, cursor());
        Phone.key(Phone.UP);
        // Up from row 0 wraps to row 6, so the menu has seven rows.
        assertEquals(6, cursor());
        Phone.key(Phone.DOWN);
        assertEquals(0, cursor());
        // 56 and 50 are the 8 and 2 keys, which act as down and up.
        Phone.key(56);
        assertEquals(1, cursor());
        Phone.key(50);
        assertEquals(0, cursor());
        // The right soft key is blank here; its bit is read and ignored.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
        assertEquals(0, cursor());
    }

    @Test
    public void j13OptionsToggleTheSoundRowAndGoBack() throws Exception
    {
        pick(3);
        Phone.waitForScreen(9, 2000);
        // Right sets sound on and left sets it off, while fire and the left soft key both toggle
        // it.
        Phone.key(Phone.RIGHT);
        assertTrue(sound());
        Phone.key(Phone.LEFT);
        assertFalse(sound());
        Phone.key(Phone.FIRE);
        assertTrue(sound());
        Phone.soft("leftCommand");
        assertFalse(sound());
        Phone.key(Phone.UP);
        // Up from row 0 wraps to row 1, so options has two rows.
        assertEquals(1, cursor());
        // Left and right toggle only on the sound row.
        Phone.key(Phone.LEFT);
        assertFalse(sound());
        Phone.key(Phone.DOWN);
        assertEquals(0, cursor());
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
    }

    @Test
    public void j14MessagesPageThroughTheirBodiesAndGoBackWhereTheyCameFrom() throws Exception
    {
        pick(4);
        Phone.waitForScreen(18, 2000);
        assertEquals(15, Phone.num("Game", "messageId"));
        for (int body = 1; body <= 3; body++)
        {
            Phone.key(Phone.FIRE);
            // Message 15 has three pages, so the third fire press stays on page 2.
            assertEquals(Math.min(body, 2), Phone.num("Game", "messagePage"));
        }
        assertSame(Phone.get("Game", "blankCommand"), Phone.get("Game", "leftCommand"));
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);

        pick(3);
        Phone.waitForScreen(9, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(18, 2000);
        // The second options row opens message 17. Back then returns to options (screen 9), not to
        // the mode menu.
        assertEquals(17, Phone.num("Game", "messageId"));
        Phone.soft("leftCommand");
        assertEquals(1, Phone.num("Game", "messagePage"));
        Phone.key(Phone.FIRE);
        // Page 1 is this message's last page, so fire does not move past it.
        assertEquals(1, Phone.num("Game", "messagePage"));
        Phone.soft("rightCommand");
        Phone.waitForScreen(9, 2000);
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
    }

    @Test
    public void j15HelpShowsTheVersionAndPagesSevenLines() throws Exception
    {
        pick(5);
        Phone.waitForScreen(20, 2000);
        String raw = (String) Phone.call("Game", "getString", 1, 36);
        String help = (String) Phone.get("Game", "helpText");
        int at = raw.indexOf("X.X.X");
        assertTrue(help.startsWith(raw.substring(0, at)) && help.endsWith(raw.substring(at + 5)));
        // The end index is the help length minus the raw length plus the marker's end. With the
        // marker at 40 and a six-character version, help is one character longer than raw, so the
        // text cut out is 40 to 46.
        assertTrue(help.substring(at, help.length() - raw.length() + at + 5).matches("\\d+\\.\\d+\\.\\d+"));
        assertSame(Phone.get("Game", "okCommand"), Phone.get("Game", "leftCommand"));
        int page2 = 0;
        for (int line = 0; line < 7; line++)
        {
            // Each step moves past the next newline, so after seven steps page2 is the index just
            // after the seventh line break.
            page2 = help.indexOf('\n', page2) + 1;
        }
        Phone.soft("leftCommand");
        assertEquals(page2, Phone.num("Game", "pageStart"));
        assertSame(Phone.get("Game", "blankCommand"), Phone.get("Game", "leftCommand"));
        // The last page stays on a further press.
        Phone.key(Phone.FIRE);
        assertEquals(page2, Phone.num("Game", "pageStart"));
        assertEquals(20, Phone.screen());
        // A character beyond the font's map is drawn as its first entry.
        Graphics g = Image.createImage(128, 128).getGraphics();
        // This only checks that drawing a character outside the font's map does not throw.
        Phone.between(() -> Phone.call(Phone.get("Game", "fontRenderer"), "drawString", g, "\u0141", 0, 0, 0));
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
    }

    @Test
    public void j16ExitPromptCancelReturnsAndSelectShutsDown() throws Exception
    {
        pick(6);
        Phone.waitForScreen(19, 2000);
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
        pick(6);
        Phone.waitForScreen(19, 2000);
        // The MIDlet class's static app field is cleared on shutdown, and the wait below watches
        // for that.
        Field app = Phone.type("GloftTO2007").getDeclaredField("app");
        app.setAccessible(true);
        Field running = Phone.type("Game").getDeclaredField("running");
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to shut down", 5000, () -> app.get(null) == null);
        assertFalse(running.getBoolean(null));
    }
}
