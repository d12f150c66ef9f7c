/*
 * Runs the game on a thread of its own. It waits until the canvas is shown, runs the start-up
 * loader once, then repeats a frame: it drains the queued key events into the current screen,
 * turns a pause flag into the match's pause state, swaps in a screen requested by show(), and
 * paints that screen into an off-screen 128 x 128 image. The platform's key callbacks and
 * hideNotify() only queue events or set a flag, so every screen method is called from the loop
 * thread. paint() centres the image on the display and draws the soft-key labels beneath it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas: its loop draws the current screen into a 128 x 128 frame about 16 times a second
// and hands the screen the keys, which reach the loop through a queue.
public final class GameView extends Canvas implements Runnable {
    public static GameView gameCanvas;
    public static boolean paused = false;
    private static ResourceLoader resourceLoader;
    private static BaseMenu screen;
    private static BaseMenu nextScreen;
    private static Image frame;
    /**
     * Each event is {kind, code}: kind 0 press, 1 release, 2 repeat. The UI thread adds to it and
     * the loop thread empties it, always while holding its lock.
     */
    private static final Vector keys = new Vector();

    public GameView(GameMidlet midlet) {
        gameCanvas = this;
    }

    public static void init() {
        frame = Image.createImage(128, 128);
    }

    public static void setResourceLoader(ResourceLoader loader) {
        resourceLoader = loader;
    }

    // The screen shown from the next frame on.
    static void show(BaseMenu next) {
        // A second call before the next frame replaces the first, so only the last screen asked
        // for is entered.
        nextScreen = next;
    }

    // May this screen set the soft keys now.
    public static boolean canUse(BaseMenu menu) {
        // This turns false from the moment another screen is requested until step() makes the
        // swap.
        return menu == screen && nextScreen == null;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // The MIDlet's resources can be read once it is started and the canvas shown.
        while (!isShown()) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                return;
            }
        }
        // setResourceLoader() must have been called before start(). The loader requests the menu,
        // and the first step() enters it.
        resourceLoader.run();
        while (true) {
            long begin = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // The frame budget is 60 ms. A step taking 45 ms sleeps 15 ms, and one taking 55 ms
            // still sleeps the 10 ms minimum.
            long rest = 60L - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10L ? rest : 10L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void step() {
        Object[] events;
        // Copying and clearing under the lock keeps the key callbacks short, and the handlers run
        // without holding it. Keys that arrive meanwhile wait for the next frame.
        synchronized (keys) {
            events = new Object[keys.size()];
            keys.copyInto(events);
            keys.removeAllElements();
        }
        for (int i = 0; i < events.length; i++) {
            int[] e = (int[]) events[i];
            // -6 and -7, the soft-key codes on many phones, become 21 and 22 before any screen
            // sees them.
            int code = e[1] == -6 ? 21 : e[1] == -7 ? 22 : e[1];
            if (e[0] == 0) {
                press(code);
            } else if (e[0] == 1) {
                screen.onKeyReleased(code);
            } else {
                screen.onKeyRepeat(code);
            }
        }
        // When the match is in play (state 1), it drops to the paused state 2. On any other screen
        // the flag is simply cleared.
        if (paused) {
            paused = false;
            if (screen == GameMidlet.gameLogic && BoardScreen.state == 1) {
                BoardScreen.state = 2;
            }
        }
        // The swap comes after key handling, so this frame's keys reach the old screen. The old
        // screen's images are freed before the new one loads its own.
        if (nextScreen != null) {
            if (screen != null) {
                screen.clearCache();
            }
            screen = nextScreen;
            nextScreen = null;
            screen.onEnter();
        }
        screen.paint(frame.getGraphics());
    }

    private static void press(int code) {
        // 42 is the '*' key, which flips setting 1 (Sound) on every screen. 35 is '#', which
        // switches the language and re-enters the screen so it picks up the new strings.
        if (code == 42) {
            Rng.writeSetting(1, 1 - Rng.readSetting(1));
        } else if (code == 35) {
            GameStrings.setLanguage(1 - GameStrings.language);
            screen.onEnter();
        }
        // The kick key takes a paused match to the state where it resumes play.
        if (BoardScreen.state == 2 && screen == GameMidlet.gameLogic && (code == -5 || code == 53)) {
            BoardScreen.state = 3;
        }
        screen.onKeyPressed(code);
    }

    private void queue(int kind, int code) {
        synchronized (keys) {
            keys.addElement(new int[] {kind, code});
        }
    }

    protected void keyPressed(int code) {
        queue(0, code);
    }

    protected void keyReleased(int code) {
        queue(1, code);
    }

    protected void keyRepeated(int code) {
        queue(2, code);
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void paint(Graphics g) {
        // Black fills the parts of the display outside the frame. On a 176 x 208 display, for
        // example, the frame is drawn at (24, 40).
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(frame, (getWidth() - 128) / 2, (getHeight() - 128) / 2, Graphics.TOP | Graphics.LEFT);
        // This local copy keeps one screen for the whole paint, even if the loop thread swaps
        // screens meanwhile.
        BaseMenu shown = screen;
        if (shown != null && shown.leftLabel >= 0) {
            g.setFont(BaseMenu.font);
            g.setColor(0xFFFFFF);
            g.drawString(GameStrings.currentMenuTitles[shown.leftLabel], 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameStrings.currentMenuTitles[shown.rightLabel], getWidth() - 2, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
