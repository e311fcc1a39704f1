import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The setup rows of mode 3, then its two team picks, which start the match build. */
public class TeamPickTest
{
    private static int cursor() throws Exception
    {
        return Phone.num("Game", "menuCursor");
    }

    private static int[] rows() throws Exception
    {
        return (int[]) Phone.get("Game", "menuSelections");
    }

    @Test
    public void setupRowsThenTwoPicksBuildTheMatch() throws Exception
    {
        InMatch.toModeMenu(false);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.num("Game", "gameMode"));
        Phone.waitForScreen(12, 2000);

        // Rows and values move and wrap; back returns to the mode menu and a new visit resets them.
        assertArrayEquals(new int[] {0, 1, 0, 0}, rows());
        Phone.key(Phone.UP);
        assertEquals(3, cursor());
        Phone.key(Phone.LEFT);
        assertEquals(2, rows()[3]);
        Phone.key(Phone.DOWN);
        assertEquals(0, cursor());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertArrayEquals(new int[] {0, 0, 0, 2}, rows());
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(12, 2000);
        assertArrayEquals(new int[] {0, 1, 0, 0}, rows());
        Phone.soft("leftCommand");
        Phone.waitForScreen(13, 2000);

        // Back on the first pick returns to the rows.
        Phone.soft("rightCommand");
        Phone.waitForScreen(12, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(13, 2000);
        Phone.key(Phone.LEFT);
        assertEquals(9, cursor());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.num("Game", "pendingChoice"));
        assertEquals(0, cursor());
        // The first pick is skipped; back on the second pick returns to the first, on that team.
        Phone.key(Phone.RIGHT);
        assertEquals(2, cursor());
        Phone.soft("rightCommand");
        assertEquals(-1, Phone.num("Game", "pendingChoice"));
        assertEquals(1, cursor());
        assertEquals(13, Phone.screen());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT);
        assertEquals(9, cursor());
        // The second pick recolours the menu sheet with its palette and builds the match.
        Phone.soft("leftCommand");
        assertEquals(1, Phone.num("Game", "homeTeam"));
        assertEquals(9, Phone.num("Game", "awayTeam"));
        Phone.waitFor("the match build", 20000, () -> Phone.screen() == 11);
    }
}
