/*
 * Checks engine pieces without playing a level: depth order and pooling in a screen, wrapping and
 * fitting in a text box, resource data shared between sprites, the fixed-point angle convention,
 * and that pushing the top screen again leaves the stack as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest {
    @Test
    public void childrenStayInDepthOrderAndDeadOnesGoToThePool() {
        Game.start();
        Composite screen = new Composite();
        Sprite back = new Sprite(0, 0, 1, 1), middle = new Sprite(0, 0, 1, 1), front = new Sprite(0, 0, 1, 1);
        front.setPosition(0, 0, 3);
        back.setPosition(0, 0, 1);
        middle.setPosition(0, 0, 2);
        // Added out of order: place puts each child after those of lower or equal depth, giving
        // back, middle, front.
        screen.addChild(front);
        screen.addChild(back);
        screen.addChild(middle);
        assertSame(back, screen.children.elementAt(0));
        assertSame(front, screen.children.elementAt(2));
        // A new depth makes setPosition call place, so at depth 4 back moves behind front to the
        // end.
        back.setPosition(0, 0, 4);
        assertSame(back, screen.children.elementAt(2));
        // Flag 1 marks the child dead; recycleInactive moves it from children to the pool.
        middle.flags |= 1;
        screen.recycleInactive();
        assertEquals(2, screen.children.size());
        assertSame(middle, screen.pool.elementAt(0));
    }

    @Test
    public void aTextBoxWrapsAtItsWidthAndFitsItsText() {
        Game.start();
        Creature box = new Creature(RICApp.instance.menuScreen, true);
        box.setSize(60 << 12, 40 << 12, 0);
        box.setText("one two three four five six", false);
        assertTrue(box.rows > 1);
        assertTrue(box.getExtent() <= 60);
        box.prepare();
        // Flag 1 << 20 is unset, so the pitch is gridSize + 1; prepare sets the height to rows
        // times pitch, in 20.12.
        assertEquals(box.rows * (RICApp.instance.menuScreen.gridSize + 1) << 12, box.height);
        box.setText("a|b", false);
        assertEquals(2, box.rows);
    }

    @Test
    public void spritesOfOneResourceShareItsDataAndTakeTheirStateSize() {
        Game.start();
        Sprite ball = new Sprite(1724420, -1);
        // This sprite's data comes from the first one through findMatchingSprite, so it reports
        // 100 and has the same frame size.
        Sprite other = new Sprite(1724420, -1);
        assertEquals(100, other.updateState(0));
        assertEquals(ball.width, other.width);
        ball.setState(1);
        assertTrue(ball.width < other.width);
        assertEquals(-1, new Sprite(4095, -1).updateState(0));
    }

    @Test
    public void anglesFollowTheVelocityConvention() {
        assertEquals(3217, RICApp.fixedAtan(4096), 8);
        assertEquals(6434, Sprite.angleOf(0, 100));
        assertEquals(-3217, Sprite.angleOf(100, -100), 8);
        // With x < 0 half a turn is added: atan(-1) = -3217, plus 12868, gives 9651.
        assertEquals(12868 - 3217, Sprite.angleOf(-100, 100), 8);
        Sprite s = new Sprite();
        s.setAngle(6434);
        assertTrue(Math.abs(s.velocity[0]) < 16 && s.velocity[1] > 4000);
    }

    @Test
    public void aLoadedScreenUpdatedOrPushedAgainStaysOnceOnTheStack() {
        Game.skipSplash();
        RICApp app = Game.app;
        Composite menu = app.getTopScreen();
        int children = menu.children.size();
        assertEquals(100, menu.updateState(0));
        assertEquals(children, menu.children.size());
        app.pushScreen(menu);
        assertEquals(app.screenStack.size(), app.stackTop);
        assertSame(menu, app.getTopScreen());
    }
}
