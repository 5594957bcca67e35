/*
 * Drives the level select screen. LEFT and RIGHT cycle the difficulty with wrap: two LEFTs from 0
 * give 3, and one RIGHT from 3 gives 0. Starting a level that is not unlocked shows a popup that
 * FIRE dismisses, and starting level 1 plays it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void difficultyAndLevelCycleLockedLevelsRefuseAndStartPlays() {
        RICApp app = Game.startAtMenu();
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 28683, 5000);
        assertEquals(RICApp.readString(41), Game.text(Game.label(11)));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(3, app.getDifficulty());
        assertEquals(RICApp.readString(43), Game.text(Game.label(11)));
        Game.press(Game.RIGHT);
        assertEquals(0, app.getDifficulty());

        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        // Level labels count from one while getLevel counts from zero, as the final assertion
        // shows for level 1.
        assertEquals("20", Game.text(Game.label(31)));
        assertEquals(RICApp.readString(110), Game.text(Game.label(32)));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // From 20, two RIGHTs wrap through 1 to 2, and starting level 2 then brings the popup
        // instead of the game.
        assertEquals("2", Game.text(Game.label(31)));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 40971, 5000);
        assertEquals(RICApp.readString(179), Game.text(Game.label(1)));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 28683, 5000);

        // UP returns focus to the level row and LEFT moves 2 back to 1 before DOWN and FIRE start
        // it.
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.top() instanceof GameScreen, 5000);
        assertEquals(0, app.getLevel());
    }
}
