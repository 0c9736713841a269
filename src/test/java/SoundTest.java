/*
 * Drives the game through the harness from the "enable sound?" prompt and checks three things:
 * answering yes starts the title music, changing tracks closes the old looping player, and the
 * sound option in the options menu stops the music and keeps both effects and music from starting.
 * Players are watched through private SoundPlayer fields read by reflection, and a player counts
 * as started once its media time is above zero. Standard output is copied into a buffer so the
 * test can finally check that no "not exist" message was printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound and music through javax.microedition.media on the silent sound device that pom.xml
 * names (ALSA_CONFIG_PATH). A player has started once its media time has moved.
 */
public class SoundTest
{
    static Harness h;

    @Test
    public void yesStartsTheTitleMusicAndTheSoundOptionSilencesEffectsAndMusic() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is replaced before Harness.start so messages from game startup are captured
        // as well; autoflush keeps the buffer current at each println.
        System.setOut(new PrintStream(new TeeStream(System.out, log), true));
        h = Harness.start();
        h.waitScreen(MenuScreen3.class, 50);
        h.waitState(3, 300);
        h.press(Harness.LEFT, Harness.FIRE);
        assertTrue("Yes to \"enable sound?\" turns sound on", GameUtil.isSoundOn());
        final Player title = (Player) soundField("musicPlayer").get(null);
        assertNotNull("the title music has a player", title);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return title.getMediaTime() > 0;
            }
        }, 50);
        h.press(Harness.KEY5);
        h.waitState(5, 200);
        h.onGameThread(new Runnable() {
            public void run() {
                GameUtil.playTrack(2);
            }
        });
        // The player for track 2 is captured right after playTrack so the next step can check
        // whether the call with id 710, which changes the music, closed it.
        Player track = (Player) soundField("musicPlayer").get(null);
        h.onGameThread(new Runnable() {
            public void run() {
                GameUtil.playSound(710, false);
            }
        });
        // MIDletBridge keeps its list of open players in a private static field; a closed player
        // is expected to be gone from that list.
        Field open = org.microemu.MIDletBridge.class.getDeclaredField("players");
        open.setAccessible(true);
        assertFalse("a looping track's player is closed when the music changes",
                ((java.util.List) open.get(null)).contains(track));

        h.selectMenuItem(6);
        // Putting a never-started player in the pool before the key press means any media time it
        // gains can only come from the press that follows.
        final Player on = freshEffect(686);
        h.press(Harness.DOWN);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return on.getMediaTime() > 0;
            }
        }, 50);
        h.press(Harness.UP);
        // After UP the options cursor must be back on menu item 22 before FIRE toggles it.
        assertEquals(22, MenuScreen4.menuItems[GameSave.optionCursor]);
        h.press(Harness.FIRE);
        assertFalse(GameUtil.isSoundOn());
        assertEquals("the music is stopped", -1, soundField("currentMusicId").getInt(null));
        Player off = freshEffect(686);
        h.press(Harness.DOWN);
        h.frames(10);
        // Ten frames give the press time to start a player; a media time still at 0 shows the
        // fresh player was never started.
        assertEquals("an effect with sound off starts no player", 0, off.getMediaTime());

        h.onGameThread(new Runnable() {
            public void run() {
                GameUtil.playSound(710, false);
            }
        });
        Player menuMusic = (Player) soundField("musicPlayer").get(null);
        h.frames(10);
        assertEquals("music with sound off does not start", 0, menuMusic.getMediaTime());
        // The whole captured output is the failure message, so a failing run shows which message
        // appeared.
        assertFalse(log.toString(), log.toString().indexOf("not exist") >= 0);
    }

    /**
     * Looks up a private static field of SoundPlayer and makes it readable; callers pass null to
     * get() because the fields are static.
     */
    private static Field soundField(String name) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Puts a new, never started player for sound id in its pool slot and returns it. */
    private static Player freshEffect(int id) throws Exception {
        Player p = Manager.createPlayer(new ByteArrayInputStream(GameUtil.loadBytes(id, true)), "audio/x-wav");
        p.realize();
        p.prefetch();
        // Every slot holding this id gets the same player; if no slot matches, the returned player
        // is not in the pool and the game will never start it.
        for (int i = 0; i < SoundPlayer.soundIds.length; i++) {
            if (SoundPlayer.soundIds[i] == id) {
                SoundPlayer.soundPlayers[i] = p;
            }
        }
        return p;
    }

    private static final class TeeStream extends java.io.OutputStream
    {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Only the single-byte write is overridden; OutputStream's array writes fall back to it
         * one byte at a time, so both streams see every byte.
         */
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
