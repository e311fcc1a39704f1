import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The tournament and the bracket's reload: the tournament pick, the bracket preview, then the bracket
 * after a won and after a lost match, and back, which abandons the tournament.
 */
public class BracketTest
{
    /** Starts to the mode menu, picks the tournament and moves the team pick's cursor to the team. */
    static void openTeamPick(int team) throws Exception
    {
        InMatch.toModeMenu(false);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.num("Game", "gameMode"));
        Phone.waitForScreen(12, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(13, 2000);
        while (Phone.num("Game", "menuCursor") != team)
        {
            Phone.key(Phone.RIGHT);
        }
    }

    /** Fire on the bracket runs the reveal, which starts the match build; returns the opponent. */
    static int play() throws Exception
    {
        Phone.key(Phone.FIRE);
        Phone.waitFor("the match build", 5000, () -> Phone.screen() == 8 && Phone.num("Game", "nextState") == 10);
        assertEquals(teams()[Phone.num("Game", "selectedSlot")], Phone.num("Game", "homeTeam"));
        return Phone.num("Game", "awayTeam");
    }

    /**
     * Once the match runs, sets its result in the members a played match fills and ends it with
     * endMatch; fire on the stats goes through the loader back to the bracket.
     */
    static void finish(boolean won) throws Exception
    {
        Phone.waitFor("the match", 20000, () -> Phone.screen() == 11);
        Phone.between(() -> {
            Object game = Phone.game();
            Phone.set(game, "halvesWon", new byte[] {(byte) (won ? 1 : 0), (byte) (won ? 0 : 1)});
            ((byte[][][]) Phone.get("Game", "roundScores"))[0][0] = new byte[] {(byte) (won ? 4 : 1), (byte) (won ? 1 : 4)};
            Phone.set(game, "roundIndex", 0);
            ((int[][]) Phone.of(game, "matchStats"))[0] = new int[] {1, 1};
            Phone.call(game, "endMatch");
        });
        Phone.key(Phone.FIRE);
        Phone.waitFor("the bracket loader", 5000, () -> Phone.screen() == 8 && Phone.num("Game", "nextState") == 16);
        Phone.waitForScreen(17, 5000);
        Phone.frames(1);
        assertEquals(true, Phone.get("Game", "bracketActive"));
    }

    static int[] teams() throws Exception
    {
        return (int[]) Phone.get("Game", "selectedTeams");
    }

    static int[][] scores() throws Exception
    {
        return (int[][]) Phone.get("Game", "bracketScores");
    }

    @Test
    public void previewThenWinLoseAndAbandon() throws Exception
    {
        openTeamPick(3);
        Object[] sheet = ((Object[]) Phone.of(Phone.get("Game", "teamSheet"), "images")).clone();
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(17, 2000);
        // The pick recolours the menu sheet with its palette and takes a random slot among
        // seven other distinct teams.
        Object[] recoloured = (Object[]) Phone.of(Phone.get("Game", "teamSheet"), "images");
        for (int i = 0; i < sheet.length; i++)
        {
            assertNotNull(recoloured[i]);
            assertNotSame(sheet[i], recoloured[i]);
        }
        int slot = Phone.num("Game", "selectedSlot");
        assertTrue(slot >= 0 && slot <= 7);
        assertEquals(3, teams()[slot]);
        Set<Integer> distinct = new HashSet<>();
        for (int t : teams())
        {
            assertTrue(t >= 0 && t <= 9);
            distinct.add(t);
        }
        assertEquals(8, distinct.size());
        // The draw from the state the pick leaves can place every team the player did not pick.
        int picked = slot;
        Set<Integer> drawn = new HashSet<>();
        Phone.between(() -> {
            for (int i = 0; i < 200; i++)
            {
                Arrays.fill(teams(), -1);
                teams()[picked] = 3;
                Phone.call("Game", "fillRandomSlots");
                for (int t : teams())
                {
                    drawn.add(t);
                }
            }
        });
        assertEquals(10, drawn.size());

        // Back returns to the team pick with the slots cleared; fire meets the sibling slot.
        Phone.soft("rightCommand");
        Phone.waitForScreen(13, 2000);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, teams());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(17, 2000);
        slot = Phone.num("Game", "selectedSlot");
        assertEquals(teams()[slot ^ 1], play());

        // After a win, the opponent is the winner of the neighbouring pairing.
        finish(true);
        assertEquals(1, Phone.num("Game", "bracketRound"));
        assertTrue(scores()[0][slot] > scores()[0][slot ^ 1]);
        int n = ((slot >> 1) ^ 1) * 2;
        int opponent = teams()[scores()[0][n] > scores()[0][n + 1] ? n : n + 1];
        assertEquals(opponent, play());

        // After a loss the round is cleared and replayed against the same team.
        finish(false);
        assertEquals(1, Phone.num("Game", "bracketRound"));
        assertTrue(scores()[1][slot >> 1] < scores()[1][(slot >> 1) ^ 1]);
        assertEquals(opponent, play());
        assertArrayEquals(new int[4], scores()[1]);

        // Back between matches abandons the tournament.
        finish(false);
        Phone.soft("rightCommand");
        Phone.waitForScreen(7, 2000);
        Phone.frames(1);
        assertEquals(0, Phone.num("Game", "bracketRound"));
        assertArrayEquals(new int[8], scores()[0]);
        assertEquals(false, Phone.get("Game", "bracketActive"));
    }
}
