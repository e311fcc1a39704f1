/*
 * Starts the MIDlet with music on, waits until the menu tune plays, then puts another screen over
 * the canvas and checks that the tune stops and a full redraw is flagged. It then starts a quick
 * match, hides and shows it, and checks that the match reopens on the pause menu (state 9) with
 * the serve state (2) remembered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Hiding the game (and the pause menu's return path) stops the music, menus redraw in full, a match reopens paused. */
public class HideShowTest
{
    private static int playerState() throws Exception
    {
        // 400 is the MMAPI Player.STARTED state, so this reads whether the current tune is
        // actually playing.
        return (Integer) Phone.call(Phone.get("Game", "currentPlayer"), "getState");
    }

    @Test
    public void hidingStopsTheTuneAndAMatchComesBackPaused() throws Exception
    {
        InMatch.toModeMenu(true);
        // The mode menu's tune (slot 20, player 0) plays.
        Phone.waitFor("the menu tune", 20000, () -> Phone.get("Game", "currentPlayer") == ((Object[]) Phone.get("Game", "musicPlayers"))[0]
                && playerState() == 400);
        InMatch.hide();
        assertNotEquals(400, playerState());
        assertEquals(true, Phone.get("Game", "redrawNeeded"));
        InMatch.show();
        Phone.waitFor("the menu to redraw", 5000, () -> !(Boolean) Phone.get("Game", "redrawNeeded"));
        assertEquals(7, Phone.screen());

        InMatch.quickMatchFromMenu();
        InMatch.hide();
        InMatch.show();
        InMatch.waitForState(9, 5000);
        // The pause menu keeps the serve state as previousState, so the right soft key can return
        // the match to state 2.
        assertEquals(2, Phone.num(Phone.game(), "previousState"));
        assertEquals(true, Phone.of(Phone.of(Phone.of(Phone.game(), "homeSide"), "sprite"), "paused"));
        assertSame(Phone.get("Game", "okCommand"), Phone.of(Phone.game(), "leftCommand"));
        Phone.soft("rightCommand");
        InMatch.waitForState(2, 5000);
    }
}
