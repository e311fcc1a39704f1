import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Three won matches win the tournament; the cup prompt's fire returns to the mode menu. */
public class CupTest
{
    @Test
    public void threeWinsShowTheCupThenTheModeMenu() throws Exception
    {
        BracketTest.openTeamPick(0);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(17, 2000);
        for (int round = 1; round <= 3; round++)
        {
            BracketTest.play();
            BracketTest.finish(true);
            assertEquals(round, Phone.num("Game", "bracketRound"));
        }
        // The cup prompt has no back: it is read and ignored.
        Phone.soft("rightCommand");
        assertEquals(17, Phone.screen());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(7, 5000);
        Phone.frames(1);
        assertEquals(0, Phone.num("Game", "bracketRound"));
        assertArrayEquals(new int[2], BracketTest.scores()[2]);
    }
}
