/*
 * Runs a keypad football match on a 128 by 128 screen: it sets up random, settings-based or
 * championship matches, lays twenty pieces out in formations on a 350 by 550 world, and steps play
 * through a state machine once per frame from paint. The cursor object serves as the ball, since
 * its owner, position and kick progress decide goals, throw-ins, corners, goal kicks and pass
 * completion. Setup runs from setupRandomRound, setupChosenRound or setupChampionship into
 * initMatch, changeEnds and placePiecesByFormation, which leave the game in state 9 waiting for a
 * restart pass. Each paint first calls updateState, which runs the handler for the current state
 * and then advances the timed message queue, and only then draws the field, gates, marks, pieces,
 * top bar and any message. Key callbacks only set flags, the held direction, pass targets or the
 * replay snapshot, and the next frame acts on them; all of this state lives in static fields.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and most methods are static, so the single instance mainly receives the MIDP
 * callbacks and gives the static code a way to reach openScreen.
 */
public final class BoardScreen extends BaseMenu {
    // Key codes of the digits 4, 7, 9, 6, 8 typed in this order.
    private static final int[] CHEAT_KEYS = {52, 55, 57, 54, 56};

    /**
     * Holds the most recent key codes, oldest first and at most CHEAT_KEYS.length of them;
     * recordCheatKey drops the oldest when one more arrives.
     */
    private static final Vector cheatKeyHistory = new Vector();
    /**
     * Toggled by recordCheatKey, which only switches it on when the sequence is typed while
     * scoreTeamA is already 30 or more.
     */
    public static boolean rainbowTeamEnabled = false;

    /**
     * Maps a player index to the teamDataImages slot that holds its picture, or -1 when no slot
     * does; loadTeamDataOnSlot keeps it in step with teamDataPlayerForSlot, which maps the other
     * way.
     */
    public static int[] teamDataSlotForPlayer = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Slot 0 is used for side 3, slot 1 for the other side, and slots 2 and 3 for players 7 and 8,
     * as chosen in loadTeamDataOnSlot.
     */
    public static final Image[] teamDataImages = {null, null, null, null};
    /**
     * Player held by each picture slot, -1 while the slot is empty; a slot is reloaded only when
     * this value differs from the requested player.
     */
    public static final int[] teamDataPlayerForSlot = {-1, -1, -1, -1};
    /**
     * Loaded once when the class initialises, and unloadImages leaves it alone.
     */
    public static final Image shadowImage = GameStrings.loadImage("/im/shad.png");

    /**
     * These five images are loaded together by loadImages, which looks only at topBarImage to
     * decide whether they are already present.
     */
    private static Image topBarImage = null;
    private static Image groundImage = null;
    private static Image gatesImage = null;
    public static Image ballsImage = null;
    private static Image messageImage = null;

    /**
     * Holds either a raw duration, as queueMessage stores it for the first message in an empty
     * queue, or an absolute currentTimeMillis deadline; updateMessageQueue tells them apart by
     * size.
     */
    private static long messageRemainingMs = 0L;
    // Entries are {message id, duration in ms}.
    private static final Vector messageQueue = new Vector();
    /**
     * Snapshot written by saveReplay: rows 0 to 19 hold x, y and direction of each piece, row 20
     * holds the ball owner in column 0, and row 21 holds the ball x and y.
     */
    public static final int[][] replayData = new int[24][3];
    /**
     * Set to true only when scoreTeamA goes up, so only those goals bring the replay soft key in
     * state 5.
     */
    public static boolean replayReady = false;
    /**
     * True during a championship tie-break after a level second half: updateActive stops the
     * clock, checkTimeout skips its test, and the next goal clears it and keeps play in state 1,
     * so the following frame ends the match.
     */
    private static boolean tieBreakPending = false;

    private static final int[][] FORMATION_COUNTS = {
        {0, 4, 3, 3},
        {0, 4, 4, 2},
        {0, 5, 3, 2},
        {0, 5, 2, 3},
        {0, 3, 4, 3},
        {0, 3, 3, 4},
    };

    /**
     * Per line, the index of its leftmost and rightmost piece, or -1 when the line is empty;
     * placeFormation rewrites all four rows on every call, so after placePiecesByFormation they
     * describe team 2, the team placed second.
     */
    public static final int[][] formationRanges = new int[4][2];
    /**
     * Ten x, y spots per formation, given for the team at the top of the 350 by 550 world;
     * placeFormation uses 550 - y for the team at the bottom, so a spot at y 80 becomes 470.
     */
    private static final int[][][] FORMATION_POSITIONS = {
        {
            {50, 80}, {130, 80}, {220, 80}, {300, 80},
            {30, 150}, {175, 150}, {320, 150},
            {100, 220}, {175, 220}, {250, 220},
        },
        {
            {50, 80}, {130, 80}, {220, 80}, {300, 80},
            {30, 150}, {115, 150}, {240, 150}, {320, 150},
            {100, 220}, {250, 220},
        },
        {
            {50, 80}, {115, 80}, {175, 80}, {245, 80},
            {300, 80}, {30, 150}, {175, 150}, {320, 150},
            {100, 220}, {250, 220},
        },
        {
            {50, 80}, {115, 80}, {175, 80}, {245, 80},
            {300, 80}, {75, 150}, {275, 150},
            {100, 220}, {175, 220}, {250, 220},
        },
        {
            {50, 80}, {130, 80}, {220, 80}, {300, 80},
            {30, 150}, {175, 150}, {320, 150},
            {100, 220}, {175, 220}, {250, 220},
        },
        {
            {75, 80}, {175, 80}, {275, 80},
            {30, 150}, {175, 150}, {320, 150},
            {75, 220}, {140, 220}, {220, 220}, {285, 220},
        },
    };

    /**
     * Length of each half in seconds, indexed by match setting 4, which must therefore be 0 to 3;
     * the gameplay clock is reset for each half by changeEnds.
     */
    private static final int[] PHASE_TIME_LIMIT_SEC = {60, 120, 180, 300};

    /**
     * 1 is a championship match, 3 a match built from the match settings and 4 a random match;
     * checkTimeout, updateGameEnded and the message sounds branch on it.
     */
    public static int currentMode = 0;
    /**
     * Top-left corner of the 128-pixel view in world coordinates; moveCameraSmooth and snapCamera
     * keep cameraX within 0 to 222 and cameraY within -30 to 452.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * While true, paint widens the clip to the whole screen so the top bar, score and team names
     * are repainted; updateState sets it in every state but 1, and paint clears it at the end of
     * each frame, so in open play the bar is not repainted.
     */
    public static boolean needsFullRedraw = true;
    /**
     * Direction 0 to 7, or -1 for none, that updateActive and updateReplay pass to the controlled
     * piece every frame; only key events change it, so it persists while no key event arrives.
     */
    private static int heldDirection = -1;
    /**
     * Last heldDirection other than -1; the key handlers use it to keep or drop the second half of
     * a diagonal when one of its keys is pressed or released again.
     */
    private static int lastMoveDirection = -1;
    /**
     * Used as the ball: owner is the index of the piece holding it or -1 when loose, and goals,
     * throw-ins, corners and goal kicks are detected from its position.
     */
    public static final Cursor cursor = new Cursor();
    /**
     * Entries 0 to 9 are team 3 and 10 to 19 team 2, all built in the static block; entries 20 and
     * 21 stay null until placePiecesByFormation stores the two markers there, so loops over
     * pieces.length need a layout first.
     */
    public static final Piece[] pieces = new Piece[22];
    private static final Marker[] markers = new Marker[2];

    /**
     * Team numbers 3 and 2; teamAtUp and teamAtDown always hold opposite values. The team at the
     * top gets unmirrored formation y, faces down and defends the goal line at y 30.
     */
    public static int teamAtUp = 3;
    private static int teamAtDown = 2;
    /**
     * Team that takes the next kick-off; placePiecesByFormation hands it the ball.
     */
    private static int teamTurn = 3;

    /**
     * These flags only feed computeMoveDirection; paint clears the four direction flags after each
     * update and updateState clears firePressed, so each flag reflects key events since the
     * previous frame.
     */
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean firePressed = false;

    /**
     * Selects the handler in updateState: 1 open play, 3 waiting for fire, 5 after a goal, 6 match
     * over, 8 throw-in, 9 restart pass, 11 corner, 12 aimed kick, 16 goal kick, 17 pass in flight,
     * 18 replay; 0 draws nothing, and 2 freezes the message queue while message 10 is shown.
     */
    public static int state = 0;
    private static final Random random = new Random();
    private static BoardScreen instance;
    /**
     * paint draws the hint string for one frame and clears this flag, so it stays on screen only
     * in states whose handler sets the flag again every frame.
     */
    private static boolean showHint = true;
    /**
     * Team-3 piece, 0 to 9, steered by the keypad; -1 only between resets, and it must be valid
     * before play, computeMoveDirection or drawSelectionLine index pieces with it.
     */
    public static int selectedLeft = -1;
    /**
     * Team-2 piece, 10 to 19, picked by the same nearest-to-ball rule.
     */
    public static int selectedRight = -1;
    /**
     * Receiver of a team-3 restart pass in state 9; the keys cycle it through 0 to 9, skipping
     * selectedLeft.
     */
    public static int targetAutoAim = -1;
    /**
     * Teammate picked by findPassTarget for the left soft key pass; paint resets it to -1 whenever
     * that pass is not possible.
     */
    public static int nearestIndex = -1;
    /**
     * Play time of the current half in milliseconds; reset by changeEnds and advanced only in open
     * play.
     */
    private static long gameplayTimeMs = 0L;
    private static long lastTickMs = 0L;
    /**
     * Frame count, reset to 0 after passing 1,000,000; its remainders pace the reselection every
     * third frame and the blinking timer.
     */
    private static int lastFrameCounter = 0;
    /**
     * Counts frames in state 5 from 0 up to 14, then parks at -1.
     */
    private static int goalTicks = 0;
    /**
     * Indexes into GameStrings.currentTeamNames[1], given to the pieces of team 3 (A) and team 2
     * (B); the setup code keeps the two different.
     */
    private static int formIndexA = 0;
    private static int formIndexB = 0;
    /**
     * Indexes into GameStrings.currentTeamNames[0], drawn as the two names in the top bar and the
     * match banner.
     */
    public static int lineupA = 0;
    public static int lineupB = 0;
    /**
     * Rows of FORMATION_COUNTS and FORMATION_POSITIONS used for team 3 (A) and team 2 (B).
     */
    private static int formationIndexA = 0;
    private static int formationIndexB = 0;
    private static int scoreTeamA = 0;
    private static int scoreTeamB = 0;
    /**
     * Length of one half in seconds, copied from PHASE_TIME_LIMIT_SEC.
     */
    private static int matchSeconds = 60;
    /**
     * 0 in the first half, 1 in the second.
     */
    private static int half = 0;
    /**
     * Championship match number: -1 before the first initPhase, then 0 to 6, where 6 is the last
     * match.
     */
    public static int gamePhase = 0;
    /**
     * False from onEnter until the end of the first paint; onKeyPressed ignores keys meanwhile.
     */
    public static boolean started = false;
    /**
     * Frame count of the replay, reset after 10,000; the ball moves only on every fourth tick.
     */
    public static long replayAnimTick;

