import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A screen that GameView shows: the fonts, the soft-key pair and the hooks the canvas calls.
public abstract class BaseMenu {
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Soft-key labels, as indexes into GameStrings.currentMenuTitles: 3 Pass, 4 Menu, 10 replay.
    public static final int[] softKeyLabels = {-1, -1, -1, 15, 10, -1, -1, -1, -1, -1, 20};

    public int leftLabel = -1;
    public int rightLabel = -1;
    public long lastInputTime;

    public abstract void paint(Graphics g);

    // Called when the screen becomes the shown one: load its images, start drawing.
    public abstract void onEnter();

    // Called when the screen is left: free its images.
    public abstract void clearCache();

    public abstract void onKeyPressed(int keyCode);

    public void onKeyReleased(int keyCode) {
    }

    public void onKeyRepeat(int keyCode) {
    }

    /**
     * The switch is only queued: this screen stays shown and keeps getting the keys until the next
     * frame's step enters the new one.
     */
    public final void openScreen(BaseMenu screen) {
        GameView.show(screen);
    }

    public final void startGame(BoardScreen board) {
        openScreen(board);
    }

    /**
     * Set both together, because GameView draws rightLabel unchecked whenever leftLabel is 0 or
     * more.
     */
    public final void setSoftKeys(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }
}
