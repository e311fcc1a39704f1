import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Moving in a rally and hitting a return: the arrows move the player, a digit picks the
 * target cell and the ball goes back over the net into it.
 */
public class RallyTest
{
    @Test
    public void playerMovesInARallyAndReturnsIntoTheChosenCell() throws Exception
    {
        Match.quickMatch();
        Object game = Match.game();
        Object home = Match.home();
        Object away = Match.away();
        Object ball = Match.ball();
        // The player serves until the computer returns the serve. Right after the computer's
        // stroke the player is put 5000 to the side of the ball's line, so it has to run for it.
        int ran = 0;
        for (int point = 0; point < 4 && Match.num(game, "shotCount") < 3; point++)
        {
            Match.homeServe(53);
            Phone.waitFor("the computer's return", 10000, () -> (Match.num(game, "shotCount") == 2
                    && Match.num(home, "state") == 6) || Match.num(game, "pointFlags") != 0);
            Match.onGameThread(() -> {
                if (Match.num(home, "actionState") == 0)
                {
                    int line = (Integer) Phone.call(ball, "interpolateX", Match.call(home, "getPosZ"));
                    Phone.call(home, "setPosX", line > 9085 ? line - 5000 : line + 5000);
                }
                return null;
            });
            // The arrows run the player to the ball; holding 1 (deep, left) once it is
            // within reach sends it back over the net and hands the turn to the computer.
            ran = Match.returnBall(49);
            if (Match.num(game, "shotCount") < 3)
            {
                Phone.waitFor("the next serve", 20000, () -> Match.state() == 2 && Match.num(home, "state") == 1);
            }
        }
        assertTrue("ran for the ball: " + ran, ran > 1000);
        assertEquals(3, Match.num(game, "shotCount"));
        assertTrue("back toward the computer", Match.num(ball, "velZ") < 0);
        assertEquals("the computer runs for it", 6, Match.num(away, "state"));
        Phone.waitFor("the bounce", 5000, () -> Match.call(ball, "getBounceCount") > 0);
        assertTrue("left of the centre line", Match.call(ball, "getPosX") < 9085);
        assertTrue("behind the far service line", Match.call(ball, "getPosZ") < 11900);

        // An animation held on its last frame, whose tick entry is 0, stays on that frame.
        Object sheet = Phone.get("Game", "overlayPage");
        int last = ((byte[]) Phone.of(sheet, "frameCounts")).length - 1;
        int frames = Match.onGameThread(() -> (Integer) Phone.call(sheet, "getFrameCount", last));
        Object held = Phone.type("Sprite").getConstructor(sheet.getClass(), int.class, int.class).newInstance(sheet, last, -2);
        int[] ticks = new int[frames];
        Arrays.fill(ticks, 0, frames - 1, 1);
        Phone.call(held, "setFrameTicks", ticks);
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i <= frames + 2; i++)
        {
            Match.onGameThread(() -> Phone.call(held, "drawNext", g, 64, 64, 0, 0, 0));
        }
        assertEquals(frames - 1, Match.call(held, "getFrameIndex"));
    }
}
