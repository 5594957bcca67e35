/*
 * Picks the second entry of the language menu after the splash. It checks the choice three ways:
 * getLanguage, French text on the next screen, and byte 4 of record 1 in store "r". After BACK,
 * the main menu's first label must read in French.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void choosingFrenchLoadsItsTableSavesItAndTheMenusSpeakFrench() throws Exception {
        Game.skipSplash();
        RICApp app = Game.app;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 11, 5000);
        assertEquals(2, app.getLanguage());
        // The message argument lists every visible text, so a failure shows what was on screen.
        assertTrue(Game.texts().toString(), Game.texts().contains("Activer le son ?"));
        RecordStore store = RecordStore.openRecordStore("r", false);
        assertEquals(2, store.getRecord(1)[4]);
        store.closeRecordStore();

        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
        assertEquals("Jouer", Game.text(Game.label(1)));
    }
}
