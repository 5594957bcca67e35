/*
 * Sets options and progress, saves the record, and changes the values in memory. It then loads the
 * record and checks that each saved value came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theRecordKeepsLanguageOptionsAndProgressAcrossARestart() {
        RICApp app = Game.startAtMenu();
        app.clearFlags(8);
        app.setFlags(1);
        app.setDifficulty(2);
        app.unlockLevels(7, false);
        app.startGame(4);
        // The targets are stored for the level that startGame(4) began, and getBestTargets(4) and
        // getLevelTargets(4) read them back as 3 and 5.
        app.recordTargets(3, 5);
        app.saveRecord();

        // what the next start reads
        app.setLanguage(3);
        app.setFlags(8);
        // The language and flag 8 were changed after saving, so loadRecord must restore the saved
        // values, 1 and cleared.
        app.loadRecord();
        assertEquals(1, app.getLanguage());
        assertTrue(app.hasFlag(1));
        assertFalse(app.hasFlag(8));
        assertEquals(2, app.getDifficulty());
        assertEquals(7, app.getUnlockedLevels());
        assertEquals(3, app.getBestTargets(4));
        assertEquals(5, app.getLevelTargets(4));
    }
}
