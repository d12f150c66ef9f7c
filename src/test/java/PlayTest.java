import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Playing a match: steering, kicks and passes, set pieces, goals and the replay, the CPU's play.
public class PlayTest {
    private static final int F = Phone.FIRE;

    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    // A new match in play.
    static void inPlay() {
        // Every match here starts at difficulty 0, where 2 is hard.
        Rng.writeSetting(0, 0);
        Phone.newGame(2);
        Phone.playOn();
    }

    // The ball is given to your player standing at (x, y).
    static Piece yoursWithTheBall(int x, int y) {
        Piece you;
        // Repeats until the ball's owner is the selected player and the same piece, because the
        // game may pick another player or move the ball between frames.
        do {
            you = BoardScreen.pieces[BoardScreen.selectedLeft];
            you.x = x;
            you.y = y;
            BoardScreen.cursor.setTarget(BoardScreen.selectedLeft);
            Phone.frames(2);
        } while (BoardScreen.cursor.owner != BoardScreen.selectedLeft || you != BoardScreen.pieces[BoardScreen.cursor.owner]);
        return you;
    }

    // The CPU's players (10-19, 21) are all at (x, y), far from the ball.
    static void cpuAway(int x, int y) {
        // i jumps from 19 to 21 and leaves out 20, your goalkeeper.
        for (int i = 10; i < 22; i += i == 19 ? 2 : 1) {
            BoardScreen.pieces[i].x = x;
            BoardScreen.pieces[i].y = y;
        }
    }

    // The y of the goal line the CPU defends, beyond it by d.
    static int cpuGoal(int d) {
        // The CPU defends the top line at y 30 when teamAtUp is 2, or else the bottom line at 520.
        // So cpuGoal(5) is 25 or 525, and cpuGoal(-20) is 50 or 500, inside the field.
        return BoardScreen.teamAtUp == 2 ? 30 - d : 520 + d;
    }

    // The ball lies out at (x, y), last touched by player i.
    static void ballOut(int i, int x, int y) {
        // The ball is freed and stopped before its last toucher and place are set, so the game
        // judges it out and not at someone's feet.
        BoardScreen.cursor.setTarget(-1);
        BoardScreen.cursor.stop();
        BoardScreen.cursor.pieceIndex = i;
        BoardScreen.cursor.setPosition(x, y);
    }

    @Test
    public void yourPlayerRunsEightWaysWithTheBallAndKicksTheWayHeFaces() {
        inPlay();
        Piece you = yoursWithTheBall(80, BoardScreen.teamAtUp == 3 ? 100 : 440);
        cpuAway(330, cpuGoal(-20));
        // Keypad digits as laid out on the phone: direction 0 is up ('2') and the numbers run
        // clockwise to 7, up-left ('1').
        int[] keys = {'9', '2', '9', '8', '7', '4', '1', '6', '3'};
        int[] ways = {3, 0, 3, 4, 5, 6, 7, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            int x = you.x;
            int y = you.y;
            Phone.hold(keys[i], 3);
            assertEquals(ways[i], you.direction);
            // He moves along the signs of DX and DY for that way and keeps the ball within 7.
            assertEquals(Integer.signum(Piece.DX[ways[i]]), Integer.signum(you.x - x));
            assertEquals(Integer.signum(Piece.DY[ways[i]]), Integer.signum(you.y - y));
            assertEquals(BoardScreen.selectedLeft, BoardScreen.cursor.owner);
            assertTrue(PieceDistance.distance(you, BoardScreen.cursor) <= 7);
        }
        int x = you.x;                          // let go, he stands
        int y = you.y;
        Phone.frames(3);
        assertEquals(x, you.x);
        assertEquals(y, you.y);
        x = BoardScreen.cursor.getX();
        y = BoardScreen.cursor.getY();
        Phone.press(F);                         // kick up-right: the ball flies that way
        // Mode 5 is the kick, and 4 the pass.
        assertEquals(5, BoardScreen.cursor.mode);
        Phone.frames(2);
        assertTrue(BoardScreen.cursor.getX() - x > 20 && y - BoardScreen.cursor.getY() > 20);
    }

