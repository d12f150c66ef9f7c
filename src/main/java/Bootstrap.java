import javax.microedition.media.Manager;

// What the MIDlet does first: the saved language is applied. Also plays the game's sounds.
public final class Bootstrap {
    public Bootstrap() {
        GameStrings.applyLanguage(Rng.readSetting(2));
    }

    // A short tone for sound id (2 a goal, 4 the cup); nothing when Sound (setting 1) is off.
    public static void playSound(int id) {
        if (Rng.readSetting(1) != 0) {
            return;
        }
        try {
            Manager.playTone(60 + id * 4, 400, 90);
        } catch (Throwable t) {
            // a phone without audio plays nothing
        }
    }
}
