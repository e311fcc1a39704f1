import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scoring through Game's own recordPoint (points, deuce and advantage, rounds, a long half,
 * halves, the match) and the wait after a point, the next round with the right server, and
 * the stats after the deciding point.
 */
public class ScoringTest
{
    private static Object game;

    /** One point, with the status cleared as the start of a point clears it; returns the new status. */
    private static Object point(boolean home) throws Exception
    {
        return Match.onGameThread(() -> {
            Phone.set(game, "statusText", null);
            Phone.call(game, "recordPoint", home);
            return Phone.of(game, "statusText");
        });
    }

    /** Points for one side until its round is won, then the next round starts. */
    private static void round(boolean home) throws Exception
    {
        Match.onGameThread(() -> {
            int round = Match.num(game, "roundIndex");
            int half = Match.num(game, "halfIndex");
            while (round == Match.num(game, "roundIndex") && half == Match.num(game, "halfIndex"))
            {
                Phone.call(game, "recordPoint", home);
            }
            return null;
        });
        nextRound();
    }

    /** The next round starts as it does after the wait that follows a point. */
    private static void nextRound() throws Exception
    {
        Match.onGameThread(() -> {
            Phone.call(game, "syncSide");
            return Phone.call(game, "startRound");
        });
    }

    /** The server's next serve is played and the point goes to the computer, by the rules. */
    private static void computerWinsAPlayedPoint() throws Exception
    {
        Object ball = Match.ball();
        boolean homeServes = Phone.of(game, "serverSide") == Match.home();
        if (homeServes)
        {
            Match.homeServe(53);
        }
        else
        {
            Phone.waitFor("the computer's serve", 15000, () -> Match.state() == 5);
        }
        // The player's serve bounces in its own half, or the computer's serve bounces twice.
        Match.onGameThread(() -> {
            Phone.call(ball, "setPosX", 9000);
            Phone.call(ball, "setPosY", 100);
            Phone.call(ball, "setPosZ", 25000);
            Phone.set(ball, "velY", -3000);
            Phone.set(ball, "bounceCount", homeServes ? 0 : 1);
            return null;
        });
        Phone.waitFor("the point", 5000, () -> Match.num(game, "pointFlags") != 0);
        Phone.frames(1);
    }

    private static Object text(int table, int item) throws Exception
    {
        return Phone.call("Game", "getString", table, item);
    }

    private static byte[] rounds(int half) throws Exception
    {
        return ((byte[][]) Phone.of(game, "halfWins"))[half];
    }

    @Test
    public void pointsRoundsHalvesAndTheMatchAreCountedThenPlayMovesOn() throws Exception
    {
        Match.quickMatch();
        game = Match.game();
        Object home = Match.home();
        Object away = Match.away();
        // Three halves of six rounds, as setup rows 1 and 2 give with "6" and "3".
        Match.onGameThread(() -> {
            Phone.set(game, "winTarget", 6);
            Phone.set(game, "halfCount", 3);
            return null;
        });

        // Points from the server's side, deuce, the receiver one point from the round, and the
        // server's advantage.
        assertEquals("15-0", point(true));
        assertEquals("15-15", point(false));
        assertEquals("30-15", point(true));
        assertEquals("40-15", point(true));
        assertEquals("40-30", point(false));
        assertEquals(text(2, 23), point(false));
        assertEquals(text(2, 18), point(false));
        assertEquals(text(2, 23) + " 2", point(true));
        assertEquals(text(2, 24), point(true));
        assertEquals(text(2, 23) + " 3", point(false));
        assertEquals(text(2, 18), point(false));

        // The computer wins the round on a played point: after the wait the next round fades
        // in and the computer serves it.
        computerWinsAPlayedPoint();
        int pointFrame = Match.num(game, "pointFrame");
        assertEquals(text(0, 11) + " " + text(0, 8), Phone.of(game, "statusText"));
        assertArrayEquals(new byte[] {0, 1}, rounds(0));
        Phone.waitFor("the next round", 10000, () -> Match.state() != 5);
        assertTrue("waited", Phone.num("Game", "frameCounter") - pointFrame >= 24);
        assertEquals(13, Match.state());
        Phone.waitFor("the serve", 5000, () -> Match.state() == 2);
        assertSame(away, Phone.of(game, "serverSide"));
        assertEquals(1, Match.num(away, "state"));
        assertEquals(9, Match.num(home, "state"));
        assertArrayEquals(new int[] {0, 0}, Match.points());

        // A long half: at 5-5 the rounds go on past the tenth until one side leads by two.
        for (int i = 0; i < 9; i++)
        {
            round(i % 2 == 0);
        }
        assertArrayEquals(new byte[] {5, 5}, rounds(0));
        point(false);
        point(false);
        assertEquals("one round from the half", text(2, 19), point(false));
        point(false);
        assertArrayEquals(new byte[] {5, 6}, rounds(0));
        round(true);
        round(false);
        assertEquals(0, Match.num(game, "halfIndex"));
        Phone.frames(3);
        point(false);
        point(false);
        point(false);
        // The half goes to the computer 8-6; the second half starts.
        assertEquals(text(2, 20) + " " + text(0, 8), point(false));
        assertEquals(1, Match.num(game, "halfIndex"));
        assertEquals(0, Match.num(game, "roundIndex"));
        assertArrayEquals(new byte[] {0, 1}, (byte[]) Phone.of(game, "halvesWon"));
        nextRound();

        // The second half: five rounds, then 40-0 is match point and the played point ends the match.
        for (int i = 0; i < 5; i++)
        {
            round(false);
        }
        point(false);
        point(false);
        assertEquals(text(2, 22), point(false));
        Phone.waitFor("the next serve", 10000, () -> Match.state() == 2);
        computerWinsAPlayedPoint();
        assertEquals(true, Phone.of(game, "matchOver"));
        assertArrayEquals(new byte[] {0, 2}, (byte[]) Phone.of(game, "halvesWon"));
        assertEquals(text(0, 10) + " " + text(0, 8), Phone.of(game, "statusText"));

        // After the longer wait of the deciding point, the stats.
        int endFrame = Match.num(game, "pointFrame");
        Phone.waitFor("the stats", 15000, () -> Match.state() != 5);
        assertTrue("waited", Phone.num("Game", "frameCounter") - endFrame >= 44);
        assertEquals(7, Match.state());
        assertEquals(7, Match.num(home, "state"));
        assertEquals(7, Match.num(away, "state"));
        Phone.frames(3);
        assertEquals(7, Match.state());
    }
}
