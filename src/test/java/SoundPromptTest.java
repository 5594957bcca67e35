/*
 * Raises the sound prompt three times. OK sets flag 1 and BACK clears it. Left alone, the prompt
 * closes after about ten seconds with the sound left off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
    private static void prompt(RICApp app) {
        // Queued screens are cleared first so that pendingEvent 7 is handled next, and the wait
        // for id 11 confirms the prompt is up.
        app.clearPendingScreens();
        app.pendingEvent = 7;
        Game.waitFor(() -> Game.topId() == 11, 5000);
    }

    @Test
    public void okTurnsSoundOnBackTurnsItOffAndTenSecondsGoOn() {
        RICApp app = Game.startAtMenu();
        prompt(app);
        Game.press(Game.OK);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
        assertTrue(app.hasFlag(1));

        prompt(app);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
        assertFalse(app.hasFlag(1));

        prompt(app);
        long shown = System.currentTimeMillis();
        Game.waitFor(() -> Game.topId() == 4107, 15000);
        // The bound is 9 s rather than 10 because the prompt can start timing before shown is
        // read.
        assertTrue(System.currentTimeMillis() - shown >= 9000);
        assertFalse(app.hasFlag(1));
    }
}
