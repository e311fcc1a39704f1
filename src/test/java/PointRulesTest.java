import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Point rules. The player serves every point of the first round; right after each serve the
 * ball is placed where the rule applies (through its own position, speed and bounce count) and
 * the physics step and Game's rule code decide the point.
 */
public class PointRulesTest
{
    private static Object ball;

    /** Puts the ball 100 above the ground at (x, z), falling, having bounced `bounces` times. */
    private static void drop(int x, int z, int bounces) throws Exception
    {
        Match.onGameThread(() -> {
            Phone.call(ball, "setPosX", x);
            Phone.call(ball, "setPosY", 100);
            Phone.call(ball, "setPosZ", z);
            Phone.set(ball, "velX", 0);
            Phone.set(ball, "velY", -3000);
            Phone.set(ball, "velZ", -1000);
            Phone.set(ball, "bounceCount", bounces);
            return null;
        });
    }

    /** The computer's stroke hands the turn back, as its swing does (with or without a volley). */
    private static void computerStrikes(boolean volley) throws Exception
    {
        Match.onGameThread(() -> {
            Phone.set(Match.away(), "isVolley", volley);
            return Phone.call(Match.game(), "setupTurn", Match.away());
        });
    }

    private static int flagsAfterThePoint() throws Exception
    {
        Phone.waitFor("the point", 5000, () -> Match.num(Match.game(), "pointFlags") != 0);
        Phone.frames(1);
        return Match.num(Match.game(), "pointFlags");
    }

    private static Object text(int item) throws Exception
    {
        return Phone.call("Game", "getString", 2, item);
    }

    @Test
    public void eachRuleGivesThePointToTheRightSide() throws Exception
    {
        Match.quickMatch();
        Object game = Match.game();
        ball = Match.ball();
        int[][] stats = (int[][]) Phone.of(game, "matchStats");

        // Serve into the net: the ball is put back on the server's side and it is a first fault.
        Match.homeServe(53);
        Match.onGameThread(() -> {
            Phone.call(ball, "setPosY", 500);
            Phone.call(ball, "setPosZ", 18700);
            Phone.set(ball, "velY", 0);
            return null;
        });
        assertEquals(1, flagsAfterThePoint() & 1);
        assertEquals(18500, Match.call(ball, "getPosZ"));
        assertEquals(1, Match.num(game, "faultCount"));
        assertEquals(text(16), Phone.of(game, "noticeText"));
        assertArrayEquals(new int[] {0, 0}, Match.points());
        // The second serve follows at once, without the fade.
        Phone.waitFor("the second serve", 10000, () -> Match.state() != 5);
        assertEquals(2, Match.state());

        // Second serve out (wide): double fault, the point goes to the receiver.
        Match.homeServe(53);
        drop(16000, 15000, 0);
        assertEquals(2, flagsAfterThePoint());
        assertEquals(text(17), Phone.of(game, "noticeText"));
        assertEquals(1, stats[8][0]);
        assertArrayEquals(new int[] {0, 1}, Match.points());

        // A serve that bounces twice in the receiver's half: an ace for the server.
        Match.homeServe(53);
        drop(7000, 15000, 1);
        assertEquals(16, flagsAfterThePoint());
        assertEquals(1, stats[2][0]);
        assertEquals(text(26), Phone.of(game, "flashText"));
        assertArrayEquals(new int[] {1, 1}, Match.points());

        // A serve that bounces in the server's own half: the receiver's point.
        Match.homeServe(53);
        drop(9000, 25000, 0);
        assertEquals(4, flagsAfterThePoint());
        assertArrayEquals(new int[] {1, 2}, Match.points());

        // In a rally the computer's shot lands out: the player's point.
        Match.homeServe(53);
        computerStrikes(false);
        drop(16000, 25000, 0);
        assertEquals(2, flagsAfterThePoint());
        assertEquals(text(15), Phone.of(game, "statusText"));
        assertArrayEquals(new int[] {2, 2}, Match.points());

        // The receiver volleys the serve before it bounces: a fault that gives the server the point.
        Match.homeServe(53);
        computerStrikes(true);
        assertEquals(8, flagsAfterThePoint());
        assertEquals(text(16), Phone.of(game, "noticeText"));
        assertArrayEquals(new int[] {3, 2}, Match.points());
    }
}
