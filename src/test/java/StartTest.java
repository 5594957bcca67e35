/*
 * Follows the start-up sequence. watchSplash reads the private splashSprite by reflection on each
 * poll and records each new text until the screen id becomes 8203 or 11. On a first start the last
 * four texts are checked and 8203 follows. With a language saved and the splash rewound, 11
 * follows instead.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class StartTest {
    // The splash texts the player sees, in order, read off the splash label while the game starts.
    private static Vector watchSplash(RICApp app) throws Exception {
        final Field field = RICApp.class.getDeclaredField("splashSprite");
        field.setAccessible(true);
        final Vector seen = new Vector();
        Game.waitFor(() -> {
            try {
                // The field is read on every poll because the label may change between polls, and
                // a null label adds nothing.
                Creature label = (Creature) field.get(app);
                String text = label == null ? null : Game.text(label);
                // contains drops repeats, so a text seen across many polls is kept once, in
                // first-seen order.
                if (text != null && !seen.contains(text)) {
                    seen.addElement(text);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return Game.topId() == 8203 || Game.topId() == 11;
        }, 15000);
        return seen;
    }

    @Test
    public void splashTextsThenLanguageMenuAndWithALanguageTheSoundPrompt() throws Exception {
        RICApp app = Game.start();
        Vector seen = watchSplash(app);
        assertEquals(8203, Game.topId());
        String[] expected = { RICApp.readString(244), RICApp.readString(242), RICApp.readString(243), RICApp.readString(2) };
        // Only the last four texts are compared, so any seen before them are ignored.
        assertEquals(java.util.Arrays.asList(expected), seen.subList(seen.size() - 4, seen.size()));

        // a language is saved: the next start shows the splash again and then the sound prompt
        app.setLanguage(1);
        Game.hold(() -> {
            try {
                Field timer = RICApp.class.getDeclaredField("splashTimer");
                Field index = RICApp.class.getDeclaredField("splashIndex");
                timer.setAccessible(true);
                index.setAccessible(true);
                // Both splash fields and the pending screens are changed inside one Game.hold
                // call.
                timer.setInt(app, 1);
                index.setInt(app, -1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            app.clearPendingScreens();
        });
        watchSplash(app);
        assertEquals(11, Game.topId());
    }
}
