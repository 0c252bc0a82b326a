/*
 * Runs the keyed audio pools under Robolectric. playEffectsByKey is one scenario shared by both
 * SoundPool classes through IEzAudio, and it counts plays through the shadow of their private
 * m_SoundPool. The EzMediaPool test follows the MediaPlayer held for each key through its shadow
 * states instead.
 */
package com.draroren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EzAudioTest extends MediaTestBase {

	private static final String SHOT = "/sdcard/shot.wav";

	/**
	 * Only the playbacks of SHOT's path are counted, so a play of any other path leaves this list
	 * unchanged.
	 */
	private List<ShadowSoundPool.Playback> playbacks(IEzAudio pool) throws Exception {
		return shadowOf((SoundPool) field(pool, "m_SoundPool")).getPathPlaybacks(SHOT);
	}

	/** Job 1, in both SoundPool classes: load, play, loop, pause, resume, stop, release, init again. */
	private void playEffectsByKey(IEzAudio pool) throws Exception {
		pool.initSounds(m_audioManager);
		pool.addSound(1, SHOT);
		assertTrue(pool.contain(1));

		pool.playSound(1);
		pool.playSoundLooped(1);
		List<ShadowSoundPool.Playback> plays = playbacks(pool);
		assertEquals(2, plays.size());
		// A loop of 0 plays once and -1 repeats; the left volume of 7/15 follows the music
		// stream's 7 of 15 that MediaTestBase sets.
		assertEquals(0, plays.get(0).loop);
		assertEquals(-1, plays.get(1).loop);
		assertEquals(7f / 15f, plays.get(0).leftVolume, 0.001f);

		pool.pause(1);
		pool.resume(1);
		assertTrue(pool.stop(1));

		// Key 99 was never added, so nothing plays and the count stays 2.
		pool.playSound(99);
		assertEquals(2, playbacks(pool).size());

		pool.release();
		assertFalse(pool.contain(1));
		pool.initSounds(m_audioManager);
		pool.addSound(1, SHOT);
		assertTrue(pool.contain(1));

		// Keys up to 40 are offered, but only up to 32 are held: 32 is found and 33 is not.
		for (int key = 2; key <= 40; key++) {
			pool.addSound(key, "/sdcard/" + key + ".wav");
		}
		assertTrue(pool.contain(32));
		assertFalse(pool.contain(33));
	}

	@Test
	public void soundPoolPlaysEffectsByKey() throws Exception {
		playEffectsByKey(new EzSoundPool());
	}

	@Test
	public void soundPool2PlaysEffectsByKeyAndStopsOnlyAStream() throws Exception {
		EzSoundPool2 pool = new EzSoundPool2();
		playEffectsByKey(pool);

		// The scenario's stop(1) already stopped key 1's stream, so this stop finds nothing;
		// playSound starts a new stream that exactly one stop can end.
		assertFalse(pool.stop(1));
		pool.playSound(1);
		assertTrue(pool.stop(1));
		assertFalse(pool.stop(1));
	}

	@Test
	public void mediaPoolPlaysMusicByKey() throws Exception {
		EzMediaPool pool = new EzMediaPool();
		pool.initSounds(m_audioManager);
		pool.addSound(1, "/sdcard/bgm.mp3");
		Map<?, ?> players = (Map<?, ?>) field(pool, "m_PlayerMap");
		MediaPlayer player = (MediaPlayer) field(players.get(1), "m_Player");
		assertEquals(State.PREPARED, shadowOf(player).getState());

		pool.playSound(1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertFalse(player.isLooping());
		pool.pause(1);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		pool.resume(1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		pool.playSoundLooped(1);
		assertTrue(player.isLooping());

		// Here stop ends the player (END) and drops its key, so contain and a second stop both
		// fail.
		assertTrue(pool.stop(1));
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(pool.contain(1));
		assertFalse(pool.stop(1));

		pool.addSound(2, "/sdcard/bgm.mp3");
		player = (MediaPlayer) field(players.get(2), "m_Player");
		// release ends the player of every key still held, here key 2's.
		pool.release();
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(pool.contain(2));
	}
}
