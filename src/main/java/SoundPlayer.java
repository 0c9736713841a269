/*
 * Plays sound effects and background music through Mobile Media API Players built from resource
 * bytes, with the MIME type detected from the data header. load fills a pool of prefetched
 * players, keyed by resource id in parallel arrays. play sends each id, by its GameUtil.soundType,
 * either to the pool (type 22) or to a single music player (type 23). Music can be stopped, reset
 * and resumed, with musicTime as the resume point. All state is static, the enable flags gate
 * playback, and most failures are printed and swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements GameConstants, PlayerListener {
   /**
    * Player events are ignored.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {}

   public static boolean musicEnabled = false;

   public static boolean soundEnabled = false;

   private static Player musicPlayer;

   /**
    * -1 means no track is current; stopMusic and resumeCurrent set it back to -1.
    */
   private static int currentMusicId = -1;

   /**
    * Set to 0 by resetMusic and play, and handed to setMediaTime by resumeMusic.
    */
   private static long musicTime;

   public static int[]         soundIds;

   static Player[]         soundPlayers   = null;

   /**
    * When false, starting an effect first stops every pooled player.
    */
   private static boolean      allowOverlap   = true;

   private static final int    TYPE_MIDI     = 0;

   private static final int    TYPE_WAV      = 1;

   private static final int    TYPE_AMR      = 2;

   private static String[]     mimeTypes   = { "audio/midi", "audio/x-wav",
                                                     "audio/amr" };

   /**
    * Releases the earlier pool first. soundIds[i] pairs with soundPlayers[i], and an id that fails
    * to load leaves a null slot. A null ids array is caught and printed, leaving the pool
    * released.
    */
   public static void load(int[] ids) {
      try {
         releaseAll();
         soundIds = new int[ids.length];
         soundPlayers = new Player[ids.length];
         for (int i = 0; i < ids.length; i++) {
            soundIds[i] = ids[i];
            soundPlayers[i] = createPlayer(ids[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void releaseAll() {
      try {
         if (soundPlayers != null) {
            for (int i = 0; i < soundPlayers.length; i++) {
               if (soundPlayers[i] != null) {
                  // Works down the Player lifecycle: stop leaves a player prefetched, deallocate
                  // brings it to realized, and close then ends it. Each check therefore catches
                  // the state the step before produced.
                  if (soundPlayers[i].getState() == Player.STARTED) soundPlayers[i].stop();
                  if (soundPlayers[i].getState() == Player.PREFETCHED) soundPlayers[i].deallocate();
                  if (soundPlayers[i].getState() == Player.REALIZED) soundPlayers[i].close();
                  soundPlayers[i] = null;
               }
            }
            soundPlayers = null;
         }
         soundIds = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static Player acquirePlayer(int id) {
      // Without a pool, or for an id not in it, a new player is created on each call and is not
      // stored. A null pooled slot throws on getState, which is caught and also leads to a new
      // player.
      if (soundIds == null || soundPlayers == null) return createPlayer(id);
      try {
         for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == id) {
               // Brings the pooled player back to prefetched, so start has little to prepare.
               if (soundPlayers[i].getState() == Player.UNREALIZED) soundPlayers[i].realize();
               if (soundPlayers[i].getState() == Player.REALIZED) soundPlayers[i].prefetch();
               return soundPlayers[i];
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return createPlayer(id);
   }

   private static void stopPlayer(int id) {
      if (soundIds == null || soundPlayers == null) return;
      try {
         for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == id) {
               if (soundPlayers[i].getState() == Player.STARTED) {
                  soundPlayers[i].stop();
                  // Rewinds so the next start plays from the beginning. Only the first matching
                  // slot is checked.
                  soundPlayers[i].setMediaTime(0);
                  return;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static boolean isPlaying(int id) {
      if (soundIds == null || soundPlayers == null) return false;
      for (int i = 0; i < soundIds.length; i++) {
         if (soundIds[i] == id) {
            if (soundPlayers[i] == null) return false;
            if (soundPlayers[i].getState() == Player.STARTED) return true;
            return false;
         }
      }
      return false;
   }

   private static int detectType(byte[] data) {
      // The RIFF header means WAV and "#!AMR" means AMR; anything else is treated as MIDI.
      if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') return TYPE_WAV;
      if (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R') return TYPE_AMR;
      return TYPE_MIDI;
   }

   private static Player createPlayer(int id) {
      if (id < 0) return null;
      Player player = null;
      try {
         byte[] data = GameUtil.loadBytes(id, true);
         int type = detectType(data);
         // The TYPE_* constants index mimeTypes, so their values must follow the array's order.
         player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[type]);
         player.realize();
         player.prefetch();
      } catch (Exception e) {
         // On any failure this logs and returns null. Starting that null player then throws inside
         // play's catch.
         GameUtil.log(" -------------------  not exist");
      }
      return player;
   }

   public static void stopAll() {
      stopPool();
      stopMusic();
   }

   public static void stopPool() {
      if (soundPlayers == null) return;
      try {
         for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) if (soundPlayers[i].getState() == Player.STARTED) soundPlayers[i].stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stopMusic() {
      try {
         if (musicPlayer != null) {
            if (musicPlayer.getState() == Player.STARTED) musicPlayer.stop();
         }
         currentMusicId = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void resetMusic() {
      if (musicPlayer != null) {
         try {
            musicTime = 0L;
            musicPlayer.stop();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static void resumeMusic() {
      if (!musicEnabled) return;
      if (musicPlayer != null) {
         try {
            musicPlayer.setMediaTime(musicTime);
            musicPlayer.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   // Type 22 is a sound effect from the pool, type 23 is background music.
   public static void play(int id, boolean loop) {
      if (id < 0) return;
      int type = GameUtil.soundType(id);
      // Disabled effects are dropped. Disabled music is still created and marked current, but not
      // started.
      if (type == 22 && !soundEnabled) return;
      try {
         if (type == 22) {
            // An effect that is already playing is stopped and rewound, so it starts again.
            if (isPlaying(id)) stopPlayer(id);
            if (!allowOverlap) stopPool();
            acquirePlayer(id).start();
         } else {
            if (type == 23) {
               // For the same track, nothing happens while it is still playing. Otherwise it falls
               // through and starts the existing player again.
               if (musicPlayer != null && currentMusicId == id) {
                  if (resumeCurrent()) return;
               } else {
                  stopMusic();
                  // The old player is closed before it is replaced.
                  if (musicPlayer != null) musicPlayer.close();
                  musicPlayer = createPlayer(id);
               }
               // A loop count of -1 plays the track indefinitely. Ids of any type other than 22 or
               // 23 are ignored.
               if (loop) musicPlayer.setLoopCount(-1);
               if (musicEnabled) musicPlayer.start();
               currentMusicId = id;
               musicTime = 0L;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static boolean resumeCurrent() {
      if (musicPlayer == null) {
         currentMusicId = -1;
         return false;
      }
      if (musicPlayer.getState() == Player.STARTED) {
         return true;
      } else {
         currentMusicId = -1;
         return false;
      }
   }
}
