import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A field player. x, y is the top-left corner of his picture on the field (x 10-340, y 30-520).
// Each frame of play BoardScreen calls updateTarget(), which works out where his place in the formation
// is now, then updatePos(), which moves every player that you do not steer.
public class Piece {
    // One step in each direction, clockwise from up, in tenths of a pixel.
    static final int[] DX = {0, 7, 10, 7, 0, -7, -10, -7};
    static final int[] DY = {-10, -7, 0, 7, 10, 7, 0, -7};
    // How near the ball a player must come to take it.
    static final int REACH = 7;
    private static final int[] RAINBOW = {0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF};

    public int x;
    public int y;
    public int width = 10;
    public int height = 14;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int direction;
    public int anim = 2;
    public int state;          // frames during which the ball he has just won cannot be taken from him
    public boolean selected;
    public int team;
    public int form;           // the palette he is drawn in
    public int partner = -1;   // the teammate he passes to
    protected int index;
    private int line;          // 1 defence, 2 midfield, 3 attack
    private int frame;

    public void init(int centreX, int centreY, int team, int index, int form, int line) {
        x = centreX - width / 2;
        y = centreY - height / 2;
        startX = targetX = x;
        startY = targetY = y;
        this.team = team;
        this.index = index;
        this.line = line;
        this.form = form;
        selected = false;
        partner = -1;
        state = 0;
        anim = 2;
        BoardScreen.loadTeamDataOnSlot(form, team);
    }

    public int getX() {
        return x + width / 2;
    }

    public int getY() {
        return y + height / 2;
    }

    // +1 when this team attacks the bottom goal, -1 the top one.
    protected final int ahead() {
        return team == BoardScreen.teamAtUp ? 1 : -1;
    }

    // His place in the formation now: shifted with the ball, forward while his team has it,
    // and for your team by your tactics (attack, standard, defense).
    public void updateTarget() {
        Cursor ball = BoardScreen.cursor;
        // The formation follows the ball by half its offset from y 275. Example: a ball at 375
        // shifts it 50 down.
        int shift = (ball.getY() - 275) / 2;
        if (team == 3) {
            // Setting 8: 0 (attack) moves your team 30 forward, 1 (standard) not at all, 2
            // (defense) 30 back.
            shift += ahead() * (1 - Rng.matchSetting(8)) * 30;
        }
        // Midfield and attack (line above 1) go 30 further forward while a teammate holds the
        // ball.
        if (ball.owner >= 0 && BoardScreen.pieces[ball.owner].team == team && line > 1) {
            shift += ahead() * 30;
        }
        // Example: startX 100 with the ball at x 235 gives 100 + 60/3 = 120. Clamped so his
        // picture stays on the field.
        targetX = Math.max(10, Math.min(340 - width, startX + (ball.getX() - 175) / 3));
        targetY = Math.max(30, Math.min(520 - height, startY + shift));
    }

    public void updatePos() {
        Cursor ball = BoardScreen.cursor;
        // The player you steer is moved by move(), never here.
        boolean steered = team == 3 && index == BoardScreen.selectedLeft;
        // Counts down once a frame; while it is above 0, opponents cannot take the ball from him.
        if (state > 0) {
            state--;
        }
        if (ball.owner == index) {
            if (!steered) {
                play();
            }
            return;
        }
        boolean near = PieceDistance.distance(this, ball) <= REACH;
        if (ball.owner < 0) {
            // The kicker may take back his own kick only once it lies still. The first half of a
            // shot passes over everyone.
            if (near && !Cursor.isHigh() && (index != ball.pieceIndex || ball.mode == 0)) {
                ball.setTarget(index);
                // He keeps the ball safe from tackles for 8 frames.
                state = 8;
                return;
            }
            // A pass always has a kicker, so pieceIndex is 0 or more here.
            boolean receiver = ball.mode == 4 && BoardScreen.pieces[ball.pieceIndex].partner == index;
            if (!steered && (receiver || index == BoardScreen.selectedRight)) {
                walk(ball.getX(), ball.getY(), speed());
                return;
            }
        } else if (BoardScreen.pieces[ball.owner].team != team) {
            // Read as team == 3 ? 4 : (12 >> difficulty). Yours win the ball one frame in 4; the
            // CPU's one in 12, 6 or 3.
            int odds = team == 3 ? 4 : 12 >> Rng.matchSetting(0);
            if (near && BoardScreen.pieces[ball.owner].state == 0 && BoardScreen.randomBelow(odds) == 0) {
                ball.setTarget(index);
                state = 8;
                return;
            }
            // the active player goes for the holder, and so does any player he comes near
            if (!steered && (index == BoardScreen.selectedRight || PieceDistance.distance(this, ball) < 40)) {
                walk(ball.getX(), ball.getY(), speed());
                return;
            }
        }
        if (!steered) {
            // Everyone else walks back to his place.
            walk(targetX + width / 2, targetY + height / 2, 2);
            keepOnField();
        }
    }

