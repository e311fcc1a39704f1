import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the ball's flight rests on in serves and rallies, on bodies made as the match makes its ball:
 * leaving the floor, aiming without z speed or above the apex, and no bounce mark before one is
 * set.
 */
public class BallFlightTest
{
    private static Object body(int kind) throws Exception
    {
        return Phone.type("Physics").getConstructor(Phone.type("Game"), int.class).newInstance(Match.game(), kind);
    }

    @Test
    public void theBallLeavesTheFloorAimsSafelyAndDrawsNoMarkBeforeOneIsSet() throws Exception
    {
        Match.quickMatch();
        // A body resting on the floor and sent upward rises.
        int[] lifted = Match.onGameThread(() -> {
            Object body = body(0);
            Phone.call(body, "setPosY", 0);
            Phone.set(body, "velY", 5000);
            Phone.call(body, "update");
            return new int[] {Match.call(body, "getPosY"), Match.num(body, "velY")};
        });
        assertTrue("rises", lifted[0] > 0);
        assertTrue("still upward", lifted[1] > 0);

        // Aiming a body with no z speed, with or without a speed, keeps it updatable.
        for (int speed : new int[] {0, 1})
        {
            assertTrue(Match.onGameThread(() -> {
                Object still = body(0);
                Phone.call(still, "aimAt", 5000, speed);
                Phone.call(still, "update");
                return Match.call(still, "getScale");
            }) > 0);
        }

        // A target above the apex height asked for cannot be reached.
        Object ball = Match.onGameThread(() -> body(6));
        Phone.call(ball, "setPosY", 1000);
        assertEquals(-1, Match.onGameThread(() -> Phone.call(ball, "aimAtPoint", new int[4], 3000, new int[] {9000, 5000, 30000}, 1400)));

        // A fresh ball flying toward the far half draws no bounce mark, wherever one would stand.
        int[] origin = new int[2];
        Phone.call(Match.game(), "projectTo", origin, 0, 0, 0);
        Phone.call(ball, "setPosZ", 30000);
        Phone.set(ball, "velZ", -20000);
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 128, 128);
        g.translate(64 - origin[0], 64 - origin[1]);
        Match.onGameThread(() -> Phone.call(ball, "drawMark", g));
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        for (int pixel : pixels)
        {
            assertEquals(0x123456, pixel & 0xFFFFFF);
        }
    }
}
