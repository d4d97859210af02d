/*
 * Wraps one MMAPI Player at a time. play replaces it with a new one, stop and resume pause and
 * continue it, and release closes it. Any failure drops the player, after which the other methods
 * leave the device alone.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player, over MIDP's media API. Where the device cannot play, the player stays
 * empty and the game goes on silent.
 */
public final class Stage {
   /** The track command 13 played last; -1 for none. */
   public int currentTrack = -1;
   public int volume;
   /** Loop count for the next track; -1 repeats it forever. */
   public int loop = -1;
   private Player player;

   /**
    * Plays a MIDI resource from its start, in place of the track before.
    */
   public final void play(String path, int volume) {
      // Closes the old player first, so its resources are freed before the new track is created.
      this.release();
      this.volume = volume;
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         this.player = Manager.createPlayer(in, "audio/midi");
         // realize comes before setLoopCount and getControl, because a player's controls are only
         // available once it is realized.
         this.player.realize();
         // A loop of -1 repeats without end; a positive value plays the track that many times.
         this.player.setLoopCount(this.loop);
         this.setVolume(volume);
         this.player.start();
      } catch (Exception e) {
         System.out.println("music off: " + e);
         this.player = null;
      }
   }

   /**
    * Plays track n of the game's music, /music/n.mid.
    */
   public final void play(int track, int volume) {
      this.play("/music/" + track + ".mid", volume);
   }

   /**
    * Goes on with the stopped track at the given volume.
    */
   public final void resume(int volume) {
      // An already started player is not started again. A failure drops the player, so later calls
      // do nothing.
      if (this.player != null && this.player.getState() != Player.STARTED) {
         try {
            this.setVolume(volume);
            this.player.start();
         } catch (Exception e) {
            this.player = null;
         }
      }
   }

   public final void stop() {
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            this.player.stop();
         } catch (Exception e) {
            this.player = null;
         }
      }
   }

   public final void release() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }

   /**
    * Sets the volume, 0 to 100.
    */
   public final void setVolume(int volume) {
      this.volume = volume;
      if (this.player != null) {
         // A device may offer no volume control; then only the field changes.
         VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }
      }
   }
}
