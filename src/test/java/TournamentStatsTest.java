import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J32 in a tournament: select on the stats goes on to the bracket, a round further after a win. */
public class TournamentStatsTest
{
    @Test
    public void statsOfAWonTournamentMatchLeadToTheNextRound() throws Exception
    {
        InMatch.toModeMenu(false);
        // Mode menu row 2, then the setup rows, the team pick and the bracket preview, each with fire.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        for (int screen : new int[] {12, 13, 17})
        {
            Phone.waitForScreen(screen, 10000);
            Phone.key(Phone.FIRE);
        }
        InMatch.toServe();
        assertEquals(4, Phone.num("Game", "gameMode"));
        InMatch.endMatchAtNextPoint(true);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the bracket", 15000, () -> Phone.screen() == 17 && (Boolean) Phone.get("Game", "bracketActive"));
        assertEquals(1, Phone.num("Game", "bracketRound"));
        assertNull(Phone.of(Phone.game(), "homeSide"));
    }
}
