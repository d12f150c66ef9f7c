/*
 * Checks a fresh start and the program's end on the emulator that Phone starts with a new profile.
 * Name order runs the first-start test before the exit test, because after Exit the midlet is no
 * longer current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The program's start and its end.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static final int D = Phone.DOWN, U = Phone.UP;

    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    @Test
    public void firstStartShowsTheMainMenuWithoutContinueAndWraps() {
        // On a new profile the main menu has seven items and no Continue item.
        assertArrayEquals(new String[] {"New game", "Fast Start", "Profile", "Settings", "Help", "About", "Exit"},
            (String[]) Phone.get(MenuScreen.class, "items"));
        assertEquals(1, MenuScreen.cursor);
        Phone.press(U);
        // Up from the first item wraps round to the last, 7, and down from there wraps back to 1.
        assertEquals(7, MenuScreen.cursor);
        Phone.press(D);
        assertEquals(1, MenuScreen.cursor);
        Phone.press(D, D);
        assertEquals(3, MenuScreen.cursor);
    }

    @Test
    public void lastExitEndsTheMidlet() {
        assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
        // The cursor is left at 3 by the first test; choose moves it down to Exit and fires.
        Phone.choose(7);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5000);
        assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