    // A player who has the ball and is not steered by you carries it toward the other goal and
    // passes it on when pressed; the CPU's also shoot when the goal is in reach, and pass at times.
    // Yours pass to the player you steer, who soon steers the one with the ball.
    private void play() {
        Cursor ball = BoardScreen.cursor;
        int goalY = ahead() > 0 ? 520 : 30;
        direction = directionTo(175, goalY);
        int dy = goalY - ball.getY();
        // The CPU shoots when within 110 of the goal line and his facing crosses it inside the
        // goal mouth, x 141-210. Example: ball at (160, 440), facing down, dy 80 gives crossX 160,
        // a shot. Sideways facings (DY 0) never shoot, so DY is never divided by 0.
        if (team == 2 && DY[direction] != 0 && Math.abs(dy) < 110) {
            int crossX = ball.getX() + DX[direction] * dy / DY[direction];
            if (crossX > 140 && crossX < 211) {
                kick();
                return;
            }
        }
        // Never while the ball is newly won. The CPU passes one frame in 80 at random; either team
        // passes one frame in 4 with an opponent within 20.
        if (state == 0 && ((team == 2 && BoardScreen.randomBelow(80) == 0) || (opponentNear() && BoardScreen.randomBelow(4) == 0))) {
            // Yours pass to the player you steer.
            passTo(BoardScreen.pieces[team == 3 ? BoardScreen.selectedLeft : findPartnerIndex()]);
            return;
        }
        walk(175, goalY, 2);
        keepOnField();
    }

    private boolean opponentNear() {
        for (int i = 0; i < BoardScreen.pieces.length; i++) {
            Piece p = BoardScreen.pieces[i];
            // All pieces count, the keepers as well.
            if (p.team != team && distance(this, p) < 20) {
                return true;
            }
        }
        return false;
    }

    private int speed() {
        int difficulty = Rng.matchSetting(0);
        // The CPU runs at 3 on difficulty 2, and on difficulty 1 every other step.
        if (team == 2 && (difficulty == 2 || (difficulty == 1 && (frame & 1) == 0))) {
            return 3;
        }
        return 2;
    }

    // Steps toward (toX, toY), his centre, at most speed pixels along each axis; true on arrival.
    protected final boolean walk(int toX, int toY, int speed) {
        int dx = toX - getX();
        int dy = toY - getY();
        // At the point he keeps his facing, and his walking frame does not advance.
        if (dx == 0 && dy == 0) {
            return true;
        }
        direction = directionBetween(getX(), getY(), toX, toY);
        // Each axis moves on its own, so a diagonal step covers speed on both.
        x += Math.max(-speed, Math.min(speed, dx));
        y += Math.max(-speed, Math.min(speed, dy));
        frame++;
        return Math.abs(dx) <= speed && Math.abs(dy) <= speed;
    }

    private void keepOnField() {
        x = Math.max(10, Math.min(340 - width, x));
        y = Math.max(30, Math.min(520 - height, y));
    }

    // You run him in direction dir; -1 he stands.
    public void move(int dir) {
        if (dir < 0) {
            return;
        }
        direction = dir;
        // 3 pixels straight, or 2 on each axis diagonally (7*3/10).
        x += DX[dir] * 3 / 10;
        y += DY[dir] * 3 / 10;
        frame++;
        keepOnField();
    }

    // The kick key: he kicks the ball, if he has it, the way he faces.
    public void kick() {
        Cursor ball = BoardScreen.cursor;
        if (ball.owner != index) {
            return;
        }
        // A shot has no receiver.
        partner = -1;
        int length = Cursor.steps[Cursor.steps.length - 1];
        // The shot ends 155 pixels along his facing, 108 on each axis diagonally.
        ball.kick(this, ball.getX() + DX[direction] * length / 10, ball.getY() + DY[direction] * length / 10, 5);
    }

    // Walks to (toX, toY), where his centre is to be; true on arrival.
    public boolean moveTo(int toX, int toY) {
        return walk(toX, toY, 3);
    }

    // Takes the ball if he has reached it.
    public void takeBallIfNear() {
        Cursor ball = BoardScreen.cursor;
        if (ball.owner < 0 && PieceDistance.distance(this, ball) <= REACH) {
            ball.setTarget(index);
        }
    }

