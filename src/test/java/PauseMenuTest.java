import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The info command pauses a match; the pause menu's entries, submenu and messages. */
public class PauseMenuTest
{
    private static boolean paused(String side) throws Exception
    {
        return (Boolean) Phone.of(Phone.of(Phone.of(Phone.game(), side), "sprite"), "paused");
    }

    @Test
    public void infoPausesAndEachEntryLeadsWhereItShould() throws Exception
    {
        Match.quickMatch();
        InMatch.pause();
        assertEquals(2, Phone.num(Phone.game(), "previousState"));
        assertEquals(true, paused("homeSide"));
        assertEquals(true, paused("awaySide"));
        assertEquals(5, ((String[]) Phone.get("Game", "menuOptions")).length);
        assertSame(Phone.get("Game", "okCommand"), Phone.of(Phone.game(), "leftCommand"));
        // Back resumes and the players' animations run again.
        Phone.soft("rightCommand");
        InMatch.waitForState(2, 5000);
        assertEquals(false, paused("homeSide"));
        assertEquals(false, paused("awaySide"));

        InMatch.pause();
        InMatch.choose(3);
        InMatch.waitForState(10, 5000);
        assertEquals(15, Phone.num("Game", "messageId"));
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.num("Game", "messagePage"));
        Phone.soft("rightCommand");
        InMatch.waitForState(9, 5000);

        // Options: the sound row toggles the flag, the message row opens message 17, back returns
        // to the main list on the options entry.
        InMatch.choose(2);
        Phone.waitFor("the options list", 5000, () -> ((String[]) Phone.get("Game", "menuOptions")).length == 3);
        InMatch.choose(0);
        assertEquals(true, Phone.get("Game", "soundFlag"));
        InMatch.choose(1);
        InMatch.waitForState(10, 5000);
        assertEquals(17, Phone.num("Game", "messageId"));
        Phone.soft("rightCommand");
        InMatch.waitForState(9, 5000);
        Phone.soft("rightCommand");
        Phone.waitFor("the main list", 5000, () -> ((String[]) Phone.get("Game", "menuOptions")).length == 5);
        assertEquals(2, Phone.num("Game", "menuCursor"));

        // Entry 0 resumes.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        InMatch.waitForState(2, 5000);
        assertEquals(false, paused("homeSide"));
    }
}
