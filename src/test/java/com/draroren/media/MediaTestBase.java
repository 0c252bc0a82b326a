package com.draroren.media;

import android.media.AudioManager;
import android.os.Vibrator;

import com.draroren.jlet.Jlet;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the runtime hands in: a Jlet that records its media events, the Android services, a cache folder. */
public abstract class MediaTestBase {

	protected final List<Integer> m_events = new ArrayList<Integer>();
	protected final Jlet m_jlet = new Jlet() {
		@Override
		public void mediaClet(int nEvent) {
			m_events.add(nEvent);
		}
	};
	protected final AudioManager m_audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
	protected final Vibrator m_vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
	protected final String m_cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();

	@Before
	public void setUpDevice() {
		// the device's music stream: 7 of its maximum 15
		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Robolectric's MediaPlayer is told what each data source holds, as a decoder would.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	protected int streamVolume() {
		return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** A private field, for what the code holds and Robolectric observes. */
	protected static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