    // Passes the ball, if he has it, to p.
    public void passTo(Piece p) {
        Cursor ball = BoardScreen.cursor;
        if (ball.owner != index) {
            return;
        }
        partner = p.index;
        // Aimed at where the receiver's feet are now, the point where a held ball sits.
        ball.kick(this, p.getX(), p.y + p.height - 4, 4);
    }

    // The teammate to pass to: the nearest one who is not behind him nor at his side.
    public int findPartnerIndex() {
        // Your field players are 0-9 and the CPU's 10-19; keepers are never chosen.
        int first = team == 3 ? 0 : 10;
        int best = -1;
        int bestScore = 0;
        for (int i = first; i < first + 10; i++) {
            Piece p = BoardScreen.pieces[i];
            if (i == index) {
                continue;
            }
            int d = distance(this, p);
            // The score is the distance, plus 60 for a mate behind him, plus 100 for one within
            // 20. Example: a mate 50 ahead scores 50, 30 behind scores 90, 15 ahead scores 115.
            int score = d + ((p.getY() - getY()) * ahead() < 0 ? 60 : 0) + (d < 20 ? 100 : 0);
            if (best < 0 || score < bestScore) {
                best = i;
                bestScore = score;
            }
        }
        return best;
    }

    // How far he is from the ball.
    public int rank() {
        return PieceDistance.distance(this, BoardScreen.cursor);
    }

    public int directionTo(int toX, int toY) {
        return directionBetween(getX(), getY(), toX, toY);
    }

    // The one of the eight directions (0 up, clockwise to 7 up-left) nearest to the way from 1 to 2.
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Up or down when within about 22 degrees of vertical (|dx| at most 0.4 |dy|). No move at
        // all gives 4.
        if (Math.abs(dx) * 5 <= Math.abs(dy) * 2) {
            return dy < 0 ? 0 : 4;
        }
        if (Math.abs(dy) * 5 <= Math.abs(dx) * 2) {
            return dx < 0 ? 6 : 2;
        }
        if (dx > 0) {
            return dy < 0 ? 1 : 3;
        }
        return dy < 0 ? 7 : 5;
    }

    public static int distance(Piece a, Piece b) {
        return distanceTo(a, b.getX(), b.getY());
    }

    public static int distanceTo(Piece p, int toX, int toY) {
        return Math.max(Math.abs(p.getX() - toX), Math.abs(p.getY() - toY));
    }

    // Is he out of the part of the field on the screen.
    public boolean isHidden() {
        int sx = x - BoardScreen.cameraX;
        int sy = y - BoardScreen.cameraY;
        // The screen shows the field in x 0-128, y 25-128.
        return sx + width < 0 || sx > 128 || sy + height < 25 || sy > 128;
    }

    // The mark under a player the match singles out: yellow yours, red the CPU's, white a pass target.
    public void drawMark(Graphics g) {
        int color = 0xFFFFFF;
        if (index == BoardScreen.selectedLeft || index == BoardScreen.selectedRight) {
            color = team == 3 ? 0xFFFF00 : 0xFF4040;
        }
        g.setColor(color);
        g.drawArc(x - BoardScreen.cameraX - 2, y - BoardScreen.cameraY + height - 4, width + 4, 7, 0, 360);
    }

    // The player with his shadow: the frame of his direction from his form's sheet.
    public void drawAbove(Graphics g) {
        if (isHidden()) {
            return;
        }
        int sx = x - BoardScreen.cameraX;
        int sy = y - BoardScreen.cameraY;
        g.drawImage(BoardScreen.shadowImage, sx, sy + height - 3, Graphics.TOP | Graphics.LEFT);
        if (team == 3 && BoardScreen.rainbowTeamEnabled) {
            // The colours cycle every 4 steps, each player offset by his index.
            g.setColor(RAINBOW[(index + frame / 4) % RAINBOW.length]);
            g.fillRect(sx + 1, sy + 1, width - 2, height - 2);
            return;
        }
        // The sheet holds one 10-wide column per direction and two rows of walking frames, which
        // change every 3 steps.
        Image sheet = BoardScreen.teamDataImages[BoardScreen.teamDataSlotForPlayer[form]];
        g.clipRect(sx, sy, width, height);
        g.drawImage(sheet, sx - direction * width, sy - (frame / 3 % 2) * height, Graphics.TOP | Graphics.LEFT);
        // Back to the play area, whatever the clip was before.
        g.setClip(0, 25, 128, 103);
    }
}
