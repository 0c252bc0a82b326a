/*
 * Adapts one Android MediaPlayer and the music stream volume to a WIPI-style media interface;
 * every clip-create method hands back that same player, so only one clip is loaded at a time. Clip
 * data comes from a file path, a URL or a byte buffer, which is first written to a temp file in
 * the cache directory and fed to the player by file descriptor. Playback changes and errors are
 * reported to the Jlet through mediaClet codes. Volume is tracked on two scales, WIPI values up to
 * Define.nMaxWipiVolume and system stream levels up to the stream maximum. Most methods return -1
 * or do nothing until initJletMedia has created the player and stored the audio manager.
 */
package com.draroren.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.draroren.jlet.Jlet;
import com.draroren.spec.Define;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class JletMedia implements IJletMedia {

	private MediaPlayer m_oPlayer = null;
	private Vibrator m_vibrator = null;
	private AudioManager m_oAudioManager = null;
	private Jlet mJlet = null;
	/**
	 * Becomes 1 after the first initJletMedia, so the system volume is read only once per
	 * instance, even across release.
	 */
	private int m_StartVolumeFlag = 0;
	/**
	 * Last WIPI volume set by either mdaSetVolume or mdaClipSetVolume; -1 until one of them runs.
	 */
	private int m_currentWIPIVolume = -1;
	/**
	 * Static so the static convertWipiVolume can read it; it stays 0 until initJletMedia.
	 */
	private static int m_systemMaxVolume = 0;
	private int m_systemCurrentStreamVolume = 0;
	private File m_oTempFile = null;
	private FileOutputStream m_oFileOS = null;
	private FileInputStream m_oFileIS = null;
	private FileChannel m_oChannel = null;
	private FileDescriptor m_oFD = null;
	private String m_MediaCachePath = null;
	private boolean m_bMuteState = false;

	public JletMedia(Jlet aJlet) {
		mJlet = aJlet;
		m_bMuteState = false;
	}

	@Override
	public void initJletMedia(AudioManager audioManager, Vibrator vibrator,
			String strCachePath) {
		// The cache path is replaced on every call, but the player, audio manager and vibrator are
		// kept from an earlier call if already set.
		m_MediaCachePath = strCachePath;
		if (m_oPlayer == null) {
			m_oPlayer = new MediaPlayer();
		}
		if (m_oAudioManager == null) {
			m_oAudioManager = audioManager;
		}
		if (m_vibrator == null) {
			m_vibrator = vibrator;
		}

		m_oPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mJlet.mediaClet(1);

					}
				});

		m_oPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
				return false;
			}// onInfo end
		});

		m_oPlayer
				.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					@Override
					public void onSeekComplete(MediaPlayer mp) {

					}
				});
		m_oPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets MediaPlayer go on to call the completion listener, so after
				// one of these two errors the Jlet gets -1 and then 1; other error codes produce
				// only the 1.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					mJlet.mediaClet(-1);
					return false;
				}
				return false;
			}
		});

		m_oPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

			}
		});

		if (m_StartVolumeFlag == 0) {
			// 系统的最大音量
			m_systemMaxVolume = m_oAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			m_systemCurrentStreamVolume = m_oAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			m_StartVolumeFlag = 1;
			// When the ringer is silent or vibrate, the mute flag makes mdaPlay, mdaResume and
			// mdaSetVolume do nothing until mdaSetMuteState(false).
			if (m_oAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				// Round trip through the WIPI scale: with a maximum of 15 and a level of 10, the
				// WIPI value is two thirds of nMaxWipiVolume, truncated, and mdaSetVolume converts
				// it back and stores the resulting level.
				mdaSetVolume(convertWipiVolume(m_systemCurrentStreamVolume));
				m_bMuteState = false;
			} else {
				m_bMuteState = true;
			}
		}
	}

	
	public int mdaClipAvailableDataSize(Object aOMedia) {
		return -1;
	}

	
	/**
	 * The media handle is ignored; 0 is returned even when reset throws.
	 */
	public int mdaClipClearData(Object aOMedia) {
		if (m_oPlayer == null) {
			return -1;
		}
		try {
			m_oPlayer.reset();
		} catch (Exception e) {
			Log.e("mdaClipClearData", e.toString());
			return 0;
		}
		return 0;
	}

	
	public Object mdaClipCreate(String amType, int aBufSize) {
		return m_oPlayer;
	}

	
	public Object mdaClipCreateFile(String aType, String aFileName) {
		try {
			// Prepares synchronously; on failure the Jlet is told -1 but the player is still
			// returned.
			m_oPlayer.reset();
			m_oPlayer.setDataSource(aFileName);
			m_oPlayer.prepare();

			} catch (Exception e) {
				Log.e("mdaClipCreateFile", e.toString());
				mJlet.mediaClet(-1);
		}
		return m_oPlayer;

	}

	
	public Object mdaClipCreateResourceID(String aType, int aNResId) {
		return m_oPlayer;
	}

	
	public Object mdaClipCreateURL(String aType, String aURL) {
		try {
			m_oPlayer.reset();
			m_oPlayer.setDataSource(aURL);
			m_oPlayer.prepare();
		} catch (Exception e) {
			Log.e("mdaClipCreateURL", e.toString());
			mJlet.mediaClet(-1);
		}
		return m_oPlayer;
	}

	
	/**
	 * Only the cached temp file is deleted; the player stays loaded and the open input stream is
	 * closed on the next put or in release.
	 */
	public int mdaClipFree(Object aOMedia) {
		if (m_oPlayer == null) {
			return -1;
		}
		if(m_oTempFile != null)
		{
			m_oTempFile.delete();
			m_oTempFile = null;
		}
		
		return 0;
	}

	
	public int mdaClipGetData(Object aOMedia, byte[] aBuffer, int aLength) {
		return -1;
	}

	
	public int mdaClipGetType(Object aOMedia, byte[] aBuffer, int aLength) {
		return -1;
	}

	
	public int mdaClipPutData(Object aOMedia, ByteBuffer aOByteBuffer,
			int aNBytesize) {
		if (m_oPlayer == null) {
			return -1;
		}

		//将本次请求播放的流数据缓存于本地一个临时文件，以待重复播放
		if(m_oTempFile != null)
		{
			m_oTempFile.delete();
			m_oTempFile = null;
		}
		try
		{
			// the last put's stream; the player keeps its own descriptor after setDataSource
			if (m_oFileIS != null) {
				m_oFileIS.close();
			}
			if (m_oTempFile == null) {
				// The name is fixed, so each put overwrites the previous clip's cached data.
				m_oTempFile = new File(m_MediaCachePath, "tempMedia.dat");
				m_oFileOS = new FileOutputStream(m_oTempFile);
				m_oChannel = m_oFileOS.getChannel();
				// Writes the buffer's remaining bytes, from its position to its limit.
				m_oChannel.write(aOByteBuffer);
				m_oChannel.close();
				m_oFileOS.close();

				// Kept open so its descriptor stays valid while the player reads from it.
				m_oFileIS = new FileInputStream(m_oTempFile);
			}
			m_oFD = m_oFileIS.getFD();
		} catch (IOException e) 
		{
			Log.e("mdaClipPutData", e.toString());
			if (m_oFileOS != null) {
				try {
					m_oFileOS.close();
				} catch (Exception e2) {
				}
			}
			return -1;
		}

		try {
			if (m_oFD != null) {
				m_oPlayer.reset();
				m_oPlayer.setDataSource(m_oFD);
				m_oPlayer.prepare();
			}
		} catch (IllegalArgumentException e) 
		{
			Log.e("mdaClipPutData", e.toString());
			
			if(m_oTempFile != null)
			{
				m_oTempFile.delete();
				m_oTempFile = null;
			}
			return -1;
		} catch (IllegalStateException e) 
		{
			Log.e("mdaClipPutData", e.toString());
		} catch (IOException e) 
		{
			Log.e("mdaClipPutData", e.toString());
			if (m_oTempFile != null) 
			{
				m_oTempFile.delete();
				m_oTempFile = null;
			}
			return -1;
		}
		return 0;
	}

	
	public int mdaClipPutDataByFile(Object aOMedia, byte[] aFileName,
			int aFileNamesize, int adataSize) {
		return -1;
	}

	
	public int mdaClipPutFreqToneData(Object aOMedia, int[] freq,
			int[] duration, int volume, int aMode) {
		return -1;
	}

	
	public int mdaClipPutToneData(Object aOMedia, int state, int length,
			int repeatcount) {
		return -1;
	}

	
	public int mdaClipSetPosition(Object aOMedia, int aNPosition) {
		if (m_oPlayer == null) {
			return -1;
		}
		try {
			// MediaPlayer takes the position in milliseconds; 0 is returned even when seeking
			// fails.
			m_oPlayer.seekTo(aNPosition);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}

	
	public void mdaClipSetVolume(Object aOMedia, int aNReadVolume) {
		// The same-value check compares against the value mdaSetVolume also stores, so a clip
		// volume equal to the last master volume is skipped; m_systemCurrentStreamVolume is not
		// changed here.
		if (m_oAudioManager != null) {
			// 判断volume是否需要设置
			// WIPI里面如果重复连续的设置相同的volume,此函数将所有wipivolume值传入，直接在其中做限制
			if (m_currentWIPIVolume != aNReadVolume) {
				// 根据当前系统默认的音量值，来计算我们实际需要设置的音量。

				m_currentWIPIVolume = aNReadVolume;
				// Scales against the current system level (the level set by mdaSetVolume and
				// volumeUp/Down, not the stream that an earlier clip volume lowered), not the system
				// maximum. With a level of 10 and a WIPI value at half of nMaxWipiVolume, the result
				// is 5.
				int SetVolume = (aNReadVolume * m_systemCurrentStreamVolume)
						/ Define.nMaxWipiVolume;
				// 设置音量值

				m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						SetVolume, AudioManager.FLAG_VIBRATE | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		}
	}

	
	public int mdaClipGetVolume(Object aOMedia) {
		return m_currentWIPIVolume;
	}

	
	public int mdaGetDefaultVolume(int aType) {
		Log.d("Jlet.java", "mdaGetDefaultVolume()");
		return -1;
	}

	
	public boolean mdaGetMuteState(int aNType) {

		return m_bMuteState;
	}

	
	public int mdaPause(Object aOMedia) {
		if (m_oPlayer == null) {
			return -1;
		}
		try {
			m_oPlayer.pause();
			// Code 4 is sent only after pause succeeds; a failure returns 0 with no notice.
			mJlet.mediaClet(4);
		} catch (Exception e) {
			Log.e("mdaPause", e.toString());
			return 0;
		}
		return 0;
	}

	
	public int mdaPlay(Object aOMedia, boolean bRepeat) {
		if (m_oPlayer == null) {
			Log.d("mdaPlay", "m_oPlayer is null");
			return -1;
		}
		// Muted playback returns success without starting or notifying.
		if(m_bMuteState)
		{
			return 0;
		}
		try 
		{			
			// Looping must be set before start so a repeated clip restarts on completion instead
			// of firing the completion listener.
			m_oPlayer.setLooping(bRepeat);
			m_oPlayer.start();
			mJlet.mediaClet(2);
		}catch(IllegalStateException e)
		 {
			Log.e("mdaPlay", e.toString());
			mJlet.mediaClet(-1);
			return -1;
		 } catch (Exception e) 
		 {
			Log.e("mdaPlay", e.toString());
			mJlet.mediaClet(-1);
			return -1;
		}
		
		return 0;
	}

	
	public int mdaRecord(Object aOMedia) {
		
		// Only notifies the Jlet with code 6; nothing is recorded.
		mJlet.mediaClet(6);
		return 0;
	}

	
	public int mdaResume(Object aOMedia) {
		if (m_oPlayer == null) {
			return -1;
		}
		if(m_bMuteState)
		{
			return 0;
		}
		try {
			m_oPlayer.start();
			mJlet.mediaClet(5);
		} catch (Exception e) {
			Log.e("mdaResume", e.toString());
			return 0;
		}
		return 0;
	}

	
	public int mdaSetDefaultVolume(int aNType, int aVolume) {
		Log.d("Jlet.java", "mdaSetDefaultVolume()");
		return -1;
	}

	
	public int mdaSetMuteState(int aNType, boolean aMute_status) {
		if(m_oAudioManager == null)
		{
			return -1;
		}
		else
		{
			// Mutes the stream and records the flag that mdaPlay, mdaResume and mdaSetVolume
			// check.
			m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, aMute_status);
			m_bMuteState = aMute_status;
		}
		return 0;
	}

	
	public void mdaSetVolume(int aNReadVolume) {
		if (m_oAudioManager != null && m_bMuteState == false) {
			// Out-of-range values are ignored without notice.
			if(aNReadVolume >= 0 && aNReadVolume <= Define.nMaxWipiVolume)
			{
				m_currentWIPIVolume = aNReadVolume;

				//转换Wipi音量到系统音量
				m_systemCurrentStreamVolume = convertSystemVolume(aNReadVolume);
				m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						m_systemCurrentStreamVolume, AudioManager.FLAG_VIBRATE
							| AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

				Log.d("", "wipiVolume:"+aNReadVolume+" SystemVolume:"+m_systemCurrentStreamVolume);

			}

		}
	}
	

	public int mdaGetVolume() {
		return m_currentWIPIVolume;
	}

	/**
	 * Only logs; the watermark is not stored.
	 */
	public void mdaSetWaterMark(Object aOMedia, int aWaterMark) {
		Log.d("Jlet.java", "mdaGetDefaultVolume()");
	}

	
	public int mdaStop(Object aOMedia) {
		if (m_oPlayer == null) 
		{
			return -1;
		}
		try {
			// After stop, MediaPlayer needs a new prepare, so mdaPlay or mdaResume fails until a
			// create or put reloads the clip.
			m_oPlayer.stop();
			mJlet.mediaClet(3);
		} catch (Exception e) {
			Log.e("mdaStop", e.toString());
			return 0;
		}
		return 0;
	}

	
	public void mdaVibrator(int aVibrate, int nDuration) {
		// The duration is in milliseconds; the vibrator must have been supplied to initJletMedia.
		if (aVibrate > 0) {
			m_vibrator.vibrate(nDuration);
		}

	}

	
	public void release() {
		if (m_oPlayer != null) {
			m_oPlayer.release();
			m_oPlayer = null;
		}

		if (m_oAudioManager != null) {
			m_oAudioManager = null;
		}

		// Only the reference is dropped; the file itself is removed by mdaClipFree or replaced by
		// the next put.
		if (m_oTempFile != null) {
			m_oTempFile = null;
		}

		if (m_oFileOS != null) {
			try {
				m_oFileOS.close();
				m_oFileOS = null;
			} catch (Exception e) {
			}

		}

		if (m_oFileIS != null) {
			try {
				m_oFileIS.close();
				m_oFileIS = null;

			} catch (Exception e) {
			}
		}

		if (m_oChannel != null) {
			m_oChannel = null;
		}

		if (m_oFD != null) {
			m_oFD = null;
		}
		// A later initJletMedia creates a new player and restores the path, but m_StartVolumeFlag
		// stays 1, so the system volume is not read again.
		m_MediaCachePath = null;
	}

	// 将系统音量值转换成WIPI规定的音量值

	public static int convertWipiVolume(int systemCurrentVolume) {

		// Truncates: with a maximum of 15 and a level of 10 the result is two thirds of
		// nMaxWipiVolume, rounded down.
		float rate = systemCurrentVolume / (float) m_systemMaxVolume;

		return (int) (Define.nMaxWipiVolume * rate);

	}

	// 将WIPI音量值转换成系统的音量值

	public int convertSystemVolume(int wipiVolume) {
		float rate = ((float) wipiVolume) / Define.nMaxWipiVolume;

		return (int) ((m_systemMaxVolume * rate) + 0.5);

	}
	/**
	 * Steps the stored level down by one, stopping at 0, then reapplies it through the WIPI scale,
	 * so mdaSetVolume may round it to a nearby level; it returns true whenever an audio manager is
	 * set, even while muted.
	 */
	public boolean volumeDown()
	{
		if(m_oAudioManager != null)
		{
			if(m_systemCurrentStreamVolume > 0)
				m_systemCurrentStreamVolume --;
			mdaSetVolume(convertWipiVolume(m_systemCurrentStreamVolume));
			return true;
		}
		return false;
	}
	
	/**
	 * Mirrors volumeDown, stopping at the stream maximum instead of 0.
	 */
	public boolean volumeUp()
	{
		if(m_oAudioManager != null)
		{
			if(m_systemCurrentStreamVolume < m_systemMaxVolume)
				m_systemCurrentStreamVolume ++;
			mdaSetVolume(convertWipiVolume(m_systemCurrentStreamVolume));
			return true;
		}
		return false;
	}
}
