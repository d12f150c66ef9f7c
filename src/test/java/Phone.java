import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: starts GameMidlet in this JVM on MicroEmulator's headless device, the profile kept
// in files under user.home, and types keys into GameView as the phone does.
final class Phone {
    /**
     * Arrow, fire and soft keys are the device's negative codes, and STAR and POUND are the ASCII
     * codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private Phone() {
    }

    // Starts the game with a new profile, or with the one saved before when keep is true.
    static void start(boolean keep) {
        if (!keep) {
            // The file record store lives here, and deleting it makes the next start a first
            // start.
            new File(System.getProperty("user.home"), ".microemulator/suite-null/profile.rs").delete();
        }
        // Runs on its own thread so the caller goes on while the emulator runs, and the two waits
        // allow for a slow start.
        new Thread(() -> Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "GameMidlet"})).start();
        waitUntil(() -> GameView.gameCanvas != null, 20000);
        waitUntil(() -> MenuScreen.rendered, 20000);
    }

    static void press(int... codes) {
        for (int code : codes) {
            // Zero frames means the key is pressed and released at once.
            hold(code, 0);
        }
    }

    // Holds the key down for n frames, then lets it go.
    static void hold(int code, int n) {
        GameView.gameCanvas.keyPressed(code);
        frames(n);
        GameView.gameCanvas.keyReleased(code);
        // Two frames after the release let the game handle this key before the next one arrives.
        frames(2);
    }

    static void frames(int n) {
        try {
            // One frame is 70 ms, so hold(c, 3) keeps the key down for 210 ms and then waits 140
            // ms.
            Thread.sleep(70L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls once a frame and throws an AssertionError once ms have passed with the condition still
     * false.
     */
    static void waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frames(1);
        }
    }

    /**
     * Reads static fields only, private ones included.
     */
    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static BaseMenu screen() {
        return (BaseMenu) get(GameView.class, "screen");
    }

    static int menuState() {
        return (Integer) get(MenuScreen.class, "state");
    }

    // Back to the main menu with the right soft key, in English.
    static void mainMenu() {
        // Presses back at most five times and stops as soon as the main menu shows its top level.
        for (int i = 0; i < 5 && (screen() != GameMidlet.menu || menuState() != 0); i++) {
            press(SOFT_RIGHT);
        }
        // # switches between the two languages.
        if (GameStrings.language != 0) {
            press(POUND);
        }
    }

    // Moves the main menu's cursor to item (1 New game ... 7 Exit) and chooses it.
    static void choose(int item) {
        // The menu has seven items and wraps, so eight downs reach any of them.
        for (int i = 0; i < 8 && MenuScreen.cursor != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Match helpers.
    static int score(String side) {
        return (Integer) get(BoardScreen.class, side);
    }

    static int firstMessage() {
        Vector queue = (Vector) get(BoardScreen.class, "messageQueue");
        // Each queued message is a long[] whose first element is its number, and -1 means nothing
        // is queued.
        return queue.isEmpty() ? -1 : (int) ((long[]) queue.firstElement())[0];
    }

    // Starts New game (1) or Fast Start (2) from the main menu.
    static void newGame(int item) {
        mainMenu();
        choose(item);
        waitUntil(() -> screen() == GameMidlet.gameLogic, 5000);
        frames(2);
        waitUntil(() -> BoardScreen.started, 5000);
    }

    // Fire, as a player does, until the match is in play.
    static void playOn() {
        // State 1 is play, and up to 20 presses get past the kick-off messages.
        for (int i = 0; i < 20 && BoardScreen.state != 1; i++) {
            press(FIRE);
            frames(3);
        }
        if (BoardScreen.state != 1) {
            throw new AssertionError("not in play");
        }
    }

    // The clock runs out of the half in play now; fire goes on through set pieces and messages.
    static void endHalf() {
        int half = (Integer) get(BoardScreen.class, "half");
        int seconds = (Integer) get(BoardScreen.class, "matchSeconds");
        waitUntil(() -> {
            if (BoardScreen.state == 6 || (Boolean) get(BoardScreen.class, "tieBreakPending")
                    || (Integer) get(BoardScreen.class, "half") != half) {
                return true;
            }
            // In play the clock is set 1.5 s past the matchSeconds read at the start, so 45 gives
            // 46500 ms. In any other state, fire moves the game on.
            if (BoardScreen.state == 1) {
                set(BoardScreen.class, "gameplayTimeMs", seconds * 1000L + 1500L);
            } else {
                press(FIRE);
            }
            return false;
        }, 10000);
    }

    // Starts the game again in a new JVM with the saved profile, types each group of keys
    // and returns the menu's cursor after each group, then the language.
    static String restart(String groups) throws Exception {
        // Uses the same classpath and user.home, so the child reads the profile this JVM saved.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
            "-Djava.awt.headless=true", "Phone", groups).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String result = null;
        // Reads until the child exits. The last RESULT line wins, and null comes back when there
        // is none.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("RESULT ")) {
                result = line.substring(7);
            }
        }
        p.destroy();
        return result;
    }

    public static void main(String[] args) {
        try {
            start(true);
            StringBuilder result = new StringBuilder();
            for (String group : args[0].split(",")) {
                for (String key : group.trim().split(" ")) {
                    press(Integer.parseInt(key));
                }
                result.append(MenuScreen.cursor).append(' ');
            }
            System.out.println("RESULT " + result + GameStrings.language);
        } finally {
            // Exits even on failure, so the parent's read loop reaches the end of the stream.
            System.exit(0);
        }
    }
}
