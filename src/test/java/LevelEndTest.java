/*
 * Checks level completion and the tally that follows it. Reaching a target writes its count to the
 * record store at once. Finishing the level runs a tally that adds at least 1000 points before a
 * new level starts, and progress is read back after quitting. The second test builds a SpriteChain
 * tally by hand to check its layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theTallyAddsItsBonusThenTheNextLevelStartsAndProgressIsSaved() throws Exception {
        GameScreen game = Game.play();
        RICApp app = Game.app;
        Game.sleep(300);

        // the ball reaches a target: the best count of targets is saved at once
        Sprite target = Game.find(game, 901126, 0);
        Sprite ball = Game.find(game, 1724420, 0x2000);
        Game.hold(() -> ball.setPosition(target.posX, target.posY, ball.depth));
        Game.waitFor(() -> (target.flags & 1) != 0, 2000);
        RecordStore store = RecordStore.openRecordStore("r", false);
        // The count sits in the high four bits of the byte, so a byte of 0x10 gives (0x10 & 0xf0)
        // >> 4 = 1.
        assertEquals(1, (store.getRecord(1)[785 + 33] & 0xf0) >> 4);
        store.closeRecordStore();

        int score = game.score;
        Game.type("4946");
        Game.waitFor(() -> Game.topId() == 36875, 5000);
        // score is taken before the level ends, so the tally's bonus is measured from it.
        Game.waitFor(() -> game.score >= score + 1000, 5000);
        // The next level gets a new GameScreen instance, so the wait requires a screen other than
        // game.
        Game.waitFor(() -> Game.top() instanceof GameScreen && Game.top() != game, 15000);
        assertEquals(1, app.getLevel());
        assertEquals(1, app.getUnlockedLevels());
        assertEquals(game.score, app.getScore());

        Game.quitToMenu();
        Game.quit();
        store = RecordStore.openRecordStore("r", false);
        // This byte is read back only after Game.quit, once the app has closed.
        assertEquals(1, store.getRecord(1)[785 + 18]);
        store.closeRecordStore();
    }

    @Test
    public void aTallyLineWithoutPointsTakesTheRoomOfItsText() {
        Game.startAtMenu();
        SpriteChain tally = new SpriteChain(null);
        // A "-" line with 0 points sits between two pages worth 1000 and 3000. index reaching 3
        // means all three lines have been shown.
        tally.showPageAt(112, 1000);
        tally.addPage("-", 0);
        tally.showPageAt(117, 3000);
        Game.app.pushScreen(tally);
        Game.waitFor(() -> tally.index == 3, 8000);
        // The third sprite must start at or below the bottom edge of slot 1, which is where the
        // zero-point line's text ends.
        assertTrue(tally.sprites[2].posY >= tally.slots[1].posY + tally.slots[1].height);
    }
}
