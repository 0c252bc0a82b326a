/*
 * Drives JletMediaSoundPool2 with the devices from MediaTestBase. Clips are routed to EzMediaPool
 * or EzSoundPool2 by their type, and events come back through the recording Jlet. The tests cover
 * play, pause, resume and stop, cache files, the type query, volume, mute and vibration.
 */
package com.draroren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JletMediaSoundPool2Test extends MediaTestBase {

	private JletMediaSoundPool2 init() {
		JletMediaSoundPool2 media = new JletMediaSoundPool2(m_jlet);
		media.initJletMedia(m_audioManager, m_vibrator, m_cachePath);
		return media;
	}

	/** Plays, pauses, resumes and stops a clip that holds data. */
	private void playThrough(JletMediaSoundPool2 media, Object clip) {
		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(0, media.mdaPause(clip));
		assertEquals(0, media.mdaResume(clip));
		assertEquals(0, media.mdaStop(clip));
	}

	@Test
	public void musicAndEffectClipsPlayThroughTheirOwnPools() {
		JletMediaSoundPool2 media = init();
		// The type " Draroren_BGM ", spaces included, gives a clip on EzMediaPool, while
		// "audio/wav" gives one on EzSoundPool2.
		EzClipObject2 music = (EzClipObject2) media.mdaClipCreate(" Draroren_BGM ", 100);
		EzClipObject2 effect = (EzClipObject2) media.mdaClipCreate("audio/wav", 100);
		assertTrue(music.getSoundPool() instanceof EzMediaPool);
		assertTrue(effect.getSoundPool() instanceof EzSoundPool2);
		// Before any data is put, play and clear-data both return -9.
		assertEquals(-9, media.mdaPlay(effect, false));
		assertEquals(-9, media.mdaClipClearData(effect));

		// Here put returns the 100 bytes taken, where JletMediaSoundPool returns 0.
		assertEquals(100, media.mdaClipPutData(music, ByteBuffer.allocate(100), 7));
		assertEquals(100, media.mdaClipPutData(effect, ByteBuffer.allocate(100), 8));
		// Size 100 with argument 7 gives 107.media.cache, just as 1000 with 3 gives 1003 in
		// JletMediaSoundPoolTest.
		File musicCache = new File(m_cachePath, "107.media.cache");
		assertTrue(musicCache.exists());
		playThrough(media, music);
		playThrough(media, effect);
		// Each clip reports played 2, paused 4, resumed 5 and stopped 3, in that order.
		assertEquals(Arrays.asList(2, 4, 5, 3, 2, 4, 5, 3), m_events);
		// Stopping again still returns 0 but reports no event, so the count stays 8.
		assertEquals(0, media.mdaStop(effect));
		assertEquals(8, m_events.size());

		byte[] type = new byte[12];
		// -18 for the music clip and 0 for the effect clip, with the same 12-byte buffer; once the
		// effect clip is freed, the call returns -1.
		assertEquals(-18, media.mdaClipGetType(music, type, 12));
		assertEquals(0, media.mdaClipGetType(effect, type, 12));
		assertEquals(0, media.mdaClipFree(effect));
		assertEquals(-1, media.mdaClipGetType(effect, type, 12));

		media.mdaSetVolume(100);
		// release deletes both clips' cache files and leaves the stream at 7, the level from
		// setUp, even after mdaSetVolume(100).
		media.release();
		assertFalse(musicCache.exists());
		assertFalse(new File(m_cachePath, "108.media.cache").exists());
		assertEquals(7, streamVolume());
	}

	@Test
	public void volumeMuteAndVibration() {
		JletMediaSoundPool2 media = init();
		// Before any mdaSetVolume this class answers -1, where the other two answer 46.
		assertEquals(-1, media.mdaGetVolume());
		media.mdaSetVolume(50);
		assertEquals(4, streamVolume());
		// 101 is outside 0..nMaxWipiVolume and is ignored, so the volume stays 50.
		media.mdaSetVolume(101);
		assertEquals(50, media.mdaGetVolume());
		assertTrue(media.volumeUp());
		assertEquals(8, streamVolume());
		assertTrue(media.volumeDown());
		assertEquals(7, streamVolume());
		// A clip volume set on a null clip leaves the stream at 7 and reads back 100.
		media.mdaClipSetVolume(null, 100);
		assertEquals(7, streamVolume());
		assertEquals(100, media.mdaClipGetVolume(null));

		media.mdaVibrator(1, 300);
		assertEquals(300, shadowOf(m_vibrator).getMilliseconds());

		Object clip = media.mdaClipCreate("audio/wav", 10);
		media.mdaClipPutData(clip, ByteBuffer.allocate(10), 1);
		// While muted, play still returns 0 but reports no event, and later volume and vibration
		// calls change nothing: the stream stays 7 and the vibrator 300.
		assertEquals(0, media.mdaSetMuteState(0, true));
		assertTrue(media.mdaGetMuteState(0));
		assertEquals(0, media.mdaPlay(clip, false));
		media.mdaSetVolume(20);
		assertEquals(7, streamVolume());
		media.mdaVibrator(1, 500);
		assertEquals(300, shadowOf(m_vibrator).getMilliseconds());
		assertTrue(m_events.isEmpty());

		// A new instance on a silent ringer starts out muted.
		m_audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertTrue(init().mdaGetMuteState(0));
	}
}
