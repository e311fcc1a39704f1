import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone starts GloftTO2007, Game becomes current and its thread paints frames. */
public class StartTest
{
    @Test
    public void startShowsGameAndPaintsFrames() throws Exception
    {
        Phone.start();
        assertEquals("GloftTO2007", MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertEquals(Phone.game(), Phone.display().getCurrent());
        // The frame thread keeps painting: the counter advances (fails on timeout otherwise).
        Phone.frames(10);
    }
}
