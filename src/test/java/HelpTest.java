/*
 * Walks the help screens from the main menu. A text dialog's scroll offset goes negative on DOWN
 * and returns to zero after UP. Then a two-page sequence is paged, where FIRE on the second page
 * does not leave it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void textDialogsScrollAndPageSetsPage() {
        Game.startAtMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 16395, 5000);

        Game.choose(1, 45067);
        Winch dialog = (Winch) Game.top();
        assertEquals(RICApp.readString(250), Game.text(Game.label(1111)));
        // The offset starts at 0 and goes negative as the text scrolls. After UP it only returns
        // to 0 once the scroll settles, hence the 1.5 s sleep.
        assertEquals(0, dialog.offset);
        Game.press(Game.DOWN);
        assertTrue(dialog.offset < 0);
        Game.press(Game.UP);
        Game.sleep(1500);
        assertEquals(0, dialog.offset);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 16395, 5000);

        Game.choose(5, 69643);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 73739, 5000);
        Game.press(Game.DOWN);
        Game.waitFor(() -> Game.topId() == 77835, 5000);
        Game.press(Game.FIRE);
        // There is no event to wait on, so a short sleep gives FIRE time to act, and the unchanged
        // id 77835 shows it stayed on the second page.
        Game.sleep(300);
        assertEquals(77835, Game.topId());
        Game.press(Game.UP);
        Game.waitFor(() -> Game.topId() == 73739, 5000);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 16395, 5000);
    }
}