    static {
        // Only the twenty players are built here; slots 20 and 21 are filled by
        // placePiecesByFormation.
        for (int i = 0; i < 20; i++) {
            pieces[i] = new Piece();
        }
        markers[0] = new Marker();
        markers[1] = new Marker();
        replayAnimTick = 0L;
    }

    /**
     * Returns at once when the images are present, so repeated onEnter calls do not reload them.
     */
    public static void loadImages() {
        if (topBarImage != null) {
            return;
        }
        topBarImage = GameStrings.loadImage("/im/top_bar.png");
        groundImage = GameStrings.loadImage("/im/ground.png");
        gatesImage = GameStrings.loadImage("/im/gates.png");
        ballsImage = GameStrings.loadImage("/im/balls.png");
        messageImage = GameStrings.loadImage("/im/mes.png");
    }

    /**
     * Drops the five images and asks the VM to collect them; loadImages brings them back on the
     * next onEnter.
     */
    public static void unloadImages() {
        topBarImage = null;
        groundImage = null;
        gatesImage = null;
        ballsImage = null;
        messageImage = null;
        System.gc();
    }

    /**
     * started goes false until the next paint finishes, so key presses made before the screen has
     * drawn are ignored.
     */
    public void onEnter() {
        needsFullRedraw = true;
        started = false;
        loadImages();
        setSoftKeys(softKeyLabels[3], softKeyLabels[4]);
    }

    public void clearCache() {
        unloadImages();
    }

    /**
     * The static code reaches openScreen through instance, so the most recently built screen is
     * the one that opens the menu.
     */
    public BoardScreen() {
        this.lastInputTime = 0L;
        instance = this;
    }

    /**
     * Maps a random int into 0 to max-1 with abs and modulo; max must be positive, since a zero
     * divisor throws ArithmeticException.
     */
    public static int randomBelow(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Starting from the forbidden value forces at least one draw, and it draws again until the
     * result differs; with max 8 and forbidden 3 any of the other seven values can come back. When
     * max is 1 and forbidden is 0, no other value exists, so callers need at least two choices.
     */
    public static int randomDifferentFrom(int max, int forbidden) {
        int result = forbidden;
        while (result == forbidden) {
            result = Math.abs(random.nextInt()) % max;
        }
        return result;
    }

    /**
     * Random exhibition: both lineups and both forms are drawn distinct, formations are drawn, and
     * each half lasts 60 seconds.
     */
    public static final void setupRandomRound() {
        state = 1;
        currentMode = 4;
        lineupA = randomBelow(GameStrings.currentTeamNames[0].length);
        lineupB = randomDifferentFrom(GameStrings.currentTeamNames[0].length, lineupA);
        formIndexA = randomBelow(GameStrings.currentTeamNames[1].length);
        formIndexB = randomDifferentFrom(GameStrings.currentTeamNames[1].length, formIndexA);
        formationIndexA = randomBelow(FORMATION_COUNTS.length);
        formationIndexB = randomBelow(FORMATION_COUNTS.length);
        scoreTeamA = 0;
        scoreTeamB = 0;
        matchSeconds = PHASE_TIME_LIMIT_SEC[0];
        half = 0;
        // 111, 211 is the view that centres the centre spot at 175, 275, as snapCamera works it
        // out: 175 - 64 and 275 - 64.
        cameraX = 111;
        cameraY = 211;
        initMatch();
    }

    /**
     * Builds a match from the stored match settings, or hands over to setupChampionship when
     * setting 3 is 1.
     */
    public static final void setupChosenRound() {
        state = 1;
        if (Rng.matchSetting(3) == 1) {
            setupChampionship();
            return;
        }
        currentMode = 3;
        lineupA = Rng.matchSetting(6);
        // Setting 10 is written back when it equals setting 6, so the stored opponent itself is
        // changed and not only this match.
        if (Rng.matchSetting(6) == Rng.matchSetting(10)) {
            Rng.setMatchSetting(10, randomDifferentFrom(GameStrings.currentTeamNames[0].length, lineupA));
        }
        lineupB = Rng.matchSetting(10);
        // Forms must differ too: setting 11 is redrawn in the stored settings when it matches
        // setting 7.
        if (Rng.matchSetting(7) == Rng.matchSetting(11)) {
            Rng.setMatchSetting(11, randomDifferentFrom(GameStrings.currentTeamNames[1].length, Rng.matchSetting(7)));
        }
        formIndexA = Rng.matchSetting(7);
        formIndexB = Rng.matchSetting(11);
        if (formIndexA == formIndexB) {
            formIndexB = randomDifferentFrom(GameStrings.currentTeamNames[1].length, formIndexA);
        }
        formationIndexB = randomBelow(FORMATION_COUNTS.length);
        scoreTeamA = 0;
        scoreTeamB = 0;
        // Setting 4 picks one of the four half lengths and must be 0 to 3.
        matchSeconds = PHASE_TIME_LIMIT_SEC[Rng.matchSetting(4)];
        half = 0;
        cameraX = 111;
        cameraY = 211;
        initMatch();
    }

    /**
     * gamePhase starts at -1 so nextPhase asks Rng for round 0; initMatch then calls initPhase,
     * which raises it to 0 for the first match.
     */
    private static void setupChampionship() {
        currentMode = 1;
        lineupA = Rng.matchSetting(6);
        if (Rng.matchSetting(6) == Rng.matchSetting(10)) {
            Rng.setMatchSetting(10, randomDifferentFrom(GameStrings.currentTeamNames[0].length, lineupA));
        }
        gamePhase = -1;
        nextPhase();
        initMatch();
    }

    /**
     * Announces the coming championship match and draws a new opponent form. Matches 0 to 2 all
     * queue message 23, matches 3 to 6 queue messages 0 to 3, and every match then queues banner
     * 32. The pieces are already laid out by then, so the new formIndexB is written into pieces 10
     * to 19 and marker 1 directly, and its picture is loaded for side 2.
     */
    private static void initPhase() {
        gamePhase++;
        if (gamePhase < 3) {
            queueMessage(23, 3000L);
        } else if (gamePhase == 3) {
            queueMessage(0, 3000L);
        } else if (gamePhase == 4) {
            queueMessage(1, 3000L);
        } else if (gamePhase == 5) {
            queueMessage(2, 3000L);
        } else if (gamePhase == 6) {
            queueMessage(3, 3000L);
        }
        queueMessage(32, 3000L);
        formIndexB = randomDifferentFrom(GameStrings.currentTeamNames[1].length, formIndexA);
        loadTeamDataOnSlot(formIndexB, 2);
        for (int i = 10; i < 20; i++) {
            pieces[i].form = formIndexB;
        }
        markers[1].form = formIndexB;
    }

    /**
     * Prepares the next championship match: lineupB comes from Rng.nextRound for the next match
     * number, team 3 takes its form and formation from settings 7 and 9, and scores, half and
     * camera start over. gamePhase itself is advanced later by initPhase.
     */
    public static void nextPhase() {
        lineupB = Rng.nextRound(gamePhase + 1);
        formIndexA = Rng.matchSetting(7);
        formIndexB = randomDifferentFrom(GameStrings.currentTeamNames[1].length, formIndexA);
        formationIndexA = Rng.matchSetting(9);
        formationIndexB = randomBelow(FORMATION_COUNTS.length);
        scoreTeamA = 0;
        scoreTeamB = 0;
        matchSeconds = PHASE_TIME_LIMIT_SEC[Rng.matchSetting(4)];
        half = 0;
        cameraX = 111;
        cameraY = 211;
    }

    /**
     * Starts a match from the lineup and form fields set up earlier. teamAtUp is drawn at random
     * and changeEnds flips it straight away, so the ends stay random; teamTurn is likewise
     * replaced by changeEnds, which draws again while the scores are level.
     */
    public static void initMatch() {
        teamAtUp = randomBelow(2) == 0 ? 3 : 2;
        teamAtDown = (teamAtUp == 2) ? 3 : 2;
        teamTurn = randomBelow(2) == 0 ? 3 : 2;
        // Messages left from the last match are dropped before the new ones are queued, so phase
        // messages come first and message 15, for a team-3 kick-off, comes after them.
        messageQueue.removeAllElements();
        changeEnds();
        resetGameplayTimer();
        if (currentMode == 1) {
            initPhase();
        }
        if (teamTurn == 3) {
            queueMessage(15, 3000L);
        }
        Rng.beginMatch();
    }

    /**
     * Used at the start of a match and at half-time: swaps ends, restarts the half clock and lays
     * out both teams for a kick-off. Goals into team 2's goal raise scoreTeamA, so scoreTeamA is
     * team 3's score, and the kick-off goes to whichever team is behind; with level scores it is
     * drawn at random.
     */
    private static void changeEnds() {
        tieBreakPending = false;
        teamAtUp = (teamAtUp == 3) ? 2 : 3;
        teamAtDown = (teamAtDown == 3) ? 2 : 3;
        if (scoreTeamA > scoreTeamB) {
            teamTurn = 2;
        } else if (scoreTeamA < scoreTeamB) {
            teamTurn = 3;
        } else {
            teamTurn = randomBelow(2) == 0 ? 3 : 2;
        }
        resetGameplayTimer();
        placePiecesByFormation();
        setUpKickOff();
    }

    /**
     * Lays the teams out again, then gives the ball to a kicker and leaves the game in state 9. A
     * team-2 owner is handed over to selectedRight and turned towards its partner; a team-3 owner
     * keeps the ball and targetAutoAim takes the partner as first receiver.
     */
    private static void setUpKickOff() {
        placePiecesByFormation();
        selectPiecesClosestToCursor();
        state = 9;
        // If no piece holds the ball, the owner becomes the piece with the lowest rank() of the
        // twenty, with ties keeping the lower index.
        if (cursor.owner == -1) {
            System.out.println("_fix");
            int bestDist = pieces[0].rank();
            cursor.owner = 0;
            for (int i = 1; i < 20; i++) {
                int d = pieces[i].rank();
                if (d < bestDist) {
                    bestDist = d;
                    cursor.owner = i;
                }
            }
            System.out.println("_fixTo " + cursor.owner);
        }
        pieces[cursor.owner].anim = 2;
        if (pieces[cursor.owner].team == 2) {
            cursor.setTarget(selectedRight);
            cursor.refresh();
            cursor.owner = selectedRight;
            int j = pieces[cursor.owner].findPartnerIndex();
            pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                pieces[j].x, pieces[j].y);
            pieces[cursor.owner].partner = j;
            state = 9;
        } else {
            cursor.setTarget(selectedLeft);
            cursor.refresh();
            state = 9;
            targetAutoAim = pieces[cursor.owner].findPartnerIndex();
        }
    }

