import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftTO2007 in MicroEmulator's headless host, in this JVM, the way the phone
 * does (the emulator's own MIDlet class loader), then reads the game's members by reflection and
 * sends it keys and soft commands.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -202, RIGHT_SOFT = -203;

    private Phone()
    {
    }

    /** Starts the MIDlet and waits until the game's canvas is current and painting. */
    static void start() throws Exception
    {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GloftTO2007"}));
        host.setDaemon(true);
        host.start();
        waitFor("the Game canvas to be current", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && display().getCurrent() != null && display().getCurrent().getClass().getName().equals("Game"));
    }

    static Class<?> type(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The game's canvas. */
    static Object game() throws Exception
    {
        return get("Game", "instance");
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String className, String name) throws Exception
    {
        return field(type(className), name).get(null);
    }

    /** A field of a game object. */
    static Object of(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    static int num(String className, String name) throws Exception
    {
        return ((Number) get(className, name)).intValue();
    }

    static int num(Object target, String name) throws Exception
    {
        return ((Number) of(target, name)).intValue();
    }

    static void set(Object targetOrClassName, String name, Object value) throws Exception
    {
        if (targetOrClassName instanceof String)
        {
            field(type((String) targetOrClassName), name).set(null, value);
        }
        else
        {
            field(targetOrClassName.getClass(), name).set(targetOrClassName, value);
        }
    }

    /** Calls a method of the game object (or, given a class name, a static one) by name and arity. */
    static Object call(Object targetOrClassName, String name, Object... args) throws Exception
    {
        Class<?> c = targetOrClassName instanceof String ? type((String) targetOrClassName) : targetOrClassName.getClass();
        Object target = targetOrClassName instanceof String ? null : targetOrClassName;
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Presses a key and, once the event queue has handed it to the game (it may wait there behind
     * late frames), holds it for two painted frames, releases it and leaves a frame free.
     */
    static void key(int code) throws Exception
    {
        display().keyPressed(code);
        between(() -> {
        });
        frames(2);
        display().keyReleased(code);
        frames(1);
    }

    /** Waits until the game has painted n more frames (a slow frame, such as the music load, counts once). */
    static void frames(int n) throws Exception
    {
        int start = num("Game", "frameCounter");
        waitFor(n + " frames", 20000, () -> num("Game", "frameCounter") - start >= n);
    }

    /** Sends the Command held in the named Game field as the phone's soft key would. */
    static void command(String fieldName) throws Exception
    {
        display().commandAction((Command) of(game(), fieldName), (Displayable) game());
        frames(2);
    }

    static int screen() throws Exception
    {
        return num("Game", "screen");
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            try
            {
                if (condition.holds())
                {
                    return;
                }
            }
            catch (NullPointerException e)
            {
                // not there yet
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(int screen, long millis) throws Exception
    {
        waitFor("screen " + screen, millis, () -> screen() == screen);
    }

    /**
     * Like command, but waits until the screen has put a real (not blank) Command in the named Game
     * field, then sends it on the event thread, in turn with the keys and the frames.
     */
    static void soft(String fieldName) throws Exception
    {
        waitFor(fieldName + " to be set on screen " + screen(), 5000,
                () -> of(game(), fieldName) != null && of(game(), fieldName) != get("Game", "blankCommand"));
        Command c = (Command) of(game(), fieldName);
        Displayable d = (Displayable) game();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> display().commandAction(c, d));
        frames(2);
    }

    interface Step
    {
        void run() throws Exception;
    }

    /**
     * Runs the step on the event thread, between two frames as the game's own code runs, and waits
     * for it: for a test that sets a situation up through the game's members.
     */
    static void between(Step step) throws Exception
    {
        Match.onGameThread(() -> {
            step.run();
            return null;
        });
    }
}
