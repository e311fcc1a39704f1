import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J01: the phone starts GloftTO2007, Game becomes current and its thread paints frames. */
public class StartTest
{
    @Test
    public void startShowsGameAndPaintsFrames() throws Exception
    {
        Phone.start();
        assertEquals("GloftTO2007", MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertEquals(Phone.game(), Phone.display().getCurrent());
        int first = Phone.num("Game", "frameCounter");
        Thread.sleep(1000);
        int later = Phone.num("Game", "frameCounter");
        assertTrue("frames painted in one second: " + (later - first), later - first >= 5);
    }
}
