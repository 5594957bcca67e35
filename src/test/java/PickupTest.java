/*
 * Drops pickups just above the paddle and checks each lane's effect once caught. balls counts
 * children of the ball type whose flag 0x2000 is set.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    private static int balls(GameScreen game) {
        int count = 0;
        for (int i = 0; i < game.children.size(); i++) {
            Sprite child = (Sprite) game.children.elementAt(i);
            count += child.typeId == 1724420 && (child.flags & 0x2000) != 0 ? 1 : 0;
        }
        return count;
    }

    // A pickup of this lane falls from a little above the paddle.
    private static void drop(GameScreen game, Sprite paddle, int lane) {
        // The lane is passed as a one-bit mask, 1 << lane. Positions carry 12 fraction bits, so 24
        // << 12 is 24 units above paddle.top.
        Game.hold(() -> game.spawnFromSignal(6, 1 << lane, paddle.posX, paddle.top - (24 << 12)));
    }

    @Test
    public void caughtPickupsDoWhatTheirLaneSays() {
        GameScreen game = Game.play();
        Sprite paddle = Game.find(game, 7, 0);
        int score = game.score;

        drop(game, paddle, 9);
        // Each wait checks one lane's effect. Lane 9 sets paddle state 1 and adds at least 100
        // points, and lane 7 raises the digit at 30, which a lost ball lowers in PlayTest, to 3.
        // Lane 2 makes three balls, and lane 16 clears the paddle's flag 2.
        Game.waitFor(() -> paddle.state == 1, 4000);
        assertTrue(game.score >= score + 100);
        drop(game, paddle, 7);
        Game.waitFor(() -> Game.hudDigit(game, 30) == 3, 4000);
        drop(game, paddle, 2);
        Game.waitFor(() -> balls(game) == 3, 4000);
        drop(game, paddle, 16);
        Game.waitFor(() -> (paddle.flags & 2) == 0, 4000);
    }
}
