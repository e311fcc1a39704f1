import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's serve: move, toss, aim, release, the ball flies and lands across the net; then
 * the computer's serve, which the player moves to receive and returns.
 */
public class ServeTest
{
    @Test
    public void playerServesThenReceivesTheComputersServe() throws Exception
    {
        Match.quickMatch();
        Object game = Match.game();
        Object home = Match.home();
        Object away = Match.away();
        Object ball = Match.ball();

        // LEFT moves the server along the baseline until the edge of its half of the court.
        int x = Match.call(home, "getPosX");
        Phone.display().keyPressed(Phone.LEFT);
        Phone.frames(8);
        Phone.display().keyReleased(Phone.LEFT);
        assertTrue(Match.call(home, "getPosX") < x);
        assertEquals(9285, Match.call(home, "getPosX"));
        // FIRE tosses: the power gauge starts to rise.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the toss", 5000, () -> Match.num(home, "state") == 2);
        Phone.display().keyReleased(Phone.FIRE);
        int gauge = Match.num(home, "gaugeValue");
        Phone.frames(2);
        assertTrue(Match.num(home, "gaugeValue") > gauge);
        // A digit aims and freezes the power; releasing it swings, and the swing serves.
        Phone.display().keyPressed(51);
        Phone.waitFor("the aim", 5000, () -> Match.num(home, "state") == 3);
        assertEquals(3, Match.num(home, "aimSlot"));
        Phone.frames(2);
        Phone.display().keyReleased(51);
        Phone.waitFor("the serve", 5000, () -> Match.state() == 5);
        assertEquals(1, Match.num(game, "shotCount"));
        assertTrue("toward the far half", Match.num(ball, "velZ") < 0);
        assertEquals("the receiver runs for it", 6, Match.num(away, "state"));
        Phone.waitFor("the bounce", 5000, () -> Match.call(ball, "getBounceCount") > 0);
        assertTrue("lands across the net", Match.call(ball, "getPosZ") < 18300);

        // The round is handed to the computer through the program's own scoring and round
        // start, as the end of a round does.
        Phone.waitFor("the next serve", 20000, () -> Match.state() == 2 && Match.num(home, "state") == 1);
        Match.onGameThread(() -> {
            while (Phone.of(game, "serverSide") == home)
            {
                Phone.call(game, "recordPoint", false);
            }
            Phone.call(game, "syncSide");
            return Phone.call(game, "startRound");
        });
        Phone.waitFor("the computer's serve", 5000, () -> Match.state() == 2);
        assertSame(away, Phone.of(game, "serverSide"));
        assertEquals(9, Match.num(home, "state"));
        // The receiver moves before the serve: UP toward the net, RIGHT to the right.
        int z = Match.call(home, "getPosZ");
        x = Match.call(home, "getPosX");
        Phone.key(Phone.UP);
        assertTrue(Match.call(home, "getPosZ") < z);
        Phone.key(Phone.RIGHT);
        assertTrue(Match.call(home, "getPosX") > x);
        // The computer tosses, aims and serves by itself; the player runs to the ball and returns it
        // (a fault gives a second serve).
        for (int serve = 0; serve < 2 && Match.num(game, "shotCount") < 2; serve++)
        {
            Phone.waitFor("the computer to serve", 10000, () -> Match.state() == 5);
            assertSame(away, Phone.of(game, "serverSide"));
            assertTrue("toward the player", Match.num(ball, "velZ") > 0);
            Match.returnBall(53);
            if (Match.num(game, "shotCount") < 2)
            {
                Phone.waitFor("the second serve", 10000, () -> Match.state() == 2);
            }
        }
        assertEquals("returned", 2, Match.num(game, "shotCount"));
        assertTrue("back toward the computer", Match.num(ball, "velZ") < 0);
    }
}
