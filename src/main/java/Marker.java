// A goalkeeper (pieces[20] yours, pieces[21] the CPU's). He keeps to his goal line and follows the
// ball across the goal mouth; he catches a shot that comes within his reach or is beaten by it,
// clears a ball the other team leaves near him, and passes the ball out.
public final class Marker extends Piece {
    private static final int[] CPU_SAVES = {40, 55, 70};  // in a hundred, by difficulty
    private int reach;
    private boolean beaten;  // the ball in flight has passed him

    public void init(int centreX, int centreY, int team, int index, int reach) {
        // He takes the form of his team's first field player, so pieces[0] and pieces[10] must be
        // set up before him.
        init(centreX, centreY, team, index, BoardScreen.pieces[team == 3 ? 0 : 10].form, 0);
        this.reach = reach;
        beaten = false;
    }

    // His place: on his line, in front of the ball, inside the goal mouth.
    public void updateTarget() {
        // Example: with the ball at x 250, his centre goes to 210 and x to 205.
        targetX = Math.max(140, Math.min(210, BoardScreen.cursor.getX())) - width / 2;
        targetY = startY;
    }

    public void updatePos() {
        Cursor ball = BoardScreen.cursor;
        int d = PieceDistance.distance(this, ball);
        if (ball.owner == index) {
            // He holds the ball for 21 frames, then passes.
            state++;
            if (state > 20) {
                passTo(BoardScreen.pieces[findPartnerIndex()]);
            }
            return;
        }
        if (d > reach) {
            beaten = false;
        } else if (ball.owner < 0 && !beaten && (ball.pieceIndex != index || ball.mode == 0)) {
            boolean ours = ball.pieceIndex < 0 || BoardScreen.pieces[ball.pieceIndex].team == team;
            boolean shot = ball.mode == 5;
            // Yours saves 60 shots in a hundred; the CPU's saves 40, 55 or 70.
            int saves = team == 3 ? 60 : CPU_SAVES[Rng.matchSetting(0)];
            if (!shot || ours || BoardScreen.randomBelow(100) < saves) {
                ball.setTarget(index);
                state = 0;
                // A pass or loose ball from the other team he clears at once, down the field (4)
                // or up it (0).
                if (!ours && !shot) {
                    direction = ahead() > 0 ? 4 : 0;
                    kick();
                }
                return;
            }
            beaten = true;
        } else if (ball.owner >= 0 && BoardScreen.pieces[ball.owner].team != team && d <= REACH
                && BoardScreen.pieces[ball.owner].state == 0 && BoardScreen.randomBelow(6) == 0) {
            ball.setTarget(index);
            state = 0;
            return;
        }
        walk(targetX + width / 2, targetY + height / 2, 2);
    }
}
