import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Test helper for the match jobs: starts a quick match from the real start and plays or sets up
 * situations through the game's own members, on the thread that paints the game.
 */
final class Match
{
    private Match()
    {
    }

    /** From the start: music off, title, quick match (mode menu row 0), until the first point waits for the serve. */
    static void quickMatch() throws Exception
    {
        InMatch.toModeMenu(false);
        InMatch.quickMatchFromMenu();
    }

    static Object game() throws Exception
    {
        return Phone.game();
    }

    static Object home() throws Exception
    {
        return Phone.of(game(), "homeSide");
    }

    static Object away() throws Exception
    {
        return Phone.of(game(), "awaySide");
    }

    static Object ball() throws Exception
    {
        return Phone.of(game(), "ball");
    }

    /** Game.screenState. */
    static int state() throws Exception
    {
        return Phone.num("Game", "screenState");
    }

    static int num(Object target, String name) throws Exception
    {
        return Phone.num(target, name);
    }

    static int call(Object target, String name) throws Exception
    {
        return ((Number) Phone.call(target, name)).intValue();
    }

    /** The score of the current round in the current half: {home, away}. */
    static int[] points() throws Exception
    {
        byte[][][] scores = (byte[][][]) Phone.of(game(), "roundScores");
        byte[] round = scores[num(game(), "halfIndex")][num(game(), "roundIndex")];
        return new int[] {round[0], round[1]};
    }

    /** Runs the work between two painted frames, on the thread that paints the game, and returns its result. */
    static <T> T onGameThread(Callable<T> work) throws Exception
    {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try
            {
                result[0] = work.call();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS))
        {
            throw new AssertionError("the game thread did not run the work");
        }
        if (failure[0] != null)
        {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Calls a Game method on the game thread. */
    static Object gameCall(String name, Object... args) throws Exception
    {
        return onGameThread(() -> Phone.call(game(), name, args));
    }

    /**
     * The home player serves with the keys: FIRE tosses, the digit aims and is released at once;
     * returns when the ball is in play (screenState 5).
     */
    static void homeServe(int digit) throws Exception
    {
        Phone.waitFor("the home side ready to serve", 20000,
                () -> state() == 2 && Phone.of(game(), "serverSide") == home() && num(home(), "state") == 1);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the toss", 5000, () -> num(home(), "state") == 2);
        Phone.display().keyReleased(Phone.FIRE);
        Phone.frames(2);
        Phone.display().keyPressed(digit);
        Phone.waitFor("the aim", 5000, () -> num(home(), "state") == 3);
        Phone.display().keyReleased(digit);
        Phone.waitFor("the serve", 10000, () -> state() == 5);
    }

    /**
     * The home player runs for the ball with the arrows, toward the x where the ball will cross
     * its depth (ballLineX), and holds the digit once the ball is within reach; returns when the
     * stroke is made (the side leaves state 6) or the point is over. Returns how far the player ran
     * in the direction of the held arrows.
     */
    static int returnBall(int digit) throws Exception
    {
        Object h = home();
        Phone.waitFor("the home side to run for the ball", 10000,
                () -> num(h, "state") == 6 || num(game(), "pointFlags") != 0);
        int held = 0;
        int ran = 0;
        int x = call(h, "getPosX");
        long end = System.currentTimeMillis() + 15000;
        while (num(h, "state") == 6 && num(game(), "pointFlags") == 0 && System.currentTimeMillis() < end)
        {
            int moved = call(h, "getPosX") - x;
            x += moved;
            ran += held == Phone.RIGHT ? moved : held == Phone.LEFT ? -moved : 0;
            int want = digit;
            if (num(h, "actionState") == 0)
            {
                int gap = num(h, "ballLineX") - x;
                want = gap > 600 ? Phone.RIGHT : gap < -600 ? Phone.LEFT : 0;
            }
            if (want != held)
            {
                if (held != 0)
                {
                    Phone.display().keyReleased(held);
                }
                if (want != 0)
                {
                    Phone.display().keyPressed(want);
                }
                held = want;
            }
            Phone.frames(1);
        }
        if (held != 0)
        {
            Phone.display().keyReleased(held);
        }
        // Lets the frame that made the stroke finish handing the turn over.
        Phone.frames(1);
        return ran;
    }
}
