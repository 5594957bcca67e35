/*
 * Checks that each main-menu item opens its screen and that BACK returns to the menu, id 4107. The
 * item at label 4 shows only when catalogUrl is set. BACK on the menu asks for confirmation, and
 * Game.quit stops the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    private static void back() {
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
    }

    @Test
    public void itemsLeadToTheirScreensAndBackAsksBeforeQuitting() {
        RICApp app = Game.startAtMenu();
        Game.choose(1, 28683);
        back();
        Game.choose(1, 28683);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.topId() == 4107, 5000);
        Game.choose(2, 12299);
        back();
        Game.choose(2, 16395);
        back();

        // without UNITYGAMECATALOGURL there is no "More games"
        assertEquals(0, Game.child(4).flags & 2);
        // Four DOWN presses visit every visible position, and the cursor's kind is never 4, so the
        // hidden item never gets focus.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
            assertTrue(((SpriteLayer) Game.top()).cursor.kind != 4);
        }

        // with it, the item shows
        app.catalogUrl = "http://localhost/catalog";
        // The menu is built again by startAtMenu, so it reads the new catalogUrl.
        Game.startAtMenu();
        assertEquals(2, Game.label(4).flags & 2);
        assertEquals(RICApp.readString(5), Game.text(Game.label(4)));

        Game.press(Game.BACK);
        // BACK on the menu opens a confirmation, and DOWN then FIRE picks its second option, which
        // returns to the menu instead of quitting.
        Game.waitFor(() -> Game.topId() == 24587, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 4107, 5000);

        Game.quit();
        // The app stops running only through Game.quit here, since the confirmation above was
        // declined.
        assertFalse(app.running);
    }

}
