import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashTextsThenLanguageMenuThenSoundPrompt() {
        RICApp app = Game.start();
        Game.waitFor(() -> Game.topId() == 8203, 15000);
        assertEquals(0, app.getLanguage());
    }
}
