/*
 * Checks the four MIDI resources and their playback. Each file's size matches soundLengths, and
 * each parses to a sequence with ticks. With sound on, playing each one leaves the app running,
 * and playing a sound again replaces its Player and closes the old one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theFourMidiFilesAreValidAndPlayingThemDoesNotStopTheGame() throws Exception {
        for (int i = 0; i < 4; i++) {
            InputStream in = RICApp.class.getResourceAsStream(RICApp.soundFiles[i]);
            // One spare byte lets read show that the file is no longer than soundLengths, since a
            // longer file would fill it and return more.
            byte[] data = new byte[RICApp.soundLengths[i] + 1];
            assertEquals(RICApp.soundLengths[i], in.read(data));
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data, 0, RICApp.soundLengths[i])).getTickLength() > 0);
        }
        RICApp app = Game.startAtMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.topId() == 12299, 5000);
        Game.press(Game.FIRE);
        assertTrue(app.hasFlag(1));
        for (int i = 0; i < 4; i++) {
            app.playSound(i);
            // Waiting for soundPending to clear keeps one request in flight at a time.
            Game.waitFor(() -> !app.soundPending, 2000);
        }
        Game.sleep(300);
        assertTrue(app.running);
        // a sound played again gets a new player and the old one is closed
        Player first = SoundPlayer.players[2];
        // first was read after the loop, so it is the Player created for sound 2 above.
        app.playSound(2);
        Game.waitFor(() -> SoundPlayer.players[2] != first, 2000);
        assertEquals(Player.CLOSED, first.getState());
    }
}
