import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * In a tournament: select on the stats goes on to the bracket, a round further after a win,
 * with the player shown as the winner of the pairing.
 */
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
        // Three halves: the computer took the first 6-0, the player the second 6-0 and leads the
        // third 5-0, whose sixth round the match point is played in.
        Object game = Phone.game();
        Match.onGameThread(() -> {
            Phone.set("Game", "halfCount", 3);
            byte[][][] scores = (byte[][][]) Phone.of(game, "roundScores");
            for (int round = 0; round < 6; round++)
            {
                scores[0][round][1] = 4;
                scores[1][round][0] = 4;
                scores[2][round][0] = (byte) (round < 5 ? 4 : 0);
            }
            byte[][] halves = (byte[][]) Phone.of(game, "halfWins");
            halves[0][1] = 6;
            halves[1][0] = 6;
            halves[2][0] = 5;
            Phone.set(game, "halfIndex", 2);
            Phone.set(game, "roundIndex", 5);
            return null;
        });
        InMatch.endMatchAtNextPoint(true);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the bracket", 15000, () -> Phone.screen() == 17 && (Boolean) Phone.get("Game", "bracketActive"));
        assertEquals(1, Phone.num("Game", "bracketRound"));
        assertNull(Phone.of(Phone.game(), "homeSide"));
        // The bracket shows the player as the winner of the pairing.
        int slot = Phone.num("Game", "selectedSlot");
        assertEquals(slot, Phone.call("Game", "winnerOf", 1, slot >> 1));
    }
}
