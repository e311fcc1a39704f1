import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The leave and quit prompts, the return to the menus, and the shutdown. */
public class LeaveQuitTest
{
    @Test
    public void leaveReturnsToTheMenusAndQuitEndsTheMidlet() throws Exception
    {
        Match.quickMatch();
        InMatch.pause();
        // Sound on from the pause options, so the menus' tune can be heard on return.
        InMatch.choose(2);
        Phone.key(Phone.FIRE);
        assertEquals(true, Phone.get("Game", "soundFlag"));
        Phone.soft("rightCommand");

        InMatch.choose(1);
        InMatch.waitForState(11, 5000);
        assertSame(Phone.get("Game", "selectCommand"), Phone.of(Phone.game(), "leftCommand"));
        Phone.soft("rightCommand");
        InMatch.waitForState(9, 5000);
        assertEquals(0, Phone.num("Game", "menuCursor"));
        InMatch.choose(1);
        InMatch.waitForState(11, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(7, 20000);
        assertNull(Phone.of(Phone.game(), "homeSide"));
        Phone.waitFor("the menu tune", 20000, () -> Phone.get("Game", "currentPlayer") == ((Object[]) Phone.get("Game", "musicPlayers"))[0]
                && (Integer) Phone.call(Phone.get("Game", "currentPlayer"), "getState") == 400);

        // The menus work again: a new match, then the quit prompt.
        InMatch.quickMatchFromMenu();
        InMatch.pause();
        InMatch.choose(4);
        InMatch.waitForState(12, 5000);
        Phone.soft("rightCommand");
        InMatch.waitForState(9, 5000);
        InMatch.choose(4);
        InMatch.waitForState(12, 5000);
        Class<?> game = Phone.type("Game");
        Thread thread = (Thread) Phone.get("Game", "gameThread");
        Phone.display().keyPressed(Phone.FIRE);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals(false, game.getField("running").get(null));
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
