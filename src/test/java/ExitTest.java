import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.start(false);
        assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.choose(7);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5000);
        assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
