import java.util.Random;

import javax.microedition.rms.RecordStore;

// The player's profile, one setting an index as the menus number them: 0 difficulty, 1 sound,
// 2 language, 3 game type, 4 match time, 6 your team, 7 your form, 8 tactics, 9 formation,
// 10 CPU team, 11 CPU form. It is kept in a RecordStore. The menus read and write the profile;
// the match reads its own copy, which takes the profile when a new game starts, tactics and
// formation at the first kick-off of each match, and the Settings (0-2) at once.
public final class Rng {
    private static final String STORE = "profile";
    /**
     * Defaults: difficulty 1, tactics 1 (standard), CPU team and form 1, all else 0.
     */
    private static final byte[] profile = {1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
    /**
     * All zero until startNewGame or setMatchSetting.
     */
    private static final int[] game = new int[profile.length];
    // The CPU team of each championship match, drawn when a new game starts.
    private static final int[] draw = new int[7];
    private static final Random random = new Random();
    private static boolean matchBegun = false;

    static {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                // A shorter record keeps the defaults past its end; extra bytes are ignored.
                System.arraycopy(saved, 0, profile, 0, Math.min(saved.length, profile.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int readSetting(int k) {
        return profile[k];
    }

    public static void writeSetting(int k, int v) {
        // Stored as a byte, so values must keep to -128..127. The whole profile is written each
        // time as the store's only record, whose ID is 1.
        profile[k] = (byte) v;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, profile, 0, profile.length);
                } else {
                    store.addRecord(profile, 0, profile.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The match's copy of setting k.
    public static int matchSetting(int k) {
        return game[k];
    }

    public static void setMatchSetting(int k, int v) {
        game[k] = v;
    }

    // New game: the match takes every profile setting, and the championship draw is made.
    public static void startNewGame() {
        for (int k = 0; k < profile.length; k++) {
            game[k] = profile[k];
        }
        // The number of teams comes from the first row of the current team names.
        int teams = GameStrings.currentTeamNames[0].length;
        for (int r = 0; r < draw.length; r++) {
            int team;
            boolean taken;
            // Draws again until the team is neither yours nor already drawn. That gives 7
            // different teams, so at least 8 teams must exist or this never ends.
            do {
                team = Math.abs(random.nextInt()) % teams;
                taken = team == game[6];
                for (int i = 0; i < r; i++) {
                    taken |= team == draw[i];
                }
            } while (taken);
            draw[r] = team;
        }
        // So the first kick-off takes the tactics and formation.
        matchBegun = false;
    }

    // Continue: the Settings changed meanwhile take effect.
    public static void continueGame() {
        // Only the Settings, 0-2; team, form and game type wait for a new game.
        for (int k = 0; k < 3; k++) {
            game[k] = profile[k];
        }
    }

    // A kick-off: the one that opens a match takes the tactics and formation of the profile.
    public static void kickOff() {
        // Later kick-offs of the same match, as after a goal, keep what it began with.
        if (!matchBegun) {
            game[8] = profile[8];
            game[9] = profile[9];
        }
    }

    // End of a match's set-up: later kick-offs keep its tactics and formation.
    public static void beginMatch() {
        matchBegun = true;
    }

    // The CPU team of championship match r (0 the first group match ... 6 the final).
    public static int nextRound(int r) {
        // The next match's first kick-off takes the profile's tactics and formation again.
        matchBegun = false;
        return draw[r];
    }
}
