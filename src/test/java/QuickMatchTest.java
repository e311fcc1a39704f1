/*
 * Drives a quick match from the mode menu and checks its random setup, then leaves it through the
 * result screen's back. It then checks that the menu loader refills the string table and menu data
 * emptied for the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick match from the mode menu, then, once it is left, the menus reload. */
public class QuickMatchTest
{
    @Test
    public void quickMatchLoadsThenLeavingItReloadsTheMenus() throws Exception
    {
        InMatch.toModeMenu(false);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.num("Game", "gameMode"));
        int home = Phone.num("Game", "homeTeam");
        int away = Phone.num("Game", "awayTeam");
        // Both teams are drawn from 0 to 9 and must differ.
        assertTrue(home >= 0 && home <= 9 && away >= 0 && away <= 9);
        assertNotEquals(home, away);
        int[] rows = (int[]) Phone.get("Game", "menuSelections");
        assertTrue(rows[0] == 0 && rows[1] == 1 && rows[2] == 0 && rows[3] >= 0 && rows[3] <= 2);
        Phone.waitFor("the match build", 20000, () -> Phone.screen() == 11);
        Object[] tables = (Object[]) Phone.get("Game", "resourceStrings");
        // Table 1 is empty during the match; the same array is checked again after leaving.
        assertNull(tables[1]);

        // The result screen's back leaves the match; the loader rebuilds the menu data.
        Phone.between(() -> Phone.set(Phone.game(), "screenState", 8));
        // With screenState forced to 8 between frames, the right soft key acts as the result
        // screen's back.
        Phone.key(Phone.RIGHT_SOFT);
        // The loader runs on screen 8 with nextState 6, then hands over to screen 7.
        Phone.waitFor("the menu loader", 5000, () -> Phone.screen() == 8 && Phone.num("Game", "nextState") == 6);
        Phone.waitForScreen(7, 5000);
        Phone.frames(1);
        assertNotNull(tables[1]);
        assertNotNull(Phone.get("Game", "menuItems"));
        assertNotNull(Phone.get("Game", "teamSheet"));
        assertEquals(false, Phone.get("Game", "menuTunePending"));
        // One DOWN must leave the reloaded menu's cursor on row 1.
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.num("Game", "menuCursor"));
    }
}
