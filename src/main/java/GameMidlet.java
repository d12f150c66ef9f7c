/*
 * Builds the game front end once, in the constructor: it creates the game canvas, the menu screen
 * and a resource loader, then shows the canvas and starts it. Pausing only raises GameView.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static Display display;
    public static BoardScreen gameLogic;
    public static MIDlet midlet = null;
    private static GameView canvas;
    public static MenuScreen menu;

    /**
     * startApp is empty, so this runs only once, and a resume after pauseApp creates nothing new.
     */
    public GameMidlet() {
        midlet = this;
        new Bootstrap();
        canvas = new GameView(this);
        GameView.init();
        display = Display.getDisplay(this);
        menu = new MenuScreen(this);
        GameView.setResourceLoader(new ResourceLoader(this));
        display.setCurrent(canvas);
        canvas.start();
    }

    public final void startApp() {

    }

    public final void pauseApp() {
        GameView.paused = true;
        notifyPaused();
    }

    public final void destroyApp(boolean b) {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
