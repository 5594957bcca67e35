/*
 * Checks the three ways a run ends: losing the last life, finishing level 20, and finding every
 * target of the last level. Each test starts from the menu and moves with simulated key presses.
 * It then waits in Game.waitFor, with a timeout per step, until the top screen's id or a sprite
 * flag reaches the value it expects. startLastLevel is the shared path into level 20 for the last
 * two tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    // Every level unlocked (with all their targets found, or not): level 20 from the level select.
    private static GameScreen startLastLevel(boolean allFound) {
        // Flag 8 is cleared before the level starts, as PlayTest also does. The DOWN, LEFT, DOWN
        // moves use the wrap that LevelSelectTest checks, where LEFT on the level row turns 1 into
        // "20".
        Game.startAtMenu().clearFlags(8);
        Game.app.unlockLevels(20, allFound);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 28683, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.top() instanceof GameScreen, 5000);
        return (GameScreen) Game.top();
    }

    @Test
    public void losingTheLastLifeEndsTheGame() {
        Game.play();
        Game.type("5673");
        Game.waitFor(() -> Game.topId() == 20491, 5000);
        assertEquals(RICApp.readString(12), Game.text(Game.label(50)));
        assertEquals(RICApp.readString(28), Game.text(Game.label(28)));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
    }

    @Test
    public void afterTheLastLevelTheEndingIsShown() {
        startLastLevel(false);
        RICApp app = Game.app;
        // getLevel counts from zero, so level 20 reads as 19, and it reads 0 once the ending has
        // been reached.
        assertEquals(19, app.getLevel());
        Game.press(Game.FIRE);
        Game.type("4946");
        Game.waitFor(() -> Game.topId() == 53259, 20000);
        assertEquals(0, app.getLevel());
    }

    @Test
    public void findingTheLastTargetsOfAllLevelsShowsItsDialog() {
        GameScreen game = startLastLevel(true);
        RICApp app = Game.app;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Only the ball sprite with flag 0x2000 set is moved, and each target it reaches gets flag
        // bit 1, which ends the wait inside the loop.
        Sprite ball = Game.find(game, 1724420, 0x2000);
        // The loop stops when find returns null or when another screen covers the game, such as
        // the dialog awaited below.
        for (Sprite target; (target = Game.find(game, 901126, 0)) != null && Game.top() == game; ) {
            final Sprite aim = target;
            // target is reassigned on every pass and a lambda can only capture an effectively
            // final local, so it is copied into aim first.
            Game.hold(() -> ball.setPosition(aim.posX, aim.posY, ball.depth));
            Game.waitFor(() -> (aim.flags & 1) != 0, 2000);
        }
        Game.waitFor(() -> Game.topId() == 49163, 3000);
        // With allFound true, the earlier levels were already complete, so the best count for the
        // last level must now equal its total.
        assertEquals(app.getLevelTargets(19), app.getBestTargets(19));
    }
}
