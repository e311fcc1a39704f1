import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Test helper for the in-match jobs: reaches a match from the start and drives it to its end. */
final class InMatch
{
    private InMatch()
    {
    }

    static void waitForState(int state, long millis) throws Exception
    {
        Phone.waitFor("screenState " + state, millis, () -> Phone.screen() == 11 && Match.state() == state);
    }

    /** Starts the MIDlet, answers the sound prompt, passes the title and opens the mode menu. */
    static void toModeMenu(boolean music) throws Exception
    {
        Phone.start();
        Phone.waitForScreen(3, 10000);
        Phone.soft(music ? "leftCommand" : "rightCommand");
        Phone.waitForScreen(4, 10000);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(7, 10000);
    }

    /** From the mode menu's row 0 (quick match) to the serve, with the info command on the left key. */
    static void quickMatchFromMenu() throws Exception
    {
        Phone.key(Phone.FIRE);
        toServe();
    }

    static void toServe() throws Exception
    {
        waitForState(2, 20000);
        Phone.waitFor("the info command", 5000, () -> Phone.of(Phone.game(), "leftCommand") == Phone.get("Game", "infoCommand"));
    }

    /** Moves the menu cursor down (it wraps) to the entry and chooses it. */
    static void choose(int entry) throws Exception
    {
        while (Phone.num("Game", "menuCursor") != entry)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /** The info command opens the pause menu. */
    static void pause() throws Exception
    {
        Phone.soft("leftCommand");
        waitForState(9, 5000);
    }

    /** Another screen takes the display, as a call would. */
    static void hide() throws Exception
    {
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("hideNotify", 5000, () -> (Boolean) Phone.get("Game", "hidden"));
    }

    /** The game's canvas comes back. */
    static void show() throws Exception
    {
        Phone.display().setCurrent((Displayable) Phone.game());
        Phone.waitFor("showNotify", 5000, () -> !(Boolean) Phone.get("Game", "hidden"));
    }

    /**
     * Home serves (toss, aim with 2); once the point is pending, the program's own markMatchOver marks
     * the match over with the given winner (away counted as having served a round too), and the
     * wait after the point opens the stats.
     */
    static void endMatchAtNextPoint(boolean homeWins) throws Exception
    {
        int start = Phone.num("Game", "frameCounter");
        Phone.key(Phone.FIRE);
        Phone.display().keyPressed(50);
        Phone.frames(10);
        Phone.display().keyReleased(50);
        Phone.waitFor("a pending point", 20000, () -> Phone.num(Phone.game(), "pointFlags") != 0
                && Phone.num(Phone.game(), "pointFrame") > start);
        ((byte[]) Phone.of(Phone.game(), "halvesWon"))[homeWins ? 0 : 1] = 1;
        // A played match has rounds served by both sides (the server alternates each round).
        ((int[][]) Phone.of(Phone.game(), "matchStats"))[0][1] += 1;
        Phone.call(Phone.game(), "markMatchOver");
        waitForState(7, 15000);
    }
}
