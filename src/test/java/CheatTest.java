/*
 * Types digit codes on the canvas keys, from the main menu and during a level, and checks what
 * each one changes: cheat toggles, the unlocked level count, a HUD digit, a message screen and a
 * restart on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void codesOnTheDigitKeys() {
        RICApp app = Game.startAtMenu();
        app.clearFlags(8);
        Game.type("6736");
        assertTrue(RICApp.cheatToggles[2]);
        GameScreen game = Game.startLevel();
        assertEquals(20, app.getUnlockedLevels());

        Game.press(Game.FIRE);
        Game.type("5433");
        Game.waitFor(() -> Game.hudDigit(game, 30) == 3, 2000);
        Game.type("2005");
        assertTrue(RICApp.cheatToggles[0]);
        Game.type("4636");
        // The code brings up layout 40971, whose first label joins string 39, " 1", the '|' row
        // break and string 46; FIRE then returns to the same game.
        Game.waitFor(() -> Game.topId() == 40971, 3000);
        assertEquals(RICApp.readString(39) + " 1|" + RICApp.readString(46), Game.text(Game.label(1)));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.top() == game, 3000);
        Game.type("6398");
        Game.waitFor(() -> Game.top() instanceof GameScreen && Game.top() != game, 10000);
        assertEquals(1, app.getLevel());
    }
}
