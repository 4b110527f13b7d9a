/*
 * Plays a WAV file from the /sounds/ resources. A failure to load or start it is only printed, so
 * the caller goes on silently.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public final void play(String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/sounds/" + name);
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            System.out.println("Sound Error " + name + " " + e);
        }
    }
}
