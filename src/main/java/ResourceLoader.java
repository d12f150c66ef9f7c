// The start-up work that the canvas runs before its first frame: it builds the match screen
// that the menu starts, and opens the menu.
public final class ResourceLoader implements Runnable {
    public ResourceLoader(GameMidlet midlet) {
    }

    public void run() {
        GameMidlet.gameLogic = new BoardScreen();
        GameView.show(GameMidlet.menu);
    }
}
