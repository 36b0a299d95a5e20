package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The two sound effects, /music/effect0 and /music/effect1, on players of their own.
 */
public final class AudioManager {
    private static Player[] players = new Player[2];

    /** Starts effect n (0 or 1) once, if it is loaded and not already playing. */
    public final void play(byte n) {
        Player player = players[n];
        if (player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates, realizes and prefetches each player not made yet. Returns true when both are
     * ready; a failure is printed and gives false, and a later call tries that player again.
     */
    public static boolean load() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                try {
                    Player player = Manager.createPlayer(
                            AudioManager.class.getResourceAsStream("/music/effect" + i), "audio/x-wav");
                    player.realize();
                    player.prefetch();
                    players[i] = player;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /** Stops whichever of the players is playing. */
    public static void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
