/*
 * Checks that a hint popup appears on its first trigger and is then recorded, so tryHint(28)
 * returns false. It also checks that a level replayed with flag 8 cleared runs without a popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintsTest {
    @Test
    public void withHintsOnAFirstTimeEventShowsItsPopupOnceAndWithHintsOffNone() {
        RICApp app = Game.startAtMenu();
        GameScreen game = Game.startLevel();
        // level 1 has pickup bricks that drop the wide paddle (lane 9, hint row 28)
        Game.waitFor(() -> Game.topId() == 40971, 6000);
        assertEquals(RICApp.readString(229), Game.text(Game.label(1)));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.top() == game, 3000);
        assertTrue(app.hasHintShown(28));
        assertEquals(false, app.tryHint(28));

        // Queued screens are cleared before pendingEvent is set to 2, so that event drives the
        // next screen change, which the wait for 4107 confirms.
        app.clearPendingScreens();
        app.pendingEvent = 2;
        Game.waitFor(() -> Game.topId() == 4107, 5000);
        app.clearFlags(8);
        GameScreen again = Game.startLevel();
        // No wait can prove that a popup never appears, so the test sleeps past the time one
        // appeared above and then checks the level is still on top.
        Game.sleep(4500);
        assertTrue(Game.top() == again);
    }
}
