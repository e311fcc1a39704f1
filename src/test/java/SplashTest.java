import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash loads to its end, then the sound prompt, the title and the mode menu. */
public class SplashTest
{
    @Test
    public void splashLoadsThenKeysStepToTheModeMenu() throws Exception
    {
        Phone.start();
        // A frame whose drawing throws is not counted, so steady frames mean a clean load.
        Phone.waitForScreen(3, 10000);
        assertTrue(Phone.get("Game", "selectCommand") != null);
        int frames = Phone.num("Game", "frameCounter");
        Phone.command("leftCommand");
        Phone.waitForScreen(4, 2000);
        assertEquals(true, Phone.get("Game", "soundFlag"));
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(7, 2000);
        assertTrue(Phone.num("Game", "frameCounter") - frames >= 4);
    }
}