    /**
     * Resets the keys, places both teams with their formations, puts the ball on the centre spot,
     * picks the kicker from teamTurn's pieces, sets the camera and places the two markers. Both
     * update loops and clearPieceFlags need the marker entries 20 and 21 that this method fills.
     */
    private static void placePiecesByFormation() {
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;

        Rng.kickOff();
        // Team 3's formation is read from match setting 9 at every layout.
        formationIndexA = Rng.matchSetting(9);

        // Only the team taking the kick-off gets startX 0, which moves its line-3 pieces onto the
        // halfway line at y 275; placeFormation uses 50 only to mean "not that team".
        int defenseStartX = 0;
        if (teamTurn == 2) {
            defenseStartX = 50;
        }
        placeFormation(formationIndexA, defenseStartX, 0, 3, 3);

        int attackStartX = 0;
        if (teamTurn == 3) {
            attackStartX = 50;
        }
        placeFormation(formationIndexB, attackStartX, 1, 2, 2);

        // Temporary selection while the ball is set on the centre spot; the real kicker is chosen
        // below.
        selectedLeft = 0;
        pieces[0].selected = true;
        selectedRight = 10;
        pieces[10].selected = true;
        cursor.reset(175, 275);

        // Pieces of the team at the top face down (direction 4) and the others face up (direction
        // 0), so each team faces the goal it attacks.
        for (int i = 0; i < 20; i++) {
            pieces[i].updateTarget();
            pieces[i].state = 0;
            if (pieces[i].team == teamAtUp) {
                pieces[i].direction = 4;
            } else {
                pieces[i].direction = 0;
            }
        }

        // Cleared so that selectPiecesClosestToCursor starts again from pieces 0 and 10.
        selectedLeft = -1;
        selectedRight = -1;
        selectPiecesClosestToCursor();

        // Picks the kicker among teamTurn's ten pieces by the larger of the x and y gaps to the
        // ball. For teamTurn 3 the loop runs 0 to 9; otherwise start is 10 and end * 10 is 20, so
        // it runs 10 to 19. Ties keep the lower index.
        int bestDist = 1000;
        int bestDistX = 1000;
        int start = 0;
        int end = 1;
        if (teamTurn != 3) {
            start = 10;
            end = 2;
        }
        int bestIndex = start;

        for (int i = start; i < end * 10; i++) {
            int dx = Math.abs(pieces[i].x - cursor.x);
            int dy = Math.abs(pieces[i].y - cursor.y);
            int dist = Math.max(dx, dy);
            if (bestDist > dist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        if (bestIndex < 10) {
            selectedLeft = bestIndex;
        } else {
            selectedRight = bestIndex;
        }
        pieces[bestIndex].selected = true;
        if (teamTurn == 3) {
            cursor.setTarget(selectedLeft);
        } else {
            cursor.setTarget(selectedRight);
        }
        cursor.refresh();
        followSelected();

        // Each marker stands just inside the goal line of its own team's end: y 37 under the top
        // line at 30 and y 513 above the bottom line at 520. markers[0] belongs to team 3 and sits
        // at index 20, markers[1] to team 2 at index 21.
        int markerY = 37;
        if (3 != teamAtUp) {
            markerY = 513;
        }
        markers[0].init(175, markerY, 3, 20, 16);
        markerY = 37;
        if (2 != teamAtUp) {
            markerY = 513;
        }
        markers[1].init(175, markerY, 2, 21, 16);
        pieces[20] = markers[0];
        pieces[21] = markers[1];
    }

    /**
     * Sets up the ten pieces of one team, 0 to 9 for team 3 and 10 to 19 for team 2, from one row
     * of the formation tables, and records each line's leftmost and rightmost piece. side is
     * compared with teamAtUp to decide whether the y values are mirrored.
     */
    private static void placeFormation(int formationType, int startX, int formationIndex, int side, int team) {
        int line = 0;
        int currentX = 0;
        int start;
        int end = 0;

        if (team == 3) {
            start = 0;
        } else {
            start = 10;
        }

        for (int j = 0; j < 4; j++) {
            formationRanges[j][0] = -1;
            formationRanges[j][1] = -1;
        }

        for (int i = start; i < 10 + start; i++) {
            if (line == 0 && i >= FORMATION_COUNTS[formationType][0] + start) {
                line = 1;
                end = FORMATION_COUNTS[formationType][0];
            }
            if (line == 1 && i >= FORMATION_COUNTS[formationType][1] + start + end) {
                line = 2;
                end += FORMATION_COUNTS[formationType][1];
            }
            if (line == 2 && i >= FORMATION_COUNTS[formationType][2] + start + end) {
                line = 3;
                end += FORMATION_COUNTS[formationType][1];
            }

            // x is used as stored; y is mirrored for the team at the bottom, so spot {50, 80}
            // becomes 50, 470.
            int x = FORMATION_POSITIONS[formationType][i - start][0];
            int y;
            if (side == teamAtUp) {
                y = FORMATION_POSITIONS[formationType][i - start][1];
            } else {
                y = 550 - FORMATION_POSITIONS[formationType][i - start][1];
            }
            if (line == 3 && startX == 0) {
                y = 275;
            }

            pieces[i].init(x, y, team, i, team == 3 ? formIndexA : formIndexB, line);
            // Compares the new x with the x of the piece already recorded for this line, keeping
            // the smallest and largest.
            if (formationRanges[line][0] == -1 || pieces[formationRanges[line][0]].x > x) {
                formationRanges[line][0] = i;
            }
            if (formationRanges[line][1] == -1 || pieces[formationRanges[line][1]].x < x) {
                formationRanges[line][1] = i;
            }
        }
    }

    /**
     * Draws the grass and the white field markings for the current camera inside the area below
     * the top bar. Each group of lines is drawn only when its world rows overlap the 128-pixel
     * view, and all positions are world coordinates minus the camera.
     */
    private static void renderFieldLines(Graphics g) {
        g.setClip(0, 25, 128, 103);

        int groundW = groundImage.getWidth();
        int groundH = groundImage.getHeight();

        // The tile grid is shifted by the camera modulo the tile size, so three by three tiles
        // starting at or left of x 0 cover the view; with a 64-pixel tile and cameraX 111 they
        // start at x -47.
        int offX = -(cameraX % groundW);
        int offY = -(cameraY % groundH);

        for (int tx = 0; tx < 3; tx++) {
            for (int ty = 0; ty < 3; ty++) {
                g.drawImage(groundImage,
                    tx * groundW + offX,
                    ty * groundH + offY,
                    0);
            }
        }

        g.setColor(0x6BEF73);

        int fieldLeft = 10;
        int fieldRight = 340;
        int fieldTop = 30;
        int fieldBottom = 520;

        // A touchline is drawn only when its world x lies inside the view, such as the left one at
        // x 10 when cameraX is 10 or less.
        if (cameraX <= fieldLeft) {
            g.drawLine(-cameraX + fieldLeft, -cameraY + fieldTop,
                -cameraX + fieldLeft, -cameraY + fieldBottom);
        }
        if (cameraX + 128 >= fieldRight) {
            g.drawLine(-cameraX + fieldRight, -cameraY + fieldTop,
                -cameraX + fieldRight, -cameraY + fieldBottom);
        }
        if (cameraY <= fieldTop) {
            g.drawLine(-cameraX + fieldLeft, -cameraY + fieldTop,
                -cameraX + fieldRight, -cameraY + fieldTop);
        }
        if (cameraY + 128 >= fieldBottom) {
            g.drawLine(-cameraX + fieldLeft, -cameraY + fieldBottom,
                -cameraX + fieldRight, -cameraY + fieldBottom);
        }

        int centerX = 175;
        int centerY = 275;
        int topCenterY = 80;
        int bottomCenterY = 470;
        int goalLeftX = 74;
        int goalRightX = 276;
        int goalTopY = 90;
        int goalBottomY = 460;
        int goalWidth = 80;
        int smallGoalLeft = 135;

        // Centre circle, centre spot and halfway line.
        if (cameraY < 330 && cameraY + 128 > 220) {
            // The 100-pixel box at 125, 225 puts the circle's centre on 175, 275 with radius 50.
            g.drawArc(-cameraX + 125, -cameraY + 225, 100, 100, 0, 360);
            g.fillArc(-cameraX + centerX - 4, -cameraY + centerY - 4 + 1, 8, 8, 0, 360);
            g.drawLine(-cameraX + fieldLeft, -cameraY + centerY, -cameraX + fieldRight, -cameraY + centerY);
        }

        // Top penalty area: the arc's 202-pixel box at 74, -77 centres it on 175, 24, and angles
        // 220 to 320 keep its lower part, which meets the box line at y 89 and bulges down to y
        // 125.
        if (cameraY < 115 && cameraY + 128 > 0) {
            g.drawArc(-cameraX + centerX - 101, -cameraY + 125 - 202, 202, 202, 220, 100);
            g.drawLine(-cameraX + goalLeftX, -cameraY + goalTopY - 1,
                -cameraX + goalRightX, -cameraY + goalTopY - 1);
            g.drawLine(-cameraX + goalLeftX, -cameraY + fieldTop,
                -cameraX + goalLeftX, -cameraY + goalTopY);
            g.drawLine(-cameraX + goalRightX - 1, -cameraY + fieldTop,
                -cameraX + goalRightX - 1, -cameraY + goalTopY);
            g.drawLine(-cameraX + smallGoalLeft - 1, -cameraY + fieldTop,
                -cameraX + smallGoalLeft - 1, -cameraY + fieldTop + 15);
            g.drawLine(-cameraX + smallGoalLeft + goalWidth - 1, -cameraY + fieldTop,
                -cameraX + smallGoalLeft + goalWidth - 1, -cameraY + fieldTop + 15);
            g.drawLine(-cameraX + smallGoalLeft, -cameraY + fieldTop + 15 - 1,
                -cameraX + smallGoalLeft + goalWidth, -cameraY + fieldTop + 15 - 1);
            g.fillArc(-cameraX + centerX - 2, -cameraY + topCenterY - 2, 4, 4, 0, 360);
        }

        // Bottom penalty area, mirrored: the arc centre is 175, 525 and angles 40 to 140 keep the
        // upper part, from the box line at y 460 up to y 424.
        if (cameraY < 625 && cameraY + 128 > 425) {
            g.drawArc(-cameraX + centerX - 101, -cameraY + 550 - 126, 202, 202, 40, 100);
            g.drawLine(-cameraX + goalLeftX, -cameraY + goalBottomY,
                -cameraX + goalRightX, -cameraY + goalBottomY);
            g.drawLine(-cameraX + goalLeftX, -cameraY + goalBottomY,
                -cameraX + goalLeftX, -cameraY + fieldBottom);
            g.drawLine(-cameraX + goalRightX - 1, -cameraY + goalBottomY,
                -cameraX + goalRightX - 1, -cameraY + fieldBottom);
            g.drawLine(-cameraX + smallGoalLeft - 1, -cameraY + fieldBottom,
                -cameraX + smallGoalLeft - 1, -cameraY + fieldBottom - 15);
            g.drawLine(-cameraX + smallGoalLeft + goalWidth - 1, -cameraY + fieldBottom,
                -cameraX + smallGoalLeft + goalWidth - 1, -cameraY + fieldBottom - 15);
            g.drawLine(-cameraX + smallGoalLeft, -cameraY + fieldBottom - 15 - 1,
                -cameraX + smallGoalLeft + goalWidth, -cameraY + fieldBottom - 15 - 1);
            g.fillArc(-cameraX + centerX - 2, -cameraY + bottomCenterY - 2, 4, 4, 0, 360);
        }
    }

    /**
     * One frame: update first, so the drawing shows the new positions, then field, upper gate
     * half, selection marks, ball, pieces, markers, lower gate half, pass line, top bar with
     * timer, soft keys, hint and message. Marks are drawn before the pieces, so pieces cover them.
     */
    public final void paint(Graphics g) {
        lastFrameCounter++;
        if (lastFrameCounter > 1000000) {
            lastFrameCounter = 0;
        }

        updateState();
        idleTick();

        // Direction flags last one frame; heldDirection, not the flags, carries a held key across
        // frames.
        rightPressed = false;
        upPressed = false;
        leftPressed = false;
        downPressed = false;

        if (state != 0) {
            renderFieldLines(g);

            // Only the half of the gate image above the top goal line at y 30 is clipped in, and
            // it is drawn before the pieces, so players in front of it cover it.
            if (cameraY <= gatesImage.getHeight() / 2) {
                g.setClip(0, 25, 128, 103);
                g.clipRect(-cameraX + (350 - gatesImage.getWidth()) / 2,
                    -cameraY + 30 - gatesImage.getHeight() / 2,
                    gatesImage.getWidth(), gatesImage.getHeight() / 2);
                g.drawImage(gatesImage, -cameraX + (350 - gatesImage.getWidth()) / 2,
                    -cameraY + 30 - gatesImage.getHeight() / 2, 0);
                g.setClip(0, 25, 128, 103);
            }

            g.setClip(0, 25, 128, 103);

            if (nearestIndex >= 0) {
                pieces[nearestIndex].drawMark(g);
            }
            if (targetAutoAim >= 0) {
                pieces[targetAutoAim].drawMark(g);
            }
            if (selectedLeft >= 0) {
                pieces[selectedLeft].drawMark(g);
            }
            if (selectedRight >= 0) {
                pieces[selectedRight].drawMark(g);
            }
            cursor.draw(g);
            for (int i = 0; i < 20; i++) {
                g.setClip(0, 25, 128, 103);
                pieces[i].drawAbove(g);
            }
            markers[0].drawAbove(g);
            markers[1].drawAbove(g);

            // The lower gate half, below the goal line at y 520, is drawn after the pieces, so it
            // covers any piece that walks into it.
            if (cameraY + 128 >= 550 - gatesImage.getHeight() / 2) {
                g.setClip(0, 25, 128, 103);
                g.clipRect(-cameraX + (350 - gatesImage.getWidth()) / 2,
                    -cameraY + 520,
                    gatesImage.getWidth(), gatesImage.getHeight() / 2);
                g.drawImage(gatesImage, -cameraX + (350 - gatesImage.getWidth()) / 2,
                    -cameraY + 520 - gatesImage.getHeight() / 2, 0);
                g.setClip(0, 25, 128, 103);
            }

            drawSelectionLine(g);
            // Without a full redraw the clip stays below y 25, so the top bar and score are left
            // as they were.
            if (needsFullRedraw) {
                g.setClip(0, 0, 128, 128);
            }
            g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawTimer(g);
            g.setClip(0, 25, 128, 103);
            g.setFont(font);

            // The left soft key pass is possible only in play, with a pass target and with the
            // controlled piece holding the ball; otherwise the target is cleared here.
            if (state == 1 && nearestIndex >= 0 && selectedLeft >= 0 && cursor.owner == selectedLeft) {
                g.setColor(0xFFFF00);
            } else {
                nearestIndex = -1;
            }

            // The left soft key shows the replay label only after a team-3 goal and otherwise
            // shows the normal label, and each is set only when it differs from the current one.
            if (state == 5 && replayReady) {
                if (leftLabel != softKeyLabels[10]) {
                    setSoftKeys(softKeyLabels[10], softKeyLabels[4]);
                }
            } else if (leftLabel != softKeyLabels[3] && GameView.canUse(this)) {
                setSoftKeys(softKeyLabels[3], softKeyLabels[4]);
            }

            g.setColor(0xFFFFFF);
            if (showHint) {
                g.setColor(0xAAAAFF);
                g.setFont(titleFont);
                g.drawString(GameStrings.currentMenuTitles[12], 64, 126, Graphics.HCENTER | Graphics.BOTTOM);
                showHint = false;
            }

            // Only the head of the queue is shown; updateMessageQueue moves it on when its time
            // runs out.
            if (messageQueue.size() > 0) {
                drawMessage(g, (int) ((long[]) messageQueue.firstElement())[0]);
            }

            if (state == 2) {
                drawMessage(g, 10);
            }
        }

        if (!started) {
            started = true;
        }
        needsFullRedraw = false;
    }

    /**
     * Redraws the score and both team names only on a full redraw, and draws the remaining half
     * time at the bottom right every frame.
     */
    private static void drawTimer(Graphics g) {
        int scoreX = 116;
        int scoreY = 6;

        if (needsFullRedraw) {
            g.setClip(0, 0, 128, 128);
            g.setFont(smallFont);
            g.setColor(0xFFFFFF);
            String scoreStr = Integer.toString(scoreTeamA) + ":" + Integer.toString(scoreTeamB);
            g.drawString(scoreStr, scoreX - smallFont.stringWidth(scoreStr),
                scoreY + 8 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(GameStrings.currentTeamNames[0][lineupA], 1, -2, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameStrings.currentTeamNames[0][lineupB], 1, 12, Graphics.TOP | Graphics.LEFT);
        }

        // Remaining time is the half length minus whole seconds played, and the parts are clamped
        // at 0: 120 - 55 gives "1:05", while 60 - 75 gives -15, so minutes is 0 by truncation,
        // seconds is clamped and "0:00" is shown.
        int remaining = matchSeconds - (int) (getGameplayTimeMs() / 1000L);
        int minutes = remaining / 60;
        int seconds = remaining % 60;
        if (minutes < 0) {
            minutes = 0;
        }
        if (seconds < 0) {
            seconds = 0;
        }

        g.setFont(smallFont);
        String timeStr = Integer.toString(minutes) + ":" + (seconds < 10 ? "0" : "") + Integer.toString(seconds);
        g.setColor(0xA0FFB0);
        // In the last ten seconds of play the timer turns red on three frames out of every ten,
        // the counter values ending in 0, 1 or 2.
        if (remaining <= 10 && state == 1 && lastFrameCounter % 10 <= 2) {
            g.setColor(0xFF2222);
        }
        g.drawString(timeStr, 128 - smallFont.stringWidth(timeStr) - 2, 123, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Ids below 30 show a round-names string over the message image, 30 and 31 show the image
     * alone, and 32 shows the championship banner with both team names; other ids draw nothing.
     */
    private static void drawMessage(Graphics g, int id) {
        if (id < 30) {
            g.drawImage(messageImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            g.setFont(font);
            g.setColor(0x000000);
            // Drawn first in black 2 pixels down and right, then in white at the centred spot,
            // giving a shadow.
            g.drawString(GameStrings.currentRoundNames[id], (128 - font.stringWidth(GameStrings.currentRoundNames[id])) / 2 + 2,
                (128 - font.getHeight()) / 2 + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(GameStrings.currentRoundNames[id], (128 - font.stringWidth(GameStrings.currentRoundNames[id])) / 2,
                (128 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else if (id == 30) {
            g.drawImage(messageImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        } else if (id == 31) {
            g.drawImage(messageImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        } else if (id == 32) {
            g.drawImage(messageImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            g.setFont(font);
            g.setColor(0x000000);
            // Matches 0 to 2 get a number 1 to 3 after the label; later matches show the label
            // alone.
            int phaseNum = 0;
            if (gamePhase < 3) {
                phaseNum = gamePhase + 1;
            }

            String phaseText;
            if (gamePhase < 3) {
                phaseText = GameStrings.currentRoundNames[20] + " " + phaseNum;
            } else {
                phaseText = GameStrings.currentRoundNames[20];
            }
            g.drawString(phaseText, 76, (128 - smallFont.getHeight()) / 2 + 2 - 10,
                Graphics.TOP | Graphics.HCENTER);
            g.drawString(GameStrings.currentTeamNames[0][lineupA], 12, (128 - smallFont.getHeight()) / 2 + 4,
                Graphics.TOP | Graphics.LEFT);
            g.drawString(GameStrings.currentTeamNames[0][lineupB], 120, (128 - smallFont.getHeight()) / 2 + 6 + 10,
                Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xFFFFFF);
            g.drawString(phaseText, 74, (128 - smallFont.getHeight()) / 2 - 10,
                Graphics.TOP | Graphics.HCENTER);
            g.drawString(GameStrings.currentTeamNames[0][lineupA], 10, (128 - smallFont.getHeight()) / 2 + 2,
                Graphics.TOP | Graphics.LEFT);
            g.drawString(GameStrings.currentTeamNames[0][lineupB], 118, (128 - smallFont.getHeight()) / 2 + 4 + 10,
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The head message's time starts only on the next updateMessageQueue, which turns the raw
     * duration stored here into a deadline; later messages take their time when they reach the
     * head.
     */
    private static void queueMessage(int id, long duration) {
        long[] e = new long[]{id, duration};
        messageQueue.addElement(e);
        if (messageQueue.size() == 1) {
            messageRemainingMs = duration;
        }
    }

    /**
     * Returns true while any message is queued, so onKeyPressed spends a fire press on ending the
     * shown message instead of acting in play.
     */
    private static boolean dismissMessage() {
        if (messageQueue.size() > 0) {
            // Its time is up: the next frame moves on to the next message, with its own time, picture and sound.
            messageRemainingMs = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private static void updateMessageQueue() {
        if (messageQueue.size() > 0) {
            // A small value is still a duration and is turned into a deadline here.
            if (messageRemainingMs < 100000L) {
                // Every duration queued here is at most 30,000 ms, far below any currentTimeMillis
                // value, so a raw 15,000 becomes now + 15,000.
                messageRemainingMs += System.currentTimeMillis();
            }
            if (messageRemainingMs <= System.currentTimeMillis()) {
                // On expiry the head is removed and the next message gets its deadline at once, so
                // it never goes through the duration step above.
                messageQueue.removeElementAt(0);
                if (messageQueue.size() > 0) {
                    long[] e = (long[]) messageQueue.firstElement();
                    messageRemainingMs = e[1] + System.currentTimeMillis();
                    // Message 30, and message 31 but only in a settings-based match, plays sound 4
                    // when it comes up; each advance also reloads the message image for the new
                    // head.
                    if (e[0] == 30L || (e[0] == 31L && currentMode == 3)) {
                        Bootstrap.playSound(4);
                    }
                    if (e[0] == 30L) {
                        messageImage = GameStrings.loadImage("/im/fc.png");
                    } else if (e[0] == 31L) {
                        messageImage = GameStrings.loadImage("/im/wc.png");
                    } else {
                        messageImage = GameStrings.loadImage("/im/mes.png");
                    }
                }
            }
        }
    }

    /**
     * Runs the handler for the current state, then advances the message queue unless the state is
     * 2, which freezes it. Any state other than open play forces a full redraw, and firePressed is
     * cleared so a fire press acts on one frame only.
     */
    private static void updateState() {
        switch (state) {
            case 1:
                updateActive();
                break;
            case 5:
                updateAfterGoal();
                break;
            case 6:
                updateGameEnded();
                break;
            case 8:
                updateThrowIn();
                break;
            case 9:
                updateRestartPass();
                break;
            case 11:
                updateCornerKick();
                break;
            case 12:
                updateAimedKick();
                break;
            case 16:
                updateGoalKick();
                break;
            case 17:
                updatePassInFlight();
                break;
            case 18:
                updateReplay();
                break;
            default:
                break;
        }
        if (state != 2) {
            updateMessageQueue();
        }
        if (state != 1) {
            needsFullRedraw = true;
        }
        firePressed = false;
    }

    /**
     * A goal needs a loose ball whose x is strictly between 132 and 219 and whose y has crossed a
     * goal line. A ball at 150, 25 with teamAtUp 2 has entered team 2's goal, so scoreTeamA rises,
     * the replay is offered and message 9 stays 15 seconds; a team-2 goal shows it for 3.
     */
    private static void checkGoalScore() {
        if (cursor.getX() <= 132 || cursor.getX() >= 219 || cursor.owner >= 0) {
            return;
        }
        if (cursor.getY() < 30 || cursor.getY() > 520) {
            clearPieceFlags();
            Bootstrap.playSound(2);

            if (cursor.getY() < 30) {
                if (teamAtUp == 2) {
                    scoreTeamA++;
                    replayReady = true;
                    queueMessage(9, 15000L);
                } else {
                    scoreTeamB++;
                    replayReady = false;
                    queueMessage(9, 3000L);
                }
            }
            if (cursor.getY() > 520) {
                if (teamAtDown == 2) {
                    scoreTeamA++;
                    replayReady = true;
                    queueMessage(9, 15000L);
                } else {
                    scoreTeamB++;
                    replayReady = false;
                    queueMessage(9, 3000L);
                }
            }

            // A tie-break goal keeps state 1 so that checkTimeout, with tieBreakPending now false
            // and the half time already past, ends the match on the next frame.
            if (tieBreakPending) {
                tieBreakPending = false;
                return;
            }
            state = 5;
            goalTicks = 0;
        }
    }

    /**
     * Once the ball passes a touchline it is put back on the line at x 10 or 340, stopped and made
     * loose, whoever held it, and state 8 starts the throw-in.
     */
    private static void checkThrowIn() {
        if (cursor.getX() <= 340 && cursor.getX() >= 10) {
            return;
        }
        clearPieceFlags();
        if (cursor.getX() > 340) {
            cursor.setPosition(340, cursor.getY());
        } else if (cursor.getX() < 10) {
            cursor.setPosition(10, cursor.getY());
        }
        state = 8;
        queueMessage(14, 3000L);
        cursor.stop();
        cursor.setTarget(-1);
    }

    /**
     * Handles the ball past a goal line outside the goal mouth. A corner is given only when the
     * piece in cursor.pieceIndex belongs to the team defending that end, the team at the top for y
     * below 30; the opposite case is left to checkGoalKick.
     */
    private static void checkCornerKick() {
        if (cursor.getY() <= 520 && cursor.getY() >= 30) {
            return;
        }
        // Runs for every ball beyond a goal line, goal or not, and so does setTarget(-1) below,
        // even when no corner follows.
        clearPieceFlags();
        if (cursor.getX() > 132 && cursor.getX() < 219) {
            return;
        }
        cursor.setTarget(-1);
        if (pieces[cursor.pieceIndex].team == teamAtDown && cursor.getY() <= 30) {
            return;
        }
        if (pieces[cursor.pieceIndex].team == teamAtUp && cursor.getY() >= 520) {
            return;
        }
        queueMessage(13, 3000L);
        cursor.stop();
        state = 11;
    }

    /**
     * Mirror of checkCornerKick: when the piece in cursor.pieceIndex belongs to the attacking team
     * at that end, the game enters state 16 for a goal kick with message 18.
     */
    private static void checkGoalKick() {
        if (cursor.getY() <= 520 && cursor.getY() >= 30) {
            return;
        }
        clearPieceFlags();
        if (cursor.getX() > 132 && cursor.getX() < 219) {
            return;
        }
        cursor.setTarget(-1);
        if (pieces[cursor.pieceIndex].team == teamAtDown && cursor.getY() >= 520) {
            return;
        }
        if (pieces[cursor.pieceIndex].team == teamAtUp && cursor.getY() <= 30) {
            return;
        }
        queueMessage(18, 3000L);
        cursor.stop();
        state = 16;
    }

    /**
     * A half ends once whole seconds played exceed the half length: with 60 it is still running at
     * 60,999 ms and ends at 61,000. After the first half, changeEnds sets up the second; after the
     * second the result decides the messages and the next state.
     */
    private static void checkTimeout() {
        if (tieBreakPending || matchSeconds >= getGameplayTimeMs() / 1000L) {
            return;
        }

        clearPieceFlags();
        if (half == 0) {
            queueMessage(16, 3000L);
            half = 1;
            changeEnds();
        } else {
            // Outside the championship a draw simply ends the match; team 3 winning adds message
            // 31 after message 6.
            if (currentMode == 4 || currentMode == 3) {
                state = 6;
                if (scoreTeamA > scoreTeamB) {
                    queueMessage(6, 3000L);
                    queueMessage(31, 12000L);
                } else if (scoreTeamA < scoreTeamB) {
                    queueMessage(5, 12000L);
                } else {
                    queueMessage(8, 12000L);
                }
            } else if (currentMode == 1) {
                // A drawn championship match is not ended: the clock stays frozen from here and a
                // new kick-off is set up by coin toss for a golden goal.
                if (scoreTeamA == scoreTeamB) {
                    tieBreakPending = true;
                    queueMessage(8, 3000L);
                    queueMessage(22, 3000L);
                    teamTurn = randomBelow(2) == 0 ? 3 : 2;
                    setUpKickOff();
                    return;
                }
                if (scoreTeamA < scoreTeamB) {
                    state = 6;
                    queueMessage(5, 12000L);
                } else if (gamePhase == 6) {
                    state = 6;
                    queueMessage(7, 3000L);
                    queueMessage(30, 6000L);
                } else {
                    state = 6;
                    queueMessage(21, 6000L);
                }
            }
        }
    }

    /**
     * Waits for the goal message queue to drain, then gives the kick-off to the team that
     * conceded, found from the goal line the ball crossed and the team at that end, lays the teams
     * out and enters state 9 as setUpKickOff does.
     */
    private static void updateAfterGoal() {
        followCursor();
        showHint = true;
        if (messageQueue.size() == 0) {
            if (cursor.getY() < 30) {
                if (teamAtUp == 2) {
                    teamTurn = 2;
                } else {
                    teamTurn = 3;
                }
            }
            if (cursor.getY() > 520) {
                if (teamAtDown == 2) {
                    teamTurn = 2;
                } else {
                    teamTurn = 3;
                }
            }
            placePiecesByFormation();
            pieces[cursor.owner].anim = 2;
            if (pieces[cursor.owner].team == 2) {
                cursor.setTarget(selectedRight);
                cursor.refresh();
                cursor.owner = selectedRight;
                int j = pieces[cursor.owner].findPartnerIndex();
                pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                    pieces[j].x, pieces[j].y);
                pieces[cursor.owner].partner = j;
                state = 9;
            } else {
                cursor.setTarget(selectedLeft);
                cursor.refresh();
                state = 9;
                targetAutoAim = pieces[cursor.owner].findPartnerIndex();
            }
            followCursor();
        }
        if (firePressed) {
            state = 9;
        } else {
            // goalTicks counts 1 to 14 while no fire press arrives, then parks at -1.
            if (goalTicks >= 0) {
                goalTicks++;
            }
            if (goalTicks > 13) {
                goalTicks = -1;
            }
        }
    }

    /**
     * One frame of open play: clock, keypad move and kick, all piece, marker and ball updates,
     * then the rule checks in order. Each check runs only while the state is still 1, so the first
     * one that stops play decides the outcome for the frame.
     */
    private static void updateActive() {
        if (!tieBreakPending) {
            advanceGameplayTimer();
        }
        // Requires selectedLeft to be valid; selectPiecesClosestToCursor never leaves it below 0.
        pieces[selectedLeft].move(heldDirection);

        if (firePressed) {
            pieces[selectedLeft].kick();
        }
        for (int i = 0; i < 20; i++) {
            pieces[i].updateTarget();
            pieces[i].updatePos();
        }
        markers[0].updateTarget();
        markers[0].updatePos();
        markers[1].updateTarget();
        markers[1].updatePos();
        cursor.refresh();
        // Reselection runs every third frame, which together with its 20-pixel margin stops
        // control from flickering between two pieces.
        if (lastFrameCounter % 3 == 0) {
            selectPiecesClosestToCursor();
        }
        findPassTarget();
        if (state == 1) {
            checkTimeout();
        }
        if (state == 1) {
            checkGoalScore();
        }
        if (state == 1) {
            checkThrowIn();
        }
        if (state == 1) {
            checkCornerKick();
        }
        if (state == 1) {
            checkGoalKick();
        }
        followCursor();
    }

    /**
     * The team whose piece last held the ball, cursor.pieceIndex, gives up the throw-in: its
     * opponent's selected piece walks to the ball. Once moveTo returns true the thrower takes the
     * ball, a partner is aimed at, and the game enters state 9.
     */
    private static void updateThrowIn() {
        if (cursor.owner >= 0) {
            return;
        }
        pieces[cursor.pieceIndex].anim = 2;
        if (pieces[cursor.pieceIndex].team == 3) {
            if (pieces[selectedRight].moveTo(cursor.x, cursor.y)) {
                cursor.setTarget(selectedRight);
                cursor.refresh();
                cursor.owner = selectedRight;
                int j = pieces[cursor.owner].findPartnerIndex();
                pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                    pieces[j].x, pieces[j].y);
                pieces[cursor.owner].partner = j;
                state = 9;
            }
        } else if (pieces[selectedLeft].moveTo(cursor.x, cursor.y)) {
            cursor.setTarget(selectedLeft);
            cursor.refresh();
            state = 9;
            targetAutoAim = pieces[cursor.owner].findPartnerIndex();
        }
    }

    /**
     * Waits for fire with the ball held. A team-2 owner passes to the partner it was turned to; a
     * team-3 owner turns to targetAutoAim, which the keys can change, while the camera shows the
     * receiver. After a pass the receiver becomes the selected piece and state 17 follows the
     * ball.
     */
    private static void updateRestartPass() {
        clearPieceFlags();
        showHint = true;
        cursor.refresh();
        if (cursor.owner == -1) {
            System.out.println("fix");
            int bestDist = pieces[0].rank();
            cursor.owner = 0;
            for (int i = 1; i < 20; i++) {
                int d = pieces[i].rank();
                if (d < bestDist) {
                    bestDist = d;
                    cursor.owner = i;
                }
            }
            System.out.println("fixTo " + cursor.owner);
        }
        if (firePressed && pieces[cursor.owner].team == 2) {
            selectedRight = pieces[cursor.owner].partner;
            pieces[cursor.owner].passTo(pieces[pieces[cursor.owner].partner]);
            pieces[selectedRight].selected = true;
            targetAutoAim = -1;
            state = 17;
            return;
        }
        if (pieces[cursor.owner].team == 3) {
            moveCameraSmooth(pieces[targetAutoAim].getX(), pieces[targetAutoAim].getY());
            pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                pieces[targetAutoAim].x, pieces[targetAutoAim].y);
            if (firePressed) {
                pieces[cursor.owner].partner = targetAutoAim;
                pieces[cursor.owner].passTo(pieces[targetAutoAim]);
                selectedLeft = targetAutoAim;
                pieces[targetAutoAim].selected = true;
                targetAutoAim = -1;
                state = 17;
            }
        }
    }

    /**
     * The owner keeps whatever direction the keys set in state 12 and kicks on fire, returning to
     * open play.
     */
    private static void updateAimedKick() {
        showHint = true;
        if (firePressed) {
            pieces[cursor.owner].kick();
            showHint = false;
            state = 1;
        }
    }

    /**
     * The selected piece of the attacking team at the end where the ball went out fetches it, then
     * dribbles to the nearest corner: x 340 right of 142, else 10, and y 520 below 275, else 30. A
     * ball at 300, 525 is taken to 340, 520, and within 10 pixels the kicker turns to a partner
     * and state 9 follows.
     */
    private static void updateCornerKick() {
        int closest = 0;
        // If the ball lies between y 41 and 509, closest stays 0.
        if (cursor.getY() >= 510) {
            if (teamAtDown != 2) {
                closest = selectedRight;
            } else {
                closest = selectedLeft;
            }
        } else if (cursor.getY() <= 40) {
            if (teamAtUp != 2) {
                closest = selectedRight;
            } else {
                closest = selectedLeft;
            }
        }
        if (cursor.owner == -1) {
            pieces[closest].moveTo(cursor.getX(), cursor.getY());
            pieces[closest].takeBallIfNear();
            cursor.refresh();
        } else {
            int targetX;
            if (cursor.getX() > 142) {
                targetX = 340;
            } else {
                targetX = 10;
            }
            int targetY;
            if (cursor.getY() > 275) {
                targetY = 520;
            } else {
                targetY = 30;
            }
            if (Piece.distanceTo(pieces[cursor.owner], targetX, targetY) > 10) {
                pieces[cursor.owner].moveTo(targetX, targetY);
                cursor.refresh();
            } else {
                int j = pieces[cursor.owner].findPartnerIndex();
                pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                    pieces[j].x, pieces[j].y);
                pieces[cursor.owner].partner = j;
                targetAutoAim = j;
                state = 9;
            }
        }
        followCursor();
    }

    /**
     * The marker of the team defending that end fetches the ball, index 20 for team 3 and 21 for
     * team 2, then walks it to the spot at 175, 80 or 175, 470 before the restart pass in state 9.
     */
    private static void updateGoalKick() {
        int closest = 0;
        if (cursor.getY() >= 510) {
            if (teamAtDown != 2) {
                closest = 20;
            } else {
                closest = 21;
            }
        } else if (cursor.getY() <= 40) {
            if (teamAtUp != 2) {
                closest = 20;
            } else {
                closest = 21;
            }
        }
        if (cursor.owner == -1) {
            pieces[closest].moveTo(cursor.getX(), cursor.getY());
            pieces[closest].takeBallIfNear();
            cursor.refresh();
        } else {
            int targetX = 175;
            int targetY;
            if (cursor.getY() > 275) {
                targetY = 470;
            } else {
                targetY = 80;
            }
            if (Piece.distanceTo(pieces[cursor.owner], targetX, targetY) > 10) {
                pieces[cursor.owner].moveTo(targetX, targetY);
                cursor.refresh();
            } else {
                int j = pieces[cursor.owner].findPartnerIndex();
                pieces[cursor.owner].direction = Piece.directionBetween(pieces[cursor.owner].x, pieces[cursor.owner].y,
                    pieces[j].x, pieces[j].y);
                pieces[cursor.owner].partner = j;
                targetAutoAim = j;
                state = 9;
            }
        }
        followCursor();
    }

    /**
     * Follows a pass in state 17. While the ball box lies outside the field the ball keeps moving
     * and the camera snaps to it; play resumes once a piece owns the ball or the kick has used
     * three quarters of Cursor.steps, such as 15 of 20 steps.
     */
    private static void updatePassInFlight() {
        if (cursor.x + cursor.width > 340 || cursor.x < 10 || cursor.y + cursor.height > 520 || cursor.y < 30) {
            cursor.refresh();
            followSelected();
            return;
        }
        if (cursor.kickFrame >= 3 * Cursor.steps.length / 4 || cursor.owner >= 0) {
            state = 1;
            followSelected();
            return;
        }
        cursor.refresh();
        followSelected();
    }

    /**
     * Leaves the finished match once the message queue is empty or fire is pressed; onKeyPressed
     * only sets firePressed when no message is queued, so in effect it waits for the queue. A
     * championship goes on to the next match after a win before match 6 and returns to the menu
     * otherwise.
     */
    private static void updateGameEnded() {
        showHint = true;
        if (firePressed || messageQueue.size() <= 0) {
            switch (currentMode) {
                case 1:
                    if (scoreTeamA < scoreTeamB) {
                        MenuScreen.cursor = 0;
                        MenuScreen.firstItemSkipped = true;
                        instance.openScreen(GameMidlet.menu);
                    } else if (gamePhase == 6) {
                        MenuScreen.cursor = 0;
                        MenuScreen.firstItemSkipped = true;
                        instance.openScreen(GameMidlet.menu);
                    } else {
                        nextPhase();
                        initMatch();
                    }
                    break;
                case 3:
                case 4: {
                    MenuScreen.cursor = 0;
                    MenuScreen.firstItemSkipped = true;
                    instance.openScreen(GameMidlet.menu);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replays the saved moment in state 18: the controlled piece moves as in play, but the ball
     * moves only on every fourth tick, a quarter of normal speed. A replayed goal needs the same
     * mouth and line test as checkGoalScore, raises no score, and returns to state 5 with message
     * 9 for 30 seconds.
     */
    private static void updateReplay() {
        pieces[selectedLeft].move(heldDirection);
        if (firePressed) {
            pieces[selectedLeft].kick();
        }
        if (replayAnimTick > 10000L) {
            replayAnimTick = 0L;
        }
        replayAnimTick += 1L;
        if (replayAnimTick % 4L == 0L) {
            cursor.refresh();
        }
        if (cursor.getX() > 132 && cursor.getX() < 219 && cursor.owner < 0 && (cursor.getY() < 30 || cursor.getY() > 520)) {
            queueMessage(9, 30000L);
            Bootstrap.playSound(2);
            state = 5;
        }
        firePressed = false;
        clearPieceFlags();
    }

    /**
     * Restores the snapshot from saveReplay, with start and target equal to the position so pieces
     * stand still, and sets firePressed before the first updateReplay so the saved kick happens at
     * once.
     */
    private static void loadReplay() {
        System.out.println("useReplay");
        for (int i = 0; i < 20; i++) {
            pieces[i].x = replayData[i][0];
            pieces[i].y = replayData[i][1];
            pieces[i].startX = replayData[i][0];
            pieces[i].startY = replayData[i][1];
            pieces[i].targetX = replayData[i][0];
            pieces[i].targetY = replayData[i][1];
            pieces[i].direction = replayData[i][2];
        }
        cursor.owner = replayData[20][0];
        cursor.x = replayData[21][0];
        cursor.y = replayData[21][1];
        cursor.startX = replayData[21][0];
        cursor.startY = replayData[21][1];

        selectedLeft = cursor.owner;
        state = 18;
        firePressed = true;
        messageQueue.removeAllElements();
        clearPieceFlags();
        updateReplay();
    }

    /**
     * Called from onKeyPressed on a fire press in play with the ball owned, before that press
     * makes the kick, so the replay starts just before the shot.
     */
    private static void saveReplay() {
        System.out.println("fillReplay");
        for (int i = 0; i < 20; i++) {
            replayData[i][0] = pieces[i].x;
            replayData[i][1] = pieces[i].y;
            replayData[i][2] = pieces[i].direction;
        }
        replayData[20][0] = cursor.owner;
        replayData[21][0] = cursor.x;
        replayData[21][1] = cursor.y;
    }

    /**
     * Moves each team's selection to its piece nearest the ball, but only when another piece is
     * more than 20 closer. With the current piece 50 away, one at 35 is ignored and one at 25
     * takes over; after that, later pieces must beat 5. A team keeps its selection while the
     * selected piece owns the ball.
     */
    private static void selectPiecesClosestToCursor() {
        if (selectedLeft < 0) {
            selectedLeft = 0;
        }
        int leftDistance = 1000;
        if (selectedLeft != -1) {
            leftDistance = PieceDistance.distance(pieces[selectedLeft], cursor);
        }
        if (cursor.owner != selectedLeft || selectedLeft == -1) {
            for (int i = 0; i < 10; i++) {
                if (PieceDistance.distance(pieces[i], cursor) < leftDistance - 20) {
                    leftDistance = PieceDistance.distance(pieces[i], cursor);
                    pieces[i].selected = true;
                    pieces[selectedLeft].selected = false;
                    selectedLeft = i;
                }
            }
        }
        if (selectedRight < 0) {
            selectedRight = 10;
        }
        int rightDistance = 1000;
        if (selectedRight != -1) {
            rightDistance = PieceDistance.distance(pieces[selectedRight], cursor);
        }
        if (cursor.owner == selectedRight && selectedRight != -1) {
            return;
        }
        for (int i = 10; i < 20; i++) {
            if (PieceDistance.distance(pieces[i], cursor) < rightDistance - 20) {
                rightDistance = PieceDistance.distance(pieces[i], cursor);
                pieces[i].selected = true;
                pieces[selectedRight].selected = false;
                selectedRight = i;
            }
        }
    }

    /**
     * Repeats are ignored; a held key keeps acting through heldDirection.
     */
    public final void onKeyRepeat(int keyCode) {
    }

    /**
     * In state 5 after a team-3 goal it starts the replay; in play, when the controlled piece
     * holds the ball and findPassTarget found a teammate, it turns to that teammate and passes.
     */
    private static void onLeftSoftKey() {
        if (state == 5 && replayReady) {
            loadReplay();
        } else if (state != 1) {
        } else if (nearestIndex >= 0 && selectedLeft >= 0 && cursor.owner == selectedLeft) {
            pieces[selectedLeft].direction = pieces[selectedLeft].directionTo(pieces[nearestIndex].getX(), pieces[nearestIndex].getY());
            pieces[selectedLeft].passTo(pieces[nearestIndex]);
        }
    }

    /**
     * Opens the menu with firstItemSkipped false, unlike the end of a match, which sets it true.
     */
    private static void openMenu() {
        MenuScreen.cursor = 0;
        MenuScreen.firstItemSkipped = false;
        instance.openScreen(GameMidlet.menu);
    }

    /**
     * Compares the last five key codes with CHEAT_KEYS from the newest back, stopping at the first
     * mismatch. A full match turns the flag off when it is on, turns it on only when scoreTeamA is
     * already 30 or more, and sets scoreTeamA to 30 either way; so from a score of 2 the first
     * entry sets 30 and the second switches the flag on. The keys still act normally as well.
     */
    private static void recordCheatKey(int code) {
        cheatKeyHistory.addElement(new Integer(code));
        if (cheatKeyHistory.size() > CHEAT_KEYS.length) {
            cheatKeyHistory.removeElementAt(0);
        }
        if (cheatKeyHistory.size() != CHEAT_KEYS.length) {
            return;
        }
        int i = CHEAT_KEYS.length - 1;
        while (i >= 0 && ((Integer) cheatKeyHistory.elementAt(i)).intValue() == CHEAT_KEYS[i]) {
            if (i == 0) {
                if (rainbowTeamEnabled) {
                    rainbowTeamEnabled = false;
                } else if (scoreTeamA >= 30) {
                    rainbowTeamEnabled = true;
                }
                scoreTeamA = 30;
                System.out.println("cheat");
                cheatKeyHistory.removeAllElements();
            }
            i--;
        }
    }

    public final void onKeyPressed(int keyCode) {
        if (!started) {
            return;
        }
        // Every key is recorded before any state handling, so the sequence works in any state.
        recordCheatKey(keyCode);

        // Codes 21 and 22 are treated as the left and right soft keys.
        if (keyCode == 21) {
            onLeftSoftKey();
        } else if (keyCode == 22) {
            openMenu();
        }

        // -5 and 53, the MIDP KEY_NUM5 value, are fire; fire first ends any shown message and is
        // otherwise kept for the next frame.
        if (keyCode == -5 || keyCode == 53) {
            if (dismissMessage()) {
                return;
            }
            firePressed = true;
            if (state == 1 && cursor.owner >= 0) {
                saveReplay();
            }
        }

        switch (state) {
            case 3:
                if (keyCode != -5 && keyCode != 53) {
                    return;
                }
                state = 1;
                showHint = false;
                firePressed = false;
                return;
            case 9:
                if (pieces[cursor.owner].team == 2) {
                    return;
                }
                // Right or up keys step the receiver forward and left or down keys step it back,
                // wrapping inside 0 to 9 and skipping selectedLeft: with selectedLeft 4, a step
                // forward from 3 lands on 5.
                switch (keyCode) {
                    case -4:
                    case -1:
                    case 49:
                    case 54:
                        targetAutoAim++;
                        if (targetAutoAim >= 10) {
                            targetAutoAim = 0;
                        }
                        if (targetAutoAim == selectedLeft) {
                            targetAutoAim++;
                        }
                        if (targetAutoAim >= 10) {
                            targetAutoAim = 0;
                        }
                        break;
                    case -3:
                    case -2:
                    case 52:
                    case 56:
                        targetAutoAim--;
                        if (targetAutoAim < 0) {
                            targetAutoAim = 9;
                        }
                        if (targetAutoAim == selectedLeft) {
                            targetAutoAim--;
                        }
                        if (targetAutoAim < 0) {
                            targetAutoAim = 9;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // In state 12 the left and right keys turn the ball owner one step through
                // directions 0 to 7, wrapping at both ends.
                switch (keyCode) {
                    case -4:
                    case 54:
                        pieces[cursor.owner].direction++;
                        if (pieces[cursor.owner].direction > 7) {
                            pieces[cursor.owner].direction = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        pieces[cursor.owner].direction--;
                        if (pieces[cursor.owner].direction < 0) {
                            pieces[cursor.owner].direction = 7;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (state != 1) {
            return;
        }

        // Digits 49 to 57 are the MIDP KEY_NUM1 to KEY_NUM9 values, 2, 4, 6 and 8 with the arrows
        // moving straight and 1, 3, 7 and 9 diagonally. Since paint clears the flags every frame,
        // pressing right while the last direction was up (0) also sets up, giving direction 1
        // instead of dropping the diagonal.
        switch (keyCode) {
            case -4:
            case 54:
                rightPressed = true;
                if (lastMoveDirection == 0) {
                    upPressed = true;
                }
                if (lastMoveDirection == 4) {
                    downPressed = true;
                }
                break;
            case -3:
            case 52:
                leftPressed = true;
                if (lastMoveDirection == 0) {
                    upPressed = true;
                }
                if (lastMoveDirection == 4) {
                    downPressed = true;
                }
                break;
            case -2:
            case 56:
                downPressed = true;
                if (lastMoveDirection == 2) {
                    rightPressed = true;
                }
                if (lastMoveDirection == 6) {
                    leftPressed = true;
                }
                break;
            case -1:
            case 50:
                upPressed = true;
                if (lastMoveDirection == 2) {
                    rightPressed = true;
                }
                if (lastMoveDirection == 6) {
                    leftPressed = true;
                }
                break;
            case 49:
                upPressed = true;
                leftPressed = true;
                break;
            case 51:
                upPressed = true;
                rightPressed = true;
                break;
            case 55:
                downPressed = true;
                leftPressed = true;
                break;
            case 57:
                downPressed = true;
                rightPressed = true;
                break;
            default:
                break;
        }
        computeMoveDirection();
        if (heldDirection != -1) {
            lastMoveDirection = heldDirection;
        }
    }

    /**
     * Handled only in play. Releasing one key of a diagonal also clears its other half when
     * lastMoveDirection is that diagonal, so releasing right after up-right (1) stops the piece.
     */
    public final void onKeyReleased(int keyCode) {
        if (state != 1) {
            return;
        }
        switch (keyCode) {
            case -4:
            case 54:
                rightPressed = false;
                if (lastMoveDirection == 1) {
                    upPressed = false;
                }
                if (lastMoveDirection == 3) {
                    downPressed = false;
                }
                break;
            case -3:
            case 52:
                leftPressed = false;
                if (lastMoveDirection == 7) {
                    upPressed = false;
                }
                if (lastMoveDirection == 5) {
                    downPressed = false;
                }
                break;
            case -2:
            case 56:
                downPressed = false;
                if (lastMoveDirection == 3) {
                    rightPressed = false;
                }
                if (lastMoveDirection == 5) {
                    leftPressed = false;
                }
                break;
            case -1:
            case 50:
                upPressed = false;
                if (lastMoveDirection == 1) {
                    rightPressed = false;
                }
                if (lastMoveDirection == 7) {
                    leftPressed = false;
                }
                break;
            case 49:
                upPressed = false;
                leftPressed = false;
                break;
            case 51:
                upPressed = false;
                rightPressed = false;
                break;
            case 55:
                downPressed = false;
                leftPressed = false;
                break;
            case 57:
                downPressed = false;
                rightPressed = false;
                break;
            default:
                break;
        }
        computeMoveDirection();
    }

    private static void idleTick() {
    }

    // Directions run clockwise from 0 (up) to 7 (up-left); -1 means no movement.
    private static void computeMoveDirection() {
        // Every key event in play switches the controlled piece to anim 3, so selectedLeft must be
        // valid here.
        pieces[selectedLeft].anim = 3;
        if (upPressed) {
            if (leftPressed) {
                heldDirection = 7;
            } else if (rightPressed) {
                heldDirection = 1;
            } else {
                heldDirection = 0;
            }
        } else if (downPressed) {
            if (leftPressed) {
                heldDirection = 5;
            } else if (rightPressed) {
                heldDirection = 3;
            } else {
                heldDirection = 4;
            }
        } else if (leftPressed) {
            heldDirection = 6;
        } else if (rightPressed) {
            heldDirection = 2;
        } else {
            heldDirection = -1;
        }
    }

    /**
     * Aims the view so the target sits at its centre, clamps it to the world, then limits the
     * move. When an axis would move more than 15 pixels, both axes move by their gap divided by
     * total gap / 15: from 0, 0 towards 111, 211 the total is 322, the factor 21, and the view
     * steps 5 right and 10 down. An axis above 15 makes the total at least 16, so the factor is
     * never 0 where it divides.
     */
    private static void moveCameraSmooth(int targetX, int targetY) {
        int margin = 30;
        int oldX = cameraX;
        int oldY = cameraY;

        // 222 is 350 - 128; y may go 30 pixels past either end, from -30 to 422 + 30, so goal
        // areas can be seen in full.
        if (targetX < 64) {
            cameraX = 0;
        } else if (targetX > 64 + 222) {
            cameraX = 222;
        } else {
            cameraX = targetX - 64;
        }

        if (targetY < 64 - margin) {
            cameraY = -margin;
        } else if (targetY > 64 + 422 + margin) {
            cameraY = 422 + margin;
        } else {
            cameraY = targetY - 64;
        }

        int totalDelta = Math.abs(oldX - cameraX) + Math.abs(oldY - cameraY);
        if (totalDelta == 0) {
            return;
        }

        int maxStep = 15;
        int scaleFactor = totalDelta / maxStep;

        if (Math.abs(oldX - cameraX) > maxStep) {
            int step = Math.abs(oldX - cameraX) / scaleFactor;
            if (oldX - cameraX > maxStep) {
                cameraX = oldX - step;
            } else {
                cameraX = oldX + step;
            }
        }
        if (Math.abs(oldY - cameraY) > maxStep) {
            int step = Math.abs(oldY - cameraY) / scaleFactor;
            if (oldY - cameraY > maxStep) {
                cameraY = oldY - step;
            } else {
                cameraY = oldY + step;
            }
        }
    }

    /**
     * Same clamping as moveCameraSmooth but jumps straight to the target, used where the ball
     * moves fast or play restarts.
     */
    private static void snapCamera(int targetX, int targetY) {
        int margin = 30;

        if (targetX < 64) {
            cameraX = 0;
        } else if (targetX > 64 + 222) {
            cameraX = 222;
        } else {
            cameraX = targetX - 64;
        }

        if (targetY < 64 - margin) {
            cameraY = -margin;
        } else if (targetY > 64 + 422 + margin) {
            cameraY = 422 + margin;
        } else {
            cameraY = targetY - 64;
        }
    }

    /**
     * A loose ball is followed directly when it has no recorded piece, Cursor.isHigh() is true or
     * its mode is 5; otherwise the camera follows the piece in cursor.pieceIndex, and a held ball
     * is followed through its owner.
     */
    private static void followCursor() {
        if (cursor.owner == -1) {
            if (cursor.pieceIndex == -1 || Cursor.isHigh() || cursor.mode == 5) {
                moveCameraSmooth(cursor.getX(), cursor.getY());
            } else {
                moveCameraSmooth(pieces[cursor.pieceIndex].getX(), pieces[cursor.pieceIndex].getY());
            }
        } else {
            moveCameraSmooth(pieces[cursor.owner].getX(), pieces[cursor.owner].getY());
        }
    }

    private static void followSelected() {
        if (cursor.owner == -1) {
            snapCamera(cursor.getX(), cursor.getY());
        } else {
            snapCamera(pieces[cursor.owner].getX(), pieces[cursor.owner].getY());
        }
    }

    /**
     * Draws a dotted line between the centres of the controlled piece and the ball in screen
     * coordinates, skipped when that piece is not selected or is hidden, then restores solid
     * strokes for the rest of the frame.
     */
    private static void drawSelectionLine(Graphics g) {
        if (!pieces[selectedLeft].selected) {
            return;
        }
        if (pieces[selectedLeft].isHidden()) {
            return;
        }
        int startX = pieces[selectedLeft].x - cameraX + pieces[selectedLeft].width / 2;
        int startY = pieces[selectedLeft].y - cameraY + pieces[selectedLeft].height / 2;
        g.setClip(0, 25, 128, 103);
        g.setColor(0xFFFFFF);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(startX, startY, cursor.x - cameraX + cursor.width / 2, cursor.y - cameraY + cursor.height / 2);
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Covers all 22 entries, markers included, so it needs the layout from placePiecesByFormation
     * to have run.
     */
    private static void clearPieceFlags() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].anim = 2;
            pieces[i].state = 0;
        }
    }

    // Picks the closest teammate roughly in the facing direction of the controlled piece.
    private static int findPassTarget() {
        // Only searches while the controlled piece holds the ball; a teammate counts when its
        // direction is within one step of the facing, with 7 and 0 treated as neighbours. Facing 2
        // accepts directions 1, 2 and 3, and the nearest such teammate wins.
        if (selectedLeft == -1 || cursor.owner != selectedLeft) {
            return -1;
        }
        int dir = pieces[selectedLeft].direction;
        int bestDist = 10000;
        for (int i = 0; i < 10; i++) {
            if (i != selectedLeft) {
                int relDir = pieces[selectedLeft].directionTo(pieces[i].getX(), pieces[i].getY());
                if (dir == relDir || (dir == 7 && relDir == 0) || (dir == 0 && relDir == 7) || dir == relDir + 1 || dir == relDir - 1) {
                    int dist = Piece.distance(pieces[selectedLeft], pieces[i]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        nearestIndex = i;
                    }
                }
            }
        }
        return nearestIndex;
    }

    public static long getGameplayTimeMs() {
        return gameplayTimeMs;
    }

    /**
     * Also restarts lastTickMs, so time before the reset is not added on the next advance.
     */
    private static void resetGameplayTimer() {
        lastTickMs = System.currentTimeMillis();
        gameplayTimeMs = 0L;
    }

    /**
     * Adds the time since the last open-play frame: frames at 1000 and 1040 ms add 40. lastTickMs
     * at 0 or below is first set to now, so the first call adds nothing.
     */
    private static void advanceGameplayTimer() {
        if (lastTickMs <= 0L) {
            lastTickMs = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        // Gaps longer than two seconds are not counted as play time.
        if (now - lastTickMs > 2000L) {
            lastTickMs = now;
        } else {
            gameplayTimeMs += now - lastTickMs;
            lastTickMs = now;
        }
    }

    /**
     * Loads a player's picture into its slot unless that slot already holds it: side 3 uses slot 0
     * and other sides slot 1, while players 7 and 8 take slots 2 and 3. player must stay below 9,
     * since teamDataImages has four slots. The old image is dropped and collected before loading,
     * and the offset argument grows by 772 per player.
     */
    public static final void loadTeamDataOnSlot(int player, int side) {
        int slot = 0;
        if (side != 3) {
            slot = 1;
        }
        if (player >= 7) {
            slot = player - 5;
        }
        if (teamDataPlayerForSlot[slot] != player) {
            teamDataImages[slot] = null;
            System.gc();
            teamDataImages[slot] = GameStrings.loadPatchedImage("/players/pm.png", 1292,
                "/players/p.act", player * 772, 772);
            // Keeps both maps in step: the new player points at the slot, and the player it
            // displaces is marked -1 only if it still points at this slot.
            teamDataSlotForPlayer[player] = slot;
            if (teamDataPlayerForSlot[slot] >= 0 && teamDataSlotForPlayer[teamDataPlayerForSlot[slot]] == slot) {
                teamDataSlotForPlayer[teamDataPlayerForSlot[slot]] = -1;
            }
            teamDataPlayerForSlot[slot] = player;
            System.out.println("Set " + player + " to " + slot);
        }
    }

}
