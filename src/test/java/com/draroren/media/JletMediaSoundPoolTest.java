/*
 * Drives JletMediaSoundPool with the devices from MediaTestBase. It checks a clip built from data
 * put into a cache file, a pool shared by several clips, and the volume, mute and vibration calls.
 * Events come back through the recording Jlet.
 */
package com.draroren.media;

import static org.junit.Assert.assertEquals;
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
public class JletMediaSoundPoolTest extends MediaTestBase {

	private JletMediaSoundPool init() {
		JletMediaSoundPool media = new JletMediaSoundPool(m_jlet);
		media.initJletMedia(m_audioManager, m_vibrator, m_cachePath);
		return media;
	}

	@Test
	public void clipFromDataPlaysThroughTheSoundPool() {
		JletMediaSoundPool media = init();
		Object clip = media.mdaClipCreate("audio/wav", 1000);
		// Before any data is put, play and clear-data both return -9.
		assertEquals(-9, media.mdaPlay(clip, false));
		assertEquals(-9, media.mdaClipClearData(clip));

		// Here put returns 0, and the cache file 1003.media.cache, from size 1000 and argument 3,
		// holds all 1000 bytes.
		assertEquals(0, media.mdaClipPutData(clip, ByteBuffer.allocate(1000), 3));
		File cache = new File(m_cachePath, "1003.media.cache");
		assertEquals(1000, cache.length());
		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(0, media.mdaPause(clip));
		assertEquals(0, media.mdaResume(clip));
		assertEquals(0, media.mdaStop(clip));
		// A null clip is refused with -9.
		assertEquals(-9, media.mdaStop(null));
		assertEquals(Arrays.asList(2, 4, 5, 3), m_events);

		byte[] type = new byte[9];
		// "audio/wav" is 9 bytes, so a length of 8 is refused with -18, while 9 fits exactly and
		// is copied with no terminator.
		assertEquals(-18, media.mdaClipGetType(clip, type, 8));
		assertEquals(0, media.mdaClipGetType(clip, type, 9));
		assertEquals("audio/wav", new String(type));
		// Clearing the data also clears the type, so the next query returns -1.
		assertEquals(0, media.mdaClipClearData(clip));
		assertEquals(-1, media.mdaClipGetType(clip, type, 9));
		assertEquals(0, media.mdaClipFree(clip));

		media.mdaSetVolume(100);
		// release deletes the cache file and leaves the stream at 7, the level from setUp, despite
		// mdaSetVolume(100).
		media.release();
		assertTrue(!cache.exists());
		assertEquals(7, streamVolume());
	}

	@Test
	public void clipsShareThePoolUntilTheLastIsFreed() {
		JletMediaSoundPool media = init();
		Object first = media.mdaClipCreate("audio/wav", 10);
		assertEquals(0, media.mdaClipPutData(first, ByteBuffer.allocate(10), 1));
		Object second = media.mdaClipCreate("audio/wav", 10);
		Object third = media.mdaClipCreate("audio/wav", 20);
		assertEquals(0, media.mdaPlay(first, false));
		// the same data as the first clip's: the cached sound
		assertEquals(0, media.mdaClipPutData(second, ByteBuffer.allocate(10), 1));
		// The third clip has a different size, 20, and its put still returns 0.
		assertEquals(0, media.mdaClipPutData(third, ByteBuffer.allocate(20), 1));

		// Freeing the first and third clips leaves the second playable; two play events show that
		// nothing else is reported.
		assertEquals(0, media.mdaClipFree(first));
		assertEquals(0, media.mdaClipFree(third));
		assertEquals(0, media.mdaPlay(second, false));
		assertEquals(Arrays.asList(2, 2), m_events);
		media.release();
	}

	@Test
	public void volumeMuteAndVibration() {
		JletMediaSoundPool media = init();
		// 46 is the stream's 7 of 15 on the 0..100 scale, 7 * 100 / 15 truncated; JletMediaTest's
		// 93 for 14 fits the same rule.
		assertEquals(46, media.mdaGetVolume());
		media.mdaSetVolume(100);
		assertEquals(15, streamVolume());
		// -1 is below the range and is ignored, so the volume stays 100.
		media.mdaSetVolume(-1);
		assertEquals(100, media.mdaGetVolume());
		assertTrue(media.volumeDown());
		assertEquals(14, streamVolume());
		assertTrue(media.volumeUp());
		assertEquals(15, streamVolume());
		Object volumeClip = media.mdaClipCreate("audio/wav", 10);
		// Clip volumes set the one shared stream, and the last one wins: 60 gives 9 of 15, and it
		// reads back as 60 even for a null clip.
		media.mdaClipSetVolume(volumeClip, 50);
		media.mdaClipSetVolume(volumeClip, 60);
		assertEquals(9, streamVolume());
		assertEquals(60, media.mdaClipGetVolume(null));

		Object clip = media.mdaClipCreate("audio/wav", 10);
		media.mdaClipPutData(clip, ByteBuffer.allocate(10), 1);
		assertEquals(0, media.mdaSetMuteState(0, true));
		assertTrue(media.mdaGetMuteState(0));
		// While muted, play and resume return 0 without events, and mdaSetVolume(20) leaves the
		// stream at 9.
		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(0, media.mdaResume(clip));
		media.mdaSetVolume(20);
		assertEquals(9, streamVolume());
		assertTrue(m_events.isEmpty());

		// In this class vibration still runs while muted.
		media.mdaVibrator(1, 300);
		assertEquals(300, shadowOf(m_vibrator).getMilliseconds());

		// A new instance on a vibrate-only ringer starts out muted.
		m_audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(init().mdaGetMuteState(0));
	}
}
