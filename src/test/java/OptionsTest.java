/*
 * Checks the options screen and how it saves. FIRE on the first row sets flag 1 and on the second
 * clears flag 8, and each label switches between strings 10 and 11. The third row asks for
 * confirmation, then ends the app with the language byte of record 1 reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesShowTheirStateAndResetClearsTheLanguageAndQuits() throws Exception {
        RICApp app = Game.startAtMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 12299, 5000);
        // Row 1002 starts with string 10 and row 1004 with string 11, so the two flags start in
        // opposite states, and each FIRE swaps only its own label.
        assertEquals(RICApp.readString(10), Game.text(Game.label(1002)));
        assertEquals(RICApp.readString(11), Game.text(Game.label(1004)));

        Game.press(Game.FIRE);
        assertTrue(app.hasFlag(1));
        assertEquals(RICApp.readString(11), Game.text(Game.label(1002)));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(app.hasFlag(8));
        assertEquals(RICApp.readString(10), Game.text(Game.label(1004)));
        RecordStore store = RecordStore.openRecordStore("r", false);
        // Masking with 9 keeps bits 1 and 8 only. A result of 1 means flag 1 is set and flag 8 is
        // cleared, and both are already in the store.
        assertEquals(1, store.getRecord(1)[0] & 9);
        store.closeRecordStore();

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 24587, 5000);
        assertEquals(RICApp.readString(257), Game.text(Game.label(50)));
        Game.press(Game.FIRE);
        // Confirming ends the application, so the test waits for destroyed before reading the
        // store.
        Game.waitFor(() -> app.destroyed, 5000);
        store = RecordStore.openRecordStore("r", false);
        assertEquals(0, store.getRecord(1)[4]);
        store.closeRecordStore();
    }
}
