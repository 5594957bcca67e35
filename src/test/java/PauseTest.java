/*
 * Checks that BACK during play opens the pause menu and that continuing holds the ball still for a
 * while before it moves again. It also checks that hiding and then showing the canvas pauses the
 * game and brings the pause menu back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void backOpensThePauseMenuContinueCountsDownAndQuitAsksFirst() {
        GameScreen game = Game.play();
        RICApp app = Game.app;
        Sprite ball = Game.find(game, 1724420, 0);
        Game.sleep(500);

        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 20491, 3000);
        assertEquals(RICApp.readString(17), Game.text(Game.label(50)));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.top() == game, 3000);
        // y is taken right after resuming. The ball is unchanged after 1 s and has moved by 2.5 s,
        // so the hold ends between the two.
        int y = ball.posY;
        Game.sleep(1000);
        assertEquals(y, ball.posY);
        Game.sleep(1500);
        assertTrue(ball.posY != y);

        // the canvas hidden and shown again (a call, another application) pauses the game
        app.canvas.hideNotify();
        // paused is a static field on RICApp, and it is set by hideNotify alone. showNotify then
        // shows the pause menu rather than resuming.
        assertTrue(RICApp.paused);
        app.canvas.showNotify();
        Game.waitFor(() -> Game.topId() == 20491, 3000);
        Game.quitToMenu();
    }
}
