/*
 * Drives JletMedia, whose clips are the MediaPlayer objects themselves, so the test reads their
 * states from Robolectric's shadows. It covers clips made from a file, from data and from a URL,
 * one failing data source, calls made before initJletMedia, and volume, mute and vibration. Events
 * come back through MediaTestBase's recording Jlet, and the looper is advanced by hand so that
 * completion can fire.
 */
package com.draroren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JletMediaTest extends MediaTestBase {

	private JletMedia init() {
		JletMedia media = new JletMedia(m_jlet);
		media.initJletMedia(m_audioManager, m_vibrator, m_cachePath);
		return media;
	}

	@Test
	public void clipFromFilePlaysAndReportsEachEvent() {
		JletMedia media = init();
		// A file clip is already prepared when it is created.
		MediaPlayer clip = (MediaPlayer) media.mdaClipCreateFile("audio/mp3", "/sdcard/a.mp3");
		assertEquals(State.PREPARED, shadowOf(clip).getState());

		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(State.STARTED, shadowOf(clip).getState());
		assertEquals(0, media.mdaPause(clip));
		assertEquals(State.PAUSED, shadowOf(clip).getState());
		assertEquals(0, media.mdaResume(clip));
		// MediaTestBase gives every source 1000 ms, so from position 500, idling the main looper
		// for 600 ms reaches the end and reports completed, 1.
		assertEquals(0, media.mdaClipSetPosition(clip, 500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(clip).getState());

		// Playing again after completion starts the clip over, with looping on this time.
		assertEquals(0, media.mdaPlay(clip, true));
		assertTrue(clip.isLooping());
		assertEquals(0, media.mdaStop(clip));
		assertEquals(State.STOPPED, shadowOf(clip).getState());
		// Played, paused, resumed, completed, then played and stopped.
		assertEquals(Arrays.asList(2, 4, 5, 1, 2, 3), m_events);
	}

	@Test
	public void clipFromDataOrUrlIsPreparedAndFreed() throws Exception {
		JletMedia media = init();
		Object clip = media.mdaClipCreate("audio/mp3", 4);
		assertEquals(0, media.mdaClipPutData(clip, ByteBuffer.wrap(new byte[] { 9 }), 1));
		// The file stream left open by the first put is read from the private field, so the test
		// can check later that it gets closed.
		FileInputStream firstPut = (FileInputStream) field(media, "m_oFileIS");
		// The second put closes the first put's stream; the cache file ends with the 4 bytes of
		// the last put, and the player is prepared on it.
		assertEquals(0, media.mdaClipPutData(clip, ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 }), 4));
		assertFalse(firstPut.getFD().valid());
		File cache = new File(m_cachePath, "tempMedia.dat");
		assertEquals(4, cache.length());
		assertEquals(State.PREPARED, shadowOf((MediaPlayer) clip).getState());
		// Clearing the data resets the player to IDLE, and freeing the clip deletes tempMedia.dat.
		assertEquals(0, media.mdaClipClearData(clip));
		assertEquals(State.IDLE, shadowOf((MediaPlayer) clip).getState());
		assertEquals(0, media.mdaClipFree(clip));
		assertFalse(cache.exists());

		// A URL clip is also prepared at creation and plays with one event.
		clip = media.mdaClipCreateURL("audio/mp3", "http://localhost/a.mp3");
		assertEquals(State.PREPARED, shadowOf((MediaPlayer) clip).getState());
		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(Arrays.asList(2), m_events);
		// release ends the clip that is still open.
		media.release();
		assertEquals(State.END, shadowOf((MediaPlayer) clip).getState());
	}

	@Test
	public void unreadableClipReportsAnError() {
		// The shadow throws for this path, so creating the clip reports error -1 and nothing else.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IOException("unreadable"));
		init().mdaClipCreateFile("audio/mp3", "/sdcard/bad.mp3");
		assertEquals(Arrays.asList(-1), m_events);
	}

	@Test
	public void clipBeforeInitIsRefused() {
		// Before initJletMedia, the calls are refused: -1 for play and mute, false for volumeUp.
		JletMedia media = new JletMedia(m_jlet);
		assertEquals(-1, media.mdaPlay(null, false));
		assertEquals(-1, media.mdaSetMuteState(0, true));
		assertFalse(media.volumeUp());
	}

	@Test
	public void volumeMuteAndVibration() {
		JletMedia media = init();
		assertEquals(46, media.mdaGetVolume());
		assertEquals(7, streamVolume());
		media.mdaSetVolume(100);
		assertEquals(15, streamVolume());
		// 101 is above nMaxWipiVolume and is ignored, so the volume stays 100.
		media.mdaSetVolume(101);
		assertEquals(100, media.mdaGetVolume());
		// One step down leaves the stream at 14 of 15, which reads as 93.
		assertTrue(media.volumeDown());
		assertEquals(14, streamVolume());
		assertEquals(93, media.mdaGetVolume());
		assertTrue(media.volumeUp());
		assertEquals(15, streamVolume());
		// A clip volume on a null clip sets the shared stream: 60 gives 9.
		media.mdaClipSetVolume(null, 50);
		media.mdaClipSetVolume(null, 60);
		assertEquals(9, streamVolume());
		assertEquals(60, media.mdaClipGetVolume(null));

		assertEquals(0, media.mdaSetMuteState(0, true));
		assertTrue(media.mdaGetMuteState(0));
		// While muted, play returns 0 but leaves the player PREPARED and reports nothing;
		// mdaSetVolume(20) leaves the stream at 9.
		Object clip = media.mdaClipCreateFile("audio/mp3", "/sdcard/a.mp3");
		assertEquals(0, media.mdaPlay(clip, false));
		assertEquals(State.PREPARED, shadowOf((MediaPlayer) clip).getState());
		media.mdaSetVolume(20);
		assertEquals(9, streamVolume());
		assertTrue(m_events.isEmpty());

		media.mdaVibrator(1, 300);
		// After the first call gives 300, a call with 0 as its first argument leaves the vibrator
		// at 300.
		media.mdaVibrator(0, 500);
		assertEquals(300, shadowOf(m_vibrator).getMilliseconds());

		// A new instance on a silent ringer starts out muted.
		m_audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertTrue(init().mdaGetMuteState(0));
	}
}
