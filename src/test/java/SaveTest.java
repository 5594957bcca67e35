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
        app.setCounterB(2);
        app.adjustSlots(7, false);
        app.initSaveSlot(4);
        app.recordSlotResult(3, 5);
        app.saveRecord();

        // what the next start reads
        app.setLanguage(3);
        app.setFlags(8);
        app.loadRecord();
        assertEquals(1, app.getLanguage());
        assertTrue(app.hasFlag(1));
        assertFalse(app.hasFlag(8));
        assertEquals(2, app.getCounterB());
        assertEquals(7, app.getCounterA());
        assertEquals(3, app.getSlotHigh(4));
        assertEquals(5, app.getSlotLow(4));
    }
}
