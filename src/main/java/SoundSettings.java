/*
 * Plays MIDI tunes from the jar through one static Player shared by every instance. Each play
 * stops and closes the previous tune, then creates, realizes, sets the loop count and volume, and
 * starts the new tune. With music off, play returns at once and leaves any running tune alone.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music on/off and volumes, and the one MIDI player that plays the music.
 */
final class SoundSettings {

    static boolean musicOn = false;
    static int musicVolume = 0;
    static boolean sfxOn = false;
    static int sfxVolume = 0;
    /**
     * Null when nothing plays, after stopAll, or after a play that failed.
     */
    static Player player = null;

    /**
     * Does nothing when there is no player or the player has no VolumeControl, and any error from
     * the media API is swallowed.
     */
    static void applyVolume(int volume) {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
        } catch (Throwable t) {
        }
    }

    static void stopAll() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable t) {
            }
            // Cleared even when stop or close threw.
            player = null;
        }
    }

    final void playMusic() {
        // A loop count of -1 repeats the tune until it is stopped, while playJingle's 1 plays it
        // once.
        play("/snd/menu.mid", -1);
    }

    final void playMenuMusic() {
        play("/snd/map.mid", -1);
    }

    final void playGameMusic() {
        play("/snd/game.mid", -1);
    }

    final void playJingle() {
        play("/snd/jingle.mid", 1);
    }

    private void play(String file, int loops) {
        if (!musicOn) {
            return;
        }
        stopAll();
        try {
            InputStream is = getClass().getResourceAsStream(file);
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // Called after realize, because getControl is not allowed on an unrealized player.
            applyVolume(musicVolume);
            player.start();
        } catch (Throwable t) {
            // no sound device: play on without music
            stopAll();
            Log.log("no music: " + t.toString());
        }
    }
}
