/*
 * Loads MIDI resources into memory and keeps one MMAPI Player per track in static arrays, so the
 * constructor must run before play. play reuses the player for indexes 0 and 1 and rebuilds it
 * from the stored bytes for higher ones.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    static String[] resourcePaths;
    static byte[][] midiData;
    static Player[] players = null;
    static ByteArrayInputStream currentStream = null;

    SoundPlayer() {
    }

    /**
     * Players are created for indexes 0 to 3 only; a failure while creating them is discarded,
     * leaving later slots null.
     */
    SoundPlayer(String[] paths, int[] sizes) throws Exception {
        resourcePaths = paths;

        // read the MIDI data
        midiData = new byte[resourcePaths.length][];
        for (byte index = 0; index < midiData.length; ++index) {
            midiData[index] = this.readResource(resourcePaths[index], sizes[index]);
        }

        // create the players
        try {
            players = new Player[4];
            for (int index = 0; index < 4; ++index) {
                currentStream = new ByteArrayInputStream(midiData[index]);
                players[index] = Manager.createPlayer(currentStream, "audio/midi");
            }
            currentStream = null;
        } catch (Exception e) {
        }
    }

    public static final void play(int index) {
        if (index >= 0 && index < midiData.length) {
            if (players[index] != null) {
                try {
                    // Indexes above 1 are closed and recreated from their bytes on each call, so
                    // each play starts a fresh player.
                    if (index > 1) {
                        try {
                            players[index].close();
                            currentStream = new ByteArrayInputStream(midiData[index]);
                            players[index] = Manager.createPlayer(currentStream, "audio/midi");
                            currentStream = null;
                            players[index].stop();
                            players[index].start();
                        } catch (Exception e) {
                        }
                    } else {
                        // Indexes 0 and 1 keep their player, stopped first if already started.
                        if (players[index].getState() == Player.STARTED) {
                            players[index].stop();
                        }
                        players[index].start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * read may return fewer bytes than asked, so the loop continues until size bytes arrive or the
     * stream ends; a shorter resource leaves the rest zero, and the stream is closed even if
     * reading throws.
     */
    private byte[] readResource(String path, int size) throws Exception {
        byte[] data = new byte[size];
        InputStream stream = this.getClass().getResourceAsStream(path);

        try {
            for (int n = 0, got; n < size && (got = stream.read(data, n, size - n)) > 0; n += got);
        } finally {
            stream.close();
        }
        return data;
    }
}
