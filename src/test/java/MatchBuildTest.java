import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Building a match from quick match, and the round start: the first round opens on the serve with
 * the score banner, later rounds fade in first, and the right side serves.
 */
public class MatchBuildTest
{
    @Test
    public void quickMatchLoadsThenEachRoundStartsOnTheServe() throws Exception
    {
        Match.quickMatch();
        // All load steps ran (the last one returns without advancing) and the match screen is up.
        assertEquals(20, Phone.num("Game", "loadStep"));
        assertEquals(11, Phone.screen());
        Object game = Match.game();
        Object home = Match.home();
        Object away = Match.away();
        assertEquals("the player's side", 0, Match.num(home, "kind"));
        assertEquals("the computer's side", 1, Match.num(away, "kind"));
        assertEquals("the ball", 6, Match.num(Match.ball(), "kind"));
        assertTrue(Arrays.asList((Object[]) Phone.of(game, "pieces")).containsAll(Arrays.asList(home, away)));
        assertNotEquals(Phone.num("Game", "homeTeam"), Phone.num("Game", "awayTeam"));

        // First round: straight to the serve, home serving (state 1), the computer waiting to
        // receive (state 9), the banner up and the pause command offered.
        assertSame(home, Phone.of(game, "serverSide"));
        assertEquals(1, Match.num(home, "state"));
        assertEquals(9, Match.num(away, "state"));
        Phone.waitFor("the banner", 2000, () -> Match.num(game, "bannerFrame") > 0);
        assertSame(Phone.get("Game", "infoCommand"), Phone.of(game, "leftCommand"));
        // The banner closes by itself after 36 frames.
        Phone.waitFor("the banner to close", 10000, () -> Match.num(game, "bannerFrame") == -118850);

        // A point is played out; the next round fades in from the middle row, then serves again.
        int serverX = Match.call(home, "getPosX");
        Match.homeServe(53);
        Phone.waitFor("the next round", 20000, () -> Match.state() == 13
                || (Match.state() == 2 && Match.num(game, "faultCount") == 1));
        if (Match.state() == 2)
        {
            // A fault replays the serve without the fade; the second fault ends the point.
            Match.homeServe(53);
            Phone.waitFor("the fade", 20000, () -> Match.state() == 13);
        }
        int fade = Match.num(game, "fadeTop");
        Phone.frames(2);
        assertTrue("the bars open", Match.num(game, "fadeTop") < fade);
        Phone.waitFor("the serve after the fade", 5000, () -> Match.state() == 2);
        int[] points = Match.points();
        assertEquals(1, points[0] + points[1]);
        // Same server within the round, now on the other half of the baseline, banner up again.
        assertSame(home, Phone.of(game, "serverSide"));
        assertEquals(1, Match.num(home, "state"));
        assertEquals(9, Match.num(away, "state"));
        assertNotEquals(serverX, Match.call(home, "getPosX"));
        assertTrue("banner up", Match.num(game, "bannerFrame") > 0);
    }
}
