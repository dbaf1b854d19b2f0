/*
 * Plays the MIDI file named by TextUtils.musicPath plus ".mid" as a resource, looping without end.
 * Every player call sits in its own try, so a failed step is skipped silently and the later steps
 * still run.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private Player player = null;

    public final synchronized void playMusic() {
        startPlayer(TextUtils.musicPath + ".mid", "audio/midi");
    }

    public final synchronized void stopMusic() {
        try {
            player.deallocate();
        }catch(Exception exception) {
        }
        try {
            player.close();
        }catch(Exception exception) {
        }
        player = null;
    }

    private void startPlayer(String file, String type) {
        // Releasing the previous player first means only one player is held at a time. If
        // createPlayer fails, player stays null and each later call throws into its catch, so
        // nothing plays.
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), type);
        }catch(Exception exception) {
        }
        try {
            player.realize();
        }catch(Exception exception) {
        }
        try {
            player.prefetch();
            player.setMediaTime(0);
        }catch(Exception exception) {
        }
        try {
            player.setLoopCount(-1);
            player.start();
        }catch(Exception exception) {
            return;
        }
    }

}
