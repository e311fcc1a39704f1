import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/** In a quick match: stats from the match's counters, the result, a replay, and back to the menus. */
public class StatsResultTest
{
    private static int pixel(int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void statsThenResultThenReplayThenMenus() throws Exception
    {
        Match.quickMatch();
        int home = Phone.num("Game", "homeTeam");
        int away = Phone.num("Game", "awayTeam");
        InMatch.endMatchAtNextPoint(true);
        int[][] stats = (int[][]) Phone.of(Phone.game(), "matchStats");
        assertTrue(stats[0][0] > 0);
        // The stats screen keeps painting (a frame whose drawing throws is not counted).
        Phone.frames(3);
        assertEquals(7, Match.state());
        assertSame(Phone.get("Game", "okCommand"), Phone.of(Phone.game(), "leftCommand"));

        Phone.key(Phone.FIRE);
        InMatch.waitForState(8, 5000);
        Phone.frames(2);
        assertEquals(0, pixel(4, 40));
        assertSame(Phone.get("Game", "selectCommand"), Phone.of(Phone.game(), "leftCommand"));
        assertSame(Phone.get("Game", "cancelCommand"), Phone.of(Phone.game(), "rightCommand"));

        // Select replays with the same teams and a fresh score.
        Phone.key(Phone.FIRE);
        InMatch.toServe();
        assertEquals(home, Phone.num("Game", "homeTeam"));
        assertEquals(away, Phone.num("Game", "awayTeam"));
        assertEquals(0, ((byte[]) Phone.of(Phone.game(), "halvesWon"))[0]);

        InMatch.endMatchAtNextPoint(false);
        Phone.key(Phone.FIRE);
        InMatch.waitForState(8, 5000);
        // Back leaves the match: it is released and the mode menu opens.
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 15000);
        assertNull(Phone.of(Phone.game(), "homeSide"));
        assertNull(Phone.get("Game", "roundScores"));
    }
}
