/*
 * Drives the game's menus through the Phone helper, as a user with a new profile would, by typing
 * key codes into the running program and reading its static fields and stored settings. Every test
 * shares the one program started before the class runs. Each test therefore begins with
 * Phone.mainMenu(), which backs out to the main menu in English. Kept choices are checked twice:
 * once in this JVM through Rng.readSetting, and once through Phone.restart, which starts a second
 * JVM on the saved profile and reports where each list's cursor opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// The menus, as a new user goes through them.
public class MenuTest {
    /**
     * Short aliases keep the key sequences readable; B is the right soft key, which steps back out
     * of a list or submenu.
     */
    private static final int D = Phone.DOWN, F = Phone.FIRE, B = Phone.SOFT_RIGHT, U = Phone.UP;

    @BeforeClass
    public static void startPhone() {
        // False deletes any saved profile, so these tests start from first-run settings.
        Phone.start(false);
    }

    @Test
    public void profileChoicesAreKeptAndOutliveTheProgram() throws Exception {
        Phone.mainMenu();
        Phone.choose(3);
        Phone.press(U, U, U, U, F, U, U, U, U, F, D, D, D, F);          // Your team > Team: Olympiacos
        // Setting 6 stores the chosen team's position in the list, not its name.
        assertEquals(3, Rng.readSetting(6));
        Phone.press(F);                         // the list reopens on it
        // Reopening the list must put the cursor on the stored position, 3.
        assertEquals(3, MenuScreen.cursor);
        Phone.press(B, D, F, D, F);             // Form: Green
        Phone.press(D, F, D, D, F);             // Tactics: Defense
        Phone.press(D, F, D, D, D, D, D, F, B); // Formation: 3-3-4
        Phone.press(D, F, F);                   // CPU team > Team: the list leaves out Olympiacos
        List<String> teams = Arrays.asList((String[]) Phone.get(MenuScreen.class, "menuItems"));
        // The CPU team list is built without the team already taken as yours, so its size drops
        // and Olympiacos is absent.
        assertEquals(31, teams.size());
        assertFalse(teams.contains("Olympiacos"));
        Phone.press(D, D, D, F);                // the fifth left: Roma
        // Setting 10 holds a position in the shortened list, here 5.
        assertEquals(5, Rng.readSetting(10));
        Phone.press(D, F);                      // Form: Green is left out
        assertFalse(Arrays.asList((String[]) Phone.get(MenuScreen.class, "menuItems")).contains("Green"));
        Phone.press(D, F, B, D, F, D, F, D, F, D, D, D, F);  // CPU form Yellow; Championship; 5 min.
        // The seven profile settings are read in one array, so a single failure shows every stored
        // value at once.
        assertArrayEquals(new int[] {1, 2, 5, 5, 2, 1, 3}, new int[] {Rng.readSetting(7), Rng.readSetting(8),
            Rng.readSetting(9), Rng.readSetting(10), Rng.readSetting(11), Rng.readSetting(3), Rng.readSetting(4)});
        // Restarted, each list opens on the choice kept.
        String after = Phone.restart("-2 -2 -5 -5 -5,-7 -2 -5,-7 -2 -5,-7 -2 -5,-7 -7 -2 -5 -5,-7 -2 -5,"
            + "-7 -7 -2 -5,-7 -2 -5");
        // Each number is the cursor after one comma-separated key group, and the last is the
        // language, 0 for English; every list after a restart opens on the choice saved before.
        assertEquals("3 1 2 5 4 1 1 3 0", after);
    }

    @Test
    public void settingsTakeEffectAtOnceAndOutliveTheProgram() throws Exception {
        Phone.mainMenu();
        Phone.choose(4);
        // Difficulty hard is stored as 2 in setting 0, and sound off as 1 in setting 1; both are
        // written as soon as they are chosen.
        Phone.press(U, U, F, D, D, F);          // Difficulty: hard
        Phone.press(D, F, D, F);                // Sound: off
        assertEquals(2, Rng.readSetting(0));
        assertEquals(1, Rng.readSetting(1));
        Phone.press(D, F, D, F);                // Language: Русский
        // The title array is swapped at once, without leaving the screen.
        assertEquals("Настройки", GameStrings.currentMenuTitles[2]);
        Phone.press(B);
        assertEquals("Продолжить", GameStrings.currentMenuItems[0]);
        String[] items = (String[]) Phone.get(MenuScreen.class, "items");
        // The item is counted from the end because a Continue item may sit at the front of the
        // list.
        assertEquals("Начать игру", items[items.length - 7]);
        Phone.choose(5);
        assertTrue(MenuScreen.lines[0].startsWith("  В главном меню"));
        String after = Phone.restart("-2 -2 -2 -5 -5,-7 -2 -5");
        assertEquals("2 1 1", after);
        // Switches back to English, so that later tests read English strings.
        Phone.mainMenu();
    }

    @Test
    public void helpWrapsScrollsAndSwitchesPagesInBothLanguages() {
        // The help text is wrapped by measured width, so the test needs UTF-8 to read the Cyrillic
        // text correctly.
        assertEquals("UTF-8", Charset.defaultCharset().name());
        Phone.mainMenu();
        Phone.choose(5);
        for (int lang = 0; lang < 2; lang++) {
            // the lines cover the text, each fits the page, and those on the page are drawn
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < MenuScreen.lines.length; i++) {
                String line = GameStrings.helpText.substring(MenuScreen.lineBounds[i][0], MenuScreen.lineBounds[i][1]);
                assertTrue(line, BaseMenu.font.stringWidth(line) < 120);
                // Each line is followed by the character that was cut at its end, and the last
                // line by a space; together they must rebuild the whole text plus one trailing
                // space.
                text.append(line).append(i + 1 < MenuScreen.lines.length ? GameStrings.helpText.charAt(MenuScreen.lineBounds[i][1]) : ' ');
            }
            assertEquals(GameStrings.helpText + " ", text.toString());
            assertEquals(GameStrings.helpText.substring(MenuScreen.lineBounds[4][0], MenuScreen.lineBounds[4][1]), MenuScreen.lines[4]);
            Phone.press(D, D, D);
            assertEquals(3, MenuScreen.cursor);
            Phone.press(U);
            assertEquals(2, MenuScreen.cursor);
            // The left soft key shows the controls page, and '1' goes back to the text.
            Phone.press(Phone.SOFT_LEFT);
            assertArrayEquals(GameStrings.currentHelpControls, MenuScreen.lines);
            Phone.press('1');
            assertEquals(GameStrings.helpText.substring(0, 10), MenuScreen.lines[0].substring(0, 10));
            // Pound switches the language for the second pass of the loop.
            Phone.press(Phone.POUND);
        }
        Phone.press(B);
        assertEquals(0, Phone.menuState());
        Phone.choose(5);
        // The '3' key leaves help straight to the main menu, state 0.
        Phone.press('3');
        assertEquals(0, Phone.menuState());
    }

    @Test
    public void aboutShowsTheCreditsAndBackReturns() {
        Phone.mainMenu();
        Phone.choose(6);
        assertEquals(2, Phone.menuState());
        Phone.press(D, F);
        // Moving and firing on the About screen keep it open; only the back key leaves it.
        assertEquals(2, Phone.menuState());
        Phone.press(B);
        assertEquals(0, Phone.menuState());
    }

    @Test
    public void starAndPoundWorkOnEveryScreenAndTheSubmenusFollow() {
        Phone.mainMenu();
        int sound = Rng.readSetting(1);
        Phone.press(Phone.STAR);
        assertEquals(1 - sound, Rng.readSetting(1));
        Phone.press(Phone.POUND);
        String[] items = (String[]) Phone.get(MenuScreen.class, "items");
        // Pound has switched the main menu to Russian, so Fast Start now shows its Russian name.
        assertEquals("Быстрая игра", items[items.length - 6]);
        Phone.choose(4);
        Phone.press(U, U, D, F);                // the Sound list shows the setting and follows *
        assertEquals(Rng.readSetting(1), MenuScreen.cursor);
        Phone.press(Phone.STAR);
        assertEquals(sound, Rng.readSetting(1));
        assertEquals(sound, MenuScreen.cursor);
        Phone.press(B, D, F, Phone.POUND);      // the Language list: its title and cursor follow #
        // The second pound switches the open list's title back to English, and its cursor moves to
        // language 0.
        assertEquals("Language", Phone.get(MenuScreen.class, "title"));
        assertEquals(0, MenuScreen.cursor);
        Phone.press(B, B);                      // and in a match
        Phone.choose(2);
        Phone.waitUntil(() -> BoardScreen.started, 5000);
        Phone.press(Phone.POUND, Phone.STAR);
        // Inside a match, pound changes the soft-key labels and star toggles the sound back.
        assertEquals("Пас", GameStrings.currentMenuTitles[Phone.screen().leftLabel]);
        assertEquals(1 - sound, Rng.readSetting(1));
        Phone.mainMenu();
    }
}