    @Test
    public void theLeftSoftKeyPassesToTheTeammateInFrontWhoGetsControl() {
        inPlay();
        Piece you = yoursWithTheBall(170, 270);
        cpuAway(330, cpuGoal(-20));
        // '2' is up, toward his own goal when it is at the top (teamAtUp 3).
        int home = BoardScreen.teamAtUp == 3 ? '2' : '8';
        Phone.hold(home, 3);                    // he turns toward his teammates
        // The pass needs a receiver found first.
        Phone.waitUntil(() -> BoardScreen.nearestIndex >= 0, 2000);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, BoardScreen.cursor.mode);
        int mate = you.partner;
        // The partner is the receiver, one of yours, from 0 to 9.
        assertTrue(mate >= 0 && mate < 10);
        int me = BoardScreen.selectedLeft;      // a teammate takes it, and you steer him
        Phone.waitUntil(() -> BoardScreen.cursor.owner >= 0 && BoardScreen.cursor.owner < 10
            && BoardScreen.cursor.owner != me && BoardScreen.selectedLeft == BoardScreen.cursor.owner, 6000);
    }

    @Test
    public void setPiecesWaitForTheTakerAndTheFireKey() {
        inPlay();
        Piece you = yoursWithTheBall(320, 300);
        // From x 320, running right and then kicking sends the ball over the side line.
        Phone.hold('6', 2);
        Phone.press(F);                         // kicked out over the side line: the CPU's throw-in
        Phone.waitUntil(() -> BoardScreen.state == 8, 2000);
        assertEquals(14, Phone.firstMessage());
        Phone.waitUntil(() -> BoardScreen.state == 9, 5000);
        assertTrue(BoardScreen.cursor.owner >= 10);
        // Fifteen frames, about a second, show that the throw-in does not go on by itself.
        Phone.frames(15);
        assertEquals(9, BoardScreen.state);     // it waits for your fire key
        int taker = BoardScreen.cursor.owner;
        Phone.press(F, F);
        Phone.waitUntil(() -> BoardScreen.state == 1, 3000);
        assertTrue(BoardScreen.pieces[taker].partner >= 10);    // he threw it to a teammate

        ballOut(12, 60, cpuGoal(5));            // the CPU put it over its own line: your corner
        Phone.waitUntil(() -> BoardScreen.state == 11, 2000);
        assertEquals(13, Phone.firstMessage());
        Phone.waitUntil(() -> BoardScreen.state == 9, 15000);
        assertTrue(BoardScreen.cursor.owner < 10);
        // The taker stands within 10 of the corner at x 10 on that line.
        assertTrue(Piece.distanceTo(BoardScreen.pieces[BoardScreen.cursor.owner], 10, cpuGoal(0)) <= 10);
        int target = BoardScreen.targetAutoAim;
        Phone.press(Phone.RIGHT);               // you choose the receiver
        assertTrue(BoardScreen.targetAutoAim != target && BoardScreen.targetAutoAim != BoardScreen.cursor.owner);
        target = BoardScreen.targetAutoAim;
        int corner = BoardScreen.cursor.owner;
        Phone.press(F, F);
        Phone.waitUntil(() -> BoardScreen.state == 1, 3000);
        assertEquals(target, BoardScreen.pieces[corner].partner);

        ballOut(BoardScreen.selectedLeft, 60, cpuGoal(5));   // you put it over: the CPU's goal kick
        Phone.waitUntil(() -> BoardScreen.state == 16, 2000);
        Phone.waitUntil(() -> BoardScreen.state == 9, 8000);
        assertEquals(21, BoardScreen.cursor.owner);           // by the CPU's goalkeeper, in front of his goal
        assertTrue(Math.abs(BoardScreen.pieces[21].getX() - 175) <= 10);
        Phone.press(F, F);
        Phone.waitUntil(() -> BoardScreen.state == 1, 3000);
    }

    @Test
    public void yourGoalCountsAndItsReplayPlaysSlowlyUntilTheBallGoesInAgain() {
        inPlay();
        Piece you = yoursWithTheBall(170, cpuGoal(-60));
        cpuAway(20, 275);                       // the goalkeeper too
        int shot = BoardScreen.teamAtUp == 2 ? '2' : '8';
        Phone.hold(shot, 4);
        Phone.press(F);
        Phone.waitUntil(() -> BoardScreen.state == 5, 3000);
        assertEquals(1, Phone.score("scoreTeamA"));
        assertEquals(0, Phone.score("scoreTeamB"));
        assertEquals(9, Phone.firstMessage());  // GOAL!
        // The replay is offered once the left soft key shows label 10.
        Phone.waitUntil(() -> Phone.screen().leftLabel == BaseMenu.softKeyLabels[10], 2000);
        long frame = BoardScreen.replayAnimTick;
        Phone.press(Phone.SOFT_LEFT);
        // played slowly, a frame of ball in four, until the ball is in the goal again
        Phone.waitUntil(() -> BoardScreen.replayAnimTick - frame >= 4 && BoardScreen.state == 5, 5000);
        assertEquals(1, Phone.score("scoreTeamA"));
        Phone.press(F);                         // restart from the centre, the CPU kicks off
        Phone.waitUntil(() -> BoardScreen.state == 9, 3000);
        // 275 is halfway between the goal lines at 30 and 520, so the kick-off is from the centre.
        assertTrue(BoardScreen.cursor.owner >= 10 && Math.abs(BoardScreen.cursor.getY() - 275) < 15);
    }

    @Test
    public void theCpuWinsTheBallPassesAndScores() {
        // Hard, so that the CPU wins the ball back.
        Rng.writeSetting(0, 2);
        Phone.newGame(2);
        Phone.playOn();
        boolean won = false;
        boolean passed = false;
        boolean yours = false;
        long end = System.currentTimeMillis() + 60000;
        // Gives up to a minute of play. won counts only after you have had the ball first.
        while (!(won && passed && Phone.score("scoreTeamB") > 0) && System.currentTimeMillis() < end) {
            if (BoardScreen.state == 1) {
                yours |= BoardScreen.cursor.owner >= 0 && BoardScreen.cursor.owner < 10;
                won |= yours && BoardScreen.cursor.owner >= 10;
                passed |= BoardScreen.cursor.mode == 4 && BoardScreen.cursor.pieceIndex >= 10;
            } else {
                Phone.press(F);                 // your kick-offs, the CPU's set pieces, the messages
            }
            Phone.frames(1);
        }
        assertTrue(Phone.score("scoreTeamB") > 0);
        assertEquals(0, Phone.score("scoreTeamA"));
        assertTrue(won && passed);
        // A CPU goal leaves no replay ready.
        assertFalse(BoardScreen.replayReady);
    }

    @Test
    public void yourGoalkeeperCatchesABallFromATeammateAndPassesItOut() {
        inPlay();
        // Your own goal line is the top one when teamAtUp is 3.
        int own = BoardScreen.teamAtUp == 3 ? 30 : 520;
        Piece you = yoursWithTheBall(170, own == 30 ? 90 : 446);
        cpuAway(330, cpuGoal(-20));
        int back = own == 30 ? '2' : '8';
        Phone.hold(back, 4);
        Phone.press(F);
        // Your goalkeeper, 20, takes the back pass and no goal is scored.
        Phone.waitUntil(() -> BoardScreen.cursor.owner == 20, 3000);
        assertEquals(0, Phone.score("scoreTeamB"));
        Phone.waitUntil(() -> BoardScreen.cursor.owner != 20, 4000);
        assertEquals(20, BoardScreen.cursor.pieceIndex);
        assertEquals(4, BoardScreen.cursor.mode);
        assertTrue(BoardScreen.pieces[20].partner < 10);

        Piece keeper = BoardScreen.pieces[20];  // a CPU shot that he saves he holds, too
        Cursor ball = BoardScreen.cursor;
        int tries = 0;
        // A shot from 40 in front of him, aimed at him, is tried up to 30 times until he is the
        // last to touch it.
        do {
            Phone.waitUntil(() -> BoardScreen.state == 1, 5000);
            cpuAway(330, cpuGoal(-20));
            ballOut(10, keeper.getX(), keeper.getY() + (own == 30 ? 40 : -40));
            ball.kick(BoardScreen.pieces[10], keeper.getX(), keeper.getY(), 5);
            Phone.waitUntil(() -> ball.pieceIndex != 10 || ball.mode == 0, 3000);
        } while (ball.pieceIndex != 20 && ++tries < 30);
        Phone.frames(2);
        // Owner 20 with mode 1 means he holds the ball.
        assertEquals(20, ball.owner);
        assertEquals(1, ball.mode);
    }
}
