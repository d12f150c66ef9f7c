/*
 * Plays the game end to end through the Phone helper. Each test writes profile settings with
 * Rng.writeSetting, starts games from the menu, feeds keys and frames, and reads the match's
 * static state in BoardScreen, sometimes its private fields through Phone.get and Phone.set. All
 * tests share one phone started before them and the stored profile, so settings written in one
 * test carry into the next. For that reason several tests set game type (setting 3) back to 0 when
 * they end. Messages are checked by the number that Phone.firstMessage gives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

// Matches and championships, started from the menu and played by keys.
public class MatchTest {
    private static final int F = Phone.FIRE;

    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    @Test
    public void aMatchHasTwoHalvesAndAResultThenTheMenu() {
        // The pairs are {setting, value} in Rng's numbering: game type, match time, your team,
        // your form, formation, CPU team and CPU form. The assertions below trace each value
        // through: setting 6 gives lineupA 3 and setting 10 gives lineupB 5.
        int[][] profile = {{3, 0}, {4, 1}, {6, 3}, {7, 2}, {9, 1}, {10, 5}, {11, 4}};
        for (int[] setting : profile) {
            Rng.writeSetting(setting[0], setting[1]);
        }
        Phone.newGame(1);
        assertEquals(3, BoardScreen.currentMode);
        assertEquals(3, BoardScreen.lineupA);
        assertEquals(5, BoardScreen.lineupB);
        assertEquals(2, BoardScreen.pieces[0].form);
        assertEquals(4, BoardScreen.pieces[10].form);
        assertEquals(1, Phone.get(BoardScreen.class, "formationIndexA"));
        assertEquals(120, Phone.get(BoardScreen.class, "matchSeconds"));
        assertTrue(BoardScreen.state == 9);
        // Kick-off message 15 appears only when one of your players (indexes 0-9) has the ball;
        // otherwise no message is shown.
        assertEquals(BoardScreen.cursor.owner < 10 ? 15 : -1, Phone.firstMessage());   // kick-off message: yours
        Phone.playOn();
        long clock = BoardScreen.getGameplayTimeMs();
        Phone.frames(15);
        // At the loop's 60 ms pace, 15 frames take about 900 ms, so the 500 ms bound leaves a
        // margin.
        assertTrue(BoardScreen.getGameplayTimeMs() > clock + 500);
        int up = BoardScreen.teamAtUp;
        Phone.endHalf();
        assertEquals(16, Phone.firstMessage());
        // At half-time the teams change ends and the match clock starts again from zero.
        assertNotEquals(up, BoardScreen.teamAtUp);
        assertEquals(0, BoardScreen.getGameplayTimeMs() / 1000);
        // The second half then ends 0-1, a loss, which shows message 5 and puts the match in state
        // 6.
        Phone.set(BoardScreen.class, "scoreTeamB", 1);
        Phone.endHalf();
        assertEquals(6, BoardScreen.state);
        assertEquals(5, Phone.firstMessage());
        Phone.press(F);
        Phone.waitUntil(() -> Phone.screen() == GameMidlet.menu, 3000);
        Phone.frames(2);
        // With the match over, the menu offers "New game" first rather than "Continue".
        assertEquals("New game", ((String[]) Phone.get(MenuScreen.class, "items"))[0]);
    }

    @Test
    public void aChampionshipGoesToTheFinalAgainstNewTeamsAndALossEndsIt() {
        // These settings give a championship with your team 7. The draw must never give team 7 as
        // an opponent, nor the same team twice.
        Rng.writeSetting(3, 1);
        Rng.writeSetting(6, 7);
        Phone.newGame(1);
        assertEquals(1, BoardScreen.currentMode);
        Set<Integer> met = new HashSet<Integer>();
        for (int match = 0; match < 7; match++) {
            assertEquals(match, BoardScreen.gamePhase);
            // Message 23 shows for matches 0-2, then match - 3: match 3 shows 0 and match 6, the
            // final, shows 3.
            assertEquals(match < 3 ? 23 : match - 3, Phone.firstMessage());  // Group Stage, 1/8 ... FINAL
            assertTrue(met.add(BoardScreen.lineupB));
            assertNotEquals(7, BoardScreen.lineupB);
            // After two goalless halves the ball is laid past the goal line the CPU defends, and
            // pieceIndex 0 marks your player as the last to touch it. When teamAtUp is 2 the CPU
            // attacks the bottom goal, so that goal is the top one, at y 20, above the field's top
            // edge of 30.
            if (match == 4) {                   // a draw goes to the Golden Ball, which the next goal ends
                Phone.endHalf();
                Phone.endHalf();
                assertEquals(8, Phone.firstMessage());
                Phone.press(F);
                assertEquals(22, Phone.firstMessage());
                Phone.playOn();
                BoardScreen.cursor.setTarget(-1);
                BoardScreen.cursor.stop();
                BoardScreen.cursor.pieceIndex = 0;
                BoardScreen.cursor.setPosition(175, BoardScreen.teamAtUp == 2 ? 20 : 530);
                Phone.waitUntil(() -> BoardScreen.state == 6, 3000);
                assertEquals(1, Phone.score("scoreTeamA"));
                assertEquals(9, Phone.firstMessage());   // GOAL!
                Phone.press(F);
            } else {
                // This is the score cheat; it sets your score to 30, so both halves end in a win.
                Phone.press('4', '7', '9', '6', '8');
                Phone.endHalf();
                Phone.endHalf();
            }
            assertEquals(6, BoardScreen.state);
            assertEquals(match < 6 ? 21 : 7, Phone.firstMessage());   // You win the match / You win FINAL
            if (match < 6) {
                Phone.press(F);
                Phone.waitUntil(() -> BoardScreen.state != 6, 3000);
            }
        }
        Phone.press(F);
        assertEquals(30, Phone.firstMessage());      // the cup, for its own time
        // messageRemainingMs holds the message's end time, which must lie more than 4 s ahead.
        assertTrue((Long) Phone.get(BoardScreen.class, "messageRemainingMs") - System.currentTimeMillis() > 4000);
        Phone.press(F);
        Phone.waitUntil(() -> Phone.screen() == GameMidlet.menu, 3000);

        // In the second championship, the first match is lost 0-2, which ends the championship at
        // once.
        Phone.newGame(1);
        Phone.set(BoardScreen.class, "scoreTeamB", 2);
        Phone.endHalf();
        Phone.endHalf();
        assertEquals(5, Phone.firstMessage());       // You lose the game!
        Phone.press(F);
        Phone.waitUntil(() -> Phone.screen() == GameMidlet.menu, 3000);
        Rng.writeSetting(3, 0);
    }

    @Test
    public void fastStartPlaysRandomTeamsAndFormsAtOnce() {
        Set<Integer> teams = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            Phone.newGame(2);
            assertEquals(4, BoardScreen.currentMode);
            assertTrue(BoardScreen.state == 9);
            assertNotEquals(BoardScreen.lineupA, BoardScreen.lineupB);
            assertNotEquals(BoardScreen.pieces[0].form, BoardScreen.pieces[10].form);
            teams.add(BoardScreen.lineupA);
        }
        // The teams are random, so six fast starts must give your side more than one team.
        assertTrue(teams.size() > 1);
    }

    @Test
    public void leavingForTheMenuOffersContinueWhichGoesOnWithTheSameMatch() {
        Phone.newGame(2);
        Phone.playOn();
        Phone.set(BoardScreen.class, "scoreTeamB", 2);
        Phone.frames(10);
        int lineup = BoardScreen.lineupA;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameMidlet.menu, Phone.screen());
        assertEquals("Continue", ((String[]) Phone.get(MenuScreen.class, "items"))[0]);
        long clock = BoardScreen.getGameplayTimeMs();
        // Forty frames spent in the menu must leave the match clock within a second of where it
        // stood.
        Phone.frames(40);
        Phone.press(F);
        assertEquals(GameMidlet.gameLogic, Phone.screen());
        assertEquals(1, BoardScreen.state);
        assertEquals(2, Phone.score("scoreTeamB"));
        assertEquals(lineup, BoardScreen.lineupA);
        assertTrue(Math.abs(BoardScreen.getGameplayTimeMs() - clock) < 1000);
    }

    @Test
    public void pausingTheMidletShowsPauseAndTheKickKeyResumes() {
        Phone.newGame(2);
        Phone.playOn();
        ((GameMidlet) GameMidlet.midlet).pauseApp();
        Phone.waitUntil(() -> BoardScreen.state == 2, 2000);
        long clock = BoardScreen.getGameplayTimeMs();
        // A key other than fire leaves the match paused, and the clock frozen.
        Phone.press(Phone.UP);
        Phone.frames(10);
        assertEquals(2, BoardScreen.state);
        assertEquals(clock, BoardScreen.getGameplayTimeMs());
        Phone.press(F);
        assertEquals(1, BoardScreen.state);
    }

    @Test
    public void theCheatSetsYourScoreThenSwitchesTheRainbowTeam() {
        Phone.newGame(2);
        Phone.playOn();
        Phone.press('4', '7', '9', '6', '8');
        assertEquals(30, Phone.score("scoreTeamA"));
        assertFalse(BoardScreen.rainbowTeamEnabled);
        Phone.press('4', '7', '9', '6', '8');
        assertTrue(BoardScreen.rainbowTeamEnabled);
        Phone.press('4', '7', '9', '6', '8');
        assertFalse(BoardScreen.rainbowTeamEnabled);
    }

    @Test
    public void helpLeftOnTheControlsPageOpensThereAgainAfterAMatch() {
        Phone.mainMenu();
        Phone.choose(5);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        Phone.newGame(2);                       // the menu's text is freed while the match is shown
        Phone.mainMenu();
        Phone.choose(5);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.menuState());
        assertEquals(1, MenuScreen.cursor);
        assertArrayEquals(GameStrings.currentHelpControls, MenuScreen.lines);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
    }

    @Test
    public void profileWaitsForANewGameFormationForTheNextMatchSettingsApplyAtOnce() {
        // The profile is set to easy difficulty, a championship, your team 2 and formation 0.
        // Continue copies only settings 0-2, so difficulty 2 applies at once, while team 9 and
        // formation 3 wait.
        int[][] profile = {{0, 0}, {3, 1}, {6, 2}, {9, 0}};
        for (int[] setting : profile) {
            Rng.writeSetting(setting[0], setting[1]);
        }
        Phone.newGame(1);
        Phone.playOn();
        Phone.press(Phone.SOFT_RIGHT);          // in the menu: a new team and formation, hard
        Rng.writeSetting(6, 9);
        Rng.writeSetting(9, 3);
        Rng.writeSetting(0, 2);
        Phone.press(F);                         // Continue
        assertEquals(2, Rng.matchSetting(0));
        BoardScreen.cursor.setTarget(-1);       // a goal: the kick-off keeps the match's formation
        BoardScreen.cursor.stop();
        BoardScreen.cursor.setPosition(175, BoardScreen.teamAtUp == 2 ? 20 : 530);
        // State 5 follows a goal; fire then leads to the kick-off, state 9. The kick-off keeps
        // formation 0 because the match had already begun.
        Phone.waitUntil(() -> BoardScreen.state == 5, 3000);
        Phone.press(F);
        Phone.waitUntil(() -> BoardScreen.state == 9, 3000);
        assertEquals(0, Phone.get(BoardScreen.class, "formationIndexA"));
        Phone.press('4', '7', '9', '6', '8');   // the next match takes it, the team waits for a new game
        Phone.endHalf();
        Phone.endHalf();
        Phone.press(F, F);
        // The next round starts with its match not yet begun, so its kick-off takes formation 3.
        // The team is taken only by a new game.
        Phone.waitUntil(() -> BoardScreen.gamePhase == 1, 3000);
        assertEquals(3, Phone.get(BoardScreen.class, "formationIndexA"));
        assertEquals(2, BoardScreen.lineupA);
        Phone.newGame(1);
        assertEquals(9, BoardScreen.lineupA);
        Rng.writeSetting(3, 0);
    }

    @Test
    public void eachTeamKeepsItsFormsPictureWhenFormsChangeSides() {
        Phone.mainMenu();
        // Side 3 is yours and side 2 the CPU's. After these loads, form 2 (yours) and form 1 (the
        // CPU's) must hold different slots, and the reverse table must map each slot back to its
        // form.
        int[][] loads = {{4, 3}, {2, 2}, {2, 3}, {4, 2}, {1, 2}};   // {form, side}: matches, then a new CPU form
        for (int[] load : loads) {
            BoardScreen.loadTeamDataOnSlot(load[0], load[1]);
        }
        int yours = BoardScreen.teamDataSlotForPlayer[2];
        int cpus = BoardScreen.teamDataSlotForPlayer[1];
        assertTrue(yours >= 0 && cpus >= 0 && yours != cpus);
        assertEquals(2, BoardScreen.teamDataPlayerForSlot[yours]);
        assertEquals(1, BoardScreen.teamDataPlayerForSlot[cpus]);
    }
}
