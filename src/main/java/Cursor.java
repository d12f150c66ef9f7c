import javax.microedition.lcdui.Graphics;

// The ball. Held, it sits at its holder's feet; kicked, it flies along steps, high at first when it
// was shot, slows down and stops. x, y is the top-left corner of its picture.
public final class Cursor {
    // How far a kick has carried the ball after each frame, out of the whole kick (the last step).
    public static final int[] steps = {18, 35, 51, 66, 80, 93, 105, 116, 126, 135, 143, 149, 153, 155};

    public int x;
    public int y;
    public int width = 5;
    public int height = 5;
    public int startX;
    public int startY;
    public int owner = -1;       // the player who holds it, -1 none
    public int pieceIndex = -1;  // the player who touched it last
    public int mode = 0;         // 0 lying, 1 held, 4 passed, 5 shot
    public int kickFrame = 0;    // frames into a kick
    private int endX;
    private int endY;

    public void reset(int centreX, int centreY) {
        setPosition(centreX, centreY);
        owner = -1;
        pieceIndex = -1;
        mode = 0;
        kickFrame = 0;
    }

    public void setPosition(int centreX, int centreY) {
        x = centreX - width / 2;
        y = centreY - height / 2;
    }

    public int getX() {
        return x + width / 2;
    }

    public int getY() {
        return y + height / 2;
    }

    // Gives the ball to player i; -1 to nobody.
    public void setTarget(int i) {
        owner = i;
        if (i >= 0) {
            pieceIndex = i;
            mode = 1;
        } else if (mode == 1) {
            // A kicked ball keeps flying; only a held one drops to lying.
            mode = 0;
        }
    }

    // The ball stops where it is.
    public void stop() {
        mode = 0;
        kickFrame = 0;
    }

    // One frame of the ball.
    public void refresh() {
        if (owner >= 0) {
            Piece holder = BoardScreen.pieces[owner];
            // The ball sits at his feet, a little ahead of him. Facing right it is 10/2 = 5 pixels
            // right. Facing down it is 10*3/10 = 3 pixels below the point 4 above his picture's
            // bottom.
            setPosition(holder.getX() + Piece.DX[holder.direction] / 2,
                holder.y + holder.height - 4 + Piece.DY[holder.direction] * 3 / 10);
            return;
        }
        if (mode < 4) {
            return;
        }
        kickFrame++;
        // The last step, 155, is the whole kick. Example: kicked from x 100 toward 255, frame 1
        // puts the centre at 100 + 155*18/155 = 118, and frame 14 puts it exactly at 255.
        int length = steps[steps.length - 1];
        setPosition(startX + (endX - startX) * steps[kickFrame - 1] / length, startY + (endY - startY) * steps[kickFrame - 1] / length);
        // After the 14th frame the ball lies where the kick ends.
        if (kickFrame == steps.length) {
            mode = 0;
        }
    }

    // The holder kicks the ball toward (toX, toY): a pass (kind 4) or a shot (kind 5).
    void kick(Piece from, int toX, int toY, int kind) {
        owner = -1;
        // Recorded so the kicker cannot take back the ball, which starts at his feet, until it
        // lies still.
        pieceIndex = from.index;
        startX = getX();
        startY = getY();
        endX = toX;
        endY = toY;
        mode = kind;
        kickFrame = 0;
    }

    // Is the ball too high to be taken by a field player.
    public static boolean isHigh() {
        Cursor ball = BoardScreen.cursor;
        // A shot is high while fewer than 7 of its 14 frames have passed.
        return ball.owner < 0 && ball.mode == 5 && ball.kickFrame < steps.length / 2;
    }

    public void draw(Graphics g) {
        // The lift rises and falls over the kick: 0 at frame 0, and 6*7/4 = 10 pixels at frame 6.
        int lift = mode == 5 ? kickFrame * (steps.length - 1 - kickFrame) / 4 : 0;
        int sx = x - BoardScreen.cameraX;
        int sy = y - BoardScreen.cameraY;
        if (lift > 0) {
            g.setColor(0x1E5A28);
            g.fillArc(sx, sy + 1, width, height - 1, 0, 360);
        }
        g.clipRect(sx, sy - lift, width, height);
        // The picture holds two balls side by side. The one drawn changes every 4 pixels moved, so
        // the ball seems to roll.
        g.drawImage(BoardScreen.ballsImage, sx - width * ((x + y) / 4 & 1), sy - lift, Graphics.TOP | Graphics.LEFT);
        // Back to the play area under the 25-pixel top strip, whatever the clip was before.
        g.setClip(0, 25, 128, 103);
    }
}
