/*
 * Plays the start of a level: the hud shows level and lives, and a launched ball rises, bounces,
 * breaks bricks and scores. Then every ball in play is pushed below the view, which lowers the
 * lives digit from 2 to 1 and puts a waiting ball back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Counts children with category bit 1 whose flag bit 1 is still clear, so the count falls as
     * bricks are hit.
     */
    private static int bricks(GameScreen game) {
        int count = 0;
        for (int i = 0; i < game.children.size(); i++) {
            Sprite child = (Sprite) game.children.elementAt(i);
            count += (child.category & 1) != 0 && (child.flags & 1) == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theLaunchedBallBreaksBricksForPointsAndALostBallCostsALife() {
        RICApp app = Game.startAtMenu();
        // Flag 8 is cleared before the level so that no hint popup covers the game, as HintsTest
        // shows.
        app.clearFlags(8);
        GameScreen game = Game.startLevel();
        Composite hud = Game.hud(game);
        assertEquals("1", Game.text(Game.child(hud, 71)));
        assertEquals(RICApp.readString(46), Game.text(Game.child(hud, 72)));
        assertEquals(2, Game.hudDigit(game, 30));

        Sprite ball = Game.find(game, 1724420, 0x4000);
        int bricks = bricks(game);
        // After the two FIRE presses the ball has speed, a negative y velocity (moving up), and no
        // 0x4000 flag.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(ball.speed > 0 && ball.velocity[1] < 0);
        assertEquals(0, ball.flags & 0x4000);
        int y = ball.posY;
        // The ball must first rise above its start and then fall, which shows it bounced.
        Game.waitFor(() -> ball.posY < y && ball.velocity[1] > 0, 10000);
        Game.waitFor(() -> bricks(game) < bricks, 20000);
        // The digit at 10 must equal score % 10, the last digit, so a score of 120 shows 0.
        Game.waitFor(() -> game.score > 0 && Game.hudDigit(game, 10) == game.score % 10, 2000);

        Game.hold(() -> {
            for (int i = 0; i < game.children.size(); i++) {
                Sprite child = (Sprite) game.children.elementAt(i);
                if (child.typeId == 1724420 && (child.flags & 0x2000) != 0) {
                    // Every ball with flag 0x2000 is placed 20 units below viewBottom, so that no
                    // ball is left in play when the life is lost.
                    child.setPosition(child.posX, game.viewBottom + (20 << 12), child.depth);
                }
            }
        });
        Game.waitFor(() -> Game.hudDigit(game, 30) == 1, 3000);
        // After the lost life, a ball with flag 0x4000 waits again, as at the start.
        assertTrue(Game.find(game, 1724420, 0x4000) != null);
    }
}
