/*
 * Plays media clips through one shared sound pool and maps a WIPI-style volume scale onto the
 * Android music stream. initJletMedia must run first: it stores the audio manager, vibrator and
 * cache path, records the stream's maximum and starting level, and creates the pool. A clip is
 * created into a list, then mdaClipPutData writes its byte buffer to a cache file registered in
 * the pool under a key. Play, pause, resume and stop act on that key and also notify the Jlet.
 * Volume is tracked on both scales, and the starting stream level is put back on release or
 * finalization.
 */
package com.draroren.media;

import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;

import com.draroren.jlet.Jlet;
import com.draroren.spec.Define;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/** 미디어기능 구현체(SoundPool 사용)<br>
 SoundPool 으로 구현할 기능은 아래와 같다.<br>
 1. Vibrator : 구현완료<br>
 2. pause   : 구현완료<br>
 3. play    : 구현완료<br>
 4. record  : 미구현<br>
 5. resume  : 구현완료<br>
 6. stop    : 구현완료<br>
 7. volume  : 구현완료<br>
 8. vibrator : 구현완료<br> 
 */
public class JletMediaSoundPool implements IJletMedia {

	// Constant---------------------------------------------------------------------------------------------------------------------------------------
	private static final String TAG = "JletMediaSoundPool";

	/**
	 * Marks the files written by mdaClipPutData, so clearCacheFiles deletes only names containing
	 * this suffix from the cache directory.
	 */
	private static final String MEDIA_CACHE_FILE_EXT = ".media.cache";

	// Field------------------------------------------------------------------------------------------------------------------------------------------
	/** 하이드웨어 진동제어용 객체 */
	private Vibrator m_vibrator = null;
	/** 오디오 매니저 */
	private AudioManager m_oAudioManager = null;
	/** Jlet객체용 */
	private Jlet m_Jlet = null;
	/** 뮤트 상태 */
	private boolean m_bMuteState = false;
	// WIPI volume 초기화 여부
	private int m_StartVolumeFlag = 0;
	/** 현재 wipi voume ( 0 ~ Define.nMaxWipiVolume ) */
	private int m_currentWIPIVolume = -1;
	/** 시스템 볼륨의 최대값 */
	private int m_systemMaxVolume = -1;
	/** 시스템 볼륨의 현재값 */
	private int m_systemCurrentVolume = -1;
	/** 시스템 볼륨의 원래값 */
	private int m_systemBackupVolume = -1;
	/** Sound Pool */
	private EzSoundPool m_SoundPool = null;
	/** Media Clip Object List */
	private ArrayList<EzClipObject> m_ClipList = null;
	/** Media Cache Path */
	private String m_mediaCachePath = null;

	// Constructor------------------------------------------------------------------------------------------------------------------------------------
	public JletMediaSoundPool(Jlet aJlet) {
		// Only the Jlet, mute flag and an empty clip list are set here; the pool, audio manager
		// and volume range stay unset until initJletMedia, so that call must come before any clip,
		// playback or volume method.
		m_Jlet = aJlet;
		m_bMuteState = false;
		m_ClipList = new ArrayList<EzClipObject>();
	}

	// Method-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable {
		// Puts the music stream back to the level saved by the first initJletMedia call, unless
		// release already cleared the audio manager.
		m_vibrator = null;
		if (m_oAudioManager != null) {
			m_oAudioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC,
							m_systemBackupVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			m_oAudioManager = null;
		}
		m_Jlet = null;
		m_SoundPool = null;
		m_ClipList = null;
		m_mediaCachePath = null;
		super.finalize();
	}

	@Override
	public void initJletMedia(AudioManager aOAudioManager, Vibrator aOVibrator,
			String aStrCachePath) {
		m_oAudioManager = aOAudioManager;
		m_vibrator = aOVibrator;
		m_mediaCachePath = aStrCachePath;
		
		// The flag lets only the first call capture the stream range and starting level, so later
		// calls keep the original backup used by release.
		if (m_StartVolumeFlag == 0) {
			m_systemMaxVolume = m_oAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 시스템의 볼륨 최대값
			m_systemCurrentVolume = m_oAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC); // 시스템의 볼륨 현재값
			m_systemBackupVolume = m_systemCurrentVolume;
			m_StartVolumeFlag = 1;
			
			if ( m_oAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
				// Round-trips the current level through the WIPI scale, which also sets
				// m_currentWIPIVolume and may move the stream; e.g. with max 15, level 8 and a
				// WIPI maximum of 5, 8/15*5 truncates to 2 and 2 converts back to 6.
				mdaSetVolume(convertWipiVolume(m_systemCurrentVolume));
				
				// The mute flag also makes mdaPlay and mdaResume return 0 without sound and makes
				// mdaSetVolume ignore calls.
				m_bMuteState = false;
			} else {
				// 무음모드시 음악재생은 무시합니다.
				m_bMuteState = true;
			}
		}

		// The pool is created once; repeat calls keep it and the sounds of the clips in use.
		if (m_SoundPool == null) {
			m_SoundPool = new EzSoundPool();
		}

		Log.d(TAG, "[initJletMedia]");
	}

	@Override
	public int mdaClipAvailableDataSize(Object aClipObject) {
			Log.d(TAG, "[mdaClipAvailableDataSize]");
		return -1;
	}

	@Override
	public int mdaClipClearData(Object aClipObject) {
		// Stays 0 for a non-clip argument, which is then logged and still answered with 0.
		int key = 0;
		try {
			if (aClipObject instanceof EzClipObject) {
				EzClipObject clipObj = (EzClipObject) aClipObject;
				key = clipObj.getKey();

				if (key != -1) {
					if (clipObj != null) {
						clipObj.clear();
					}
				} else {
					return -9; // ERROR_INVALID_PARAM
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[mdaClipClearData] key=" + key);
		return 0;
	}

	@Override
	public Object mdaClipCreate(String aStrType, int aNByteSize) {
		// A new clip holds only its type and byte size; its pool key is set later by
		// mdaClipPutData.
		EzClipObject clip = new EzClipObject();
		// The index is the list size before adding, so it equals the clip's position at creation.
		int index = m_ClipList.size();
		clip.setIndex(index);
		clip.setType(aStrType);
		clip.setBufferSize(aNByteSize);

		m_ClipList.add(index, clip);

		// The first clip starts the pool that all clips share.
		if (index == 0) {
			m_SoundPool.initSounds(m_oAudioManager);
		}

		Log.d(TAG, "[mdaClipCreate] m_ClipList.size=" + m_ClipList.size());

		return clip;
	}

	@Override
	public Object mdaClipCreateFile(String aStrType, String aStrFileName) {
			Log.d(TAG, "[mdaClipCreateFile]");
		return null;
	}

	@Override
	public Object mdaClipCreateResourceID(String aStrType, int aNResourceID) {
		Log.d(TAG, "[mdaClipCreateResourceID]");
		return null;
	}

	@Override
	public Object mdaClipCreateURL(String aStrType, String aStrURL) {
			Log.d(TAG, "[mdaClipCreateURL]");
		return null;
	}

	@Override
	public int mdaClipFree(Object aClipObject) {

		if (aClipObject instanceof EzClipObject) {
			EzClipObject clipObj = (EzClipObject) aClipObject;
			// Removal matches by equality, so an object not in the list leaves it unchanged but
			// still reaches the emptiness check below.
			m_ClipList.remove(clipObj);
		}

		// The shared pool is released with the last clip.
		if (m_ClipList.isEmpty()) {
			m_SoundPool.release();
		}
		
		Log.d(TAG, "[mdaClipFree]");
		return 0;
	}

	@Override
	public int mdaClipGetData(Object aClipObject, byte[] aData, int aNMaxBytes) {
			Log.d(TAG, "[mdaClipGetData]");
		return -1;
	}

	@Override
	public int mdaClipGetType(Object aClipObject, byte[] aType, int aNMaxBytes) {
		String type = null;

		if (aClipObject instanceof EzClipObject) {
			EzClipObject clipObj = (EzClipObject) aClipObject;
			type = clipObj.getType();
		}

		if (type == null) {
			return -1; // GENERAL_ERROR
		} else {
			// Bytes come from the platform default charset, and no terminator is written; e.g.
			// type "wav" into an 8-byte buffer copies 3 bytes and leaves the rest as passed.
			if (aNMaxBytes >= type.length()) {
				byte[] bytes = type.getBytes();
				for (int i = 0; i < bytes.length; i++) {
					aType[i] = bytes[i];
				}

				Log.d(TAG, "[mdaClipGetType] type=" + type);
				return 0;
			} else {
				return -18; // ERROR_BUFFER_OVERFLOW
			}
		}
	}

	@Override
	public int mdaClipPutData(Object aClipObject, ByteBuffer aOByteBuffer, int aNResourceId) {
		EzClipObject clipObj = null;

		if (aClipObject instanceof EzClipObject) {
			clipObj = (EzClipObject) aClipObject;
		}

		// The key is resource id plus buffer capacity, so the same resource at the same size maps
		// to one pooled sound; e.g. id 100 with 2048 bytes gives key 2148 and file
		// <cache>/2148.media.cache.
		int bufferSize = aOByteBuffer.capacity();
		int key = aNResourceId + bufferSize;

		try {
			// Only a key not yet in the pool writes a file and registers it, so repeated puts of
			// the same data reuse the first file.
			if (!m_SoundPool.contain(key)) {

				String fileName = m_mediaCachePath + "/" + key + MEDIA_CACHE_FILE_EXT;

				// 버퍼를 파일로 저장한다.
				try (FileOutputStream out = new FileOutputStream(new File(fileName))) {
					FileChannel oFileChannel = out.getChannel();

					// Writes the bytes remaining in the buffer, from its position up to its limit.
					oFileChannel.write(aOByteBuffer);

					oFileChannel.close();

					out.flush();
					out.close();
				}

				m_SoundPool.addSound(key, fileName);

				clipObj.setKey(key);
				clipObj.setFilename(fileName);

			}

			// The key is also set when the sound was already cached, so this clip plays the shared
			// sound.
			clipObj.setKey(key);
		} catch (Exception e) {

			e.printStackTrace();
			return -1;
		}

		Log.d(TAG, "[mdaClipPutData] resourceId=" + aNResourceId
				+ " buffersize=" + aOByteBuffer.capacity());
		return 0;
	}

	@Override
	public int mdaClipPutDataByFile(Object aClipObject, byte[] aFile, int aNOffset, int aNLength) {
		Log.d(TAG, "[mdaClipPutDataByFile]");
		return -1;
	}

	@Override
	public int mdaClipPutFreqToneData(Object aClipObject, int[] aFrequencyHigh, 
			int[] aFrequencyLow, int aNDurationMs, int aNVolume) {
		Log.d(TAG, "[mdaClipPutFreqToneData]");
		return -1;
	}

	@Override
	public int mdaClipPutToneData(Object aClipObject, int aNMusicalPitch, int aNDurationMs, int aNVolume) {
		Log.d(TAG, "[mdaClipPutToneData]");
		return -1;
	}

	@Override
	public int mdaClipSetPosition(Object aClipObject, int aNPositionMs) {
		Log.d(TAG, "[mdaClipSetPosition]");
		return -1;
	}

	@Override
	public void mdaClipSetVolume(Object aClipObject, int aNVolume) {
		if (aClipObject instanceof EzClipObject) {
			EzClipObject clipObj = (EzClipObject) aClipObject;
			clipObj.setVolume(aNVolume);
		}

		if (m_oAudioManager != null) {
			int SetVolume = 0;
			// A value equal to the last WIPI volume, whether set here or by mdaSetVolume, skips
			// the stream update.
			if (m_currentWIPIVolume != aNVolume) {
				m_currentWIPIVolume = aNVolume;
				
				// 현재 시스템 볼륨에 WIPI 볼륨 비율을 적용한다: the system level set by mdaSetVolume and
				// volumeUp/Down, not the stream that an earlier clip volume lowered.
				SetVolume = (aNVolume * m_systemCurrentVolume)
						/ Define.nMaxWipiVolume;
				m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						SetVolume, AudioManager.FLAG_VIBRATE
								| AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			Log.d(TAG, "[mdaClipSetVolume]");

		}
	}
	
	@Override
	public int mdaClipGetVolume(Object aClipObject) {
		// Returns the shared WIPI value, not a per-clip volume, so every clip reports the last
		// value set by any clip or mdaSetVolume.
		return m_currentWIPIVolume;
	}

	@Override
	public int mdaGetDefaultVolume(int aNCategoryID) {
		Log.d(TAG, "[mdaGetDefaultVolume]");
		return -1;
	}

	@Override
	public boolean mdaGetMuteState(int aNCategoryID) {
		Log.d(TAG, "[mdaGetMuteState]");
		return m_bMuteState;
	}

	@Override
	public int mdaPause(Object aClipObject) {
		int key = 0;

		try {
			if (aClipObject instanceof EzClipObject) {
				EzClipObject clipObj = (EzClipObject) aClipObject;
				key = clipObj.getKey();

				if (key == -1) {
					return -9; // ERROR_INVALID_PARAM
				}
			}

			// Pauses only a registered key, but the Jlet is notified either way unless an
			// exception is thrown first.
			if (m_SoundPool.contain(key)) {
				m_SoundPool.pause(key);
			} // if end

			m_Jlet.mediaClet(4);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		Log.d(TAG, "[mdaPause]");
		return 0;
	}

	@Override
	public int mdaPlay(Object aClipObject, boolean aIsRepeat) {
		int key = 0;

		// While muted, success is reported with no playback and no Jlet notification.
		if (m_bMuteState) {
			return 0;
		}

		try {
			if (aClipObject instanceof EzClipObject) {
				EzClipObject clipObj = (EzClipObject) aClipObject;

				key = clipObj.getKey();

				if (key == -1) {
					return -9; // ERROR_INVALID_PARAM
				}
			}

			if (m_SoundPool.contain(key)) {

				if (aIsRepeat) {
					m_SoundPool.playSoundLooped(key);
				} else {
					m_SoundPool.playSound(key);
				}
				// The Jlet is notified only when the key was found and playback started.
				m_Jlet.mediaClet(2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1; // GENERAL_ERROR
		}

		Log.d(TAG, "[mdaPlay] key=" + key);
		return 0;
	}

	@Override
	public int mdaRecord(Object aClipObject) {
		// Records nothing; it only notifies the Jlet and reports success.
		m_Jlet.mediaClet(6);
			Log.d(TAG, "[mdaRecord]");
		return 0;
	}

	@Override
	public int mdaResume(Object aClipObject) {

		if (m_bMuteState) {
			return 0;
		}
		int key = 0;

		try {
			if (aClipObject instanceof EzClipObject) {
				EzClipObject clipObj = (EzClipObject) aClipObject;
				key = clipObj.getKey();

				if (key == -1) {
					return -9; // ERROR_INVALID_PARAM
				}
			}

			// Unlike mdaPause, resume is sent without checking that the pool holds the key.
			m_SoundPool.resume(key);
			m_Jlet.mediaClet(5);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "[mdaResume]");
		return 0;
	}

	@Override
	public int mdaSetDefaultVolume(int aNCategoryID, int aNVolume) {
		Log.d(TAG, "[mdaSetDefaultVolume]");
		return -1;
	}

	@Override
	public int mdaSetMuteState(int aNCategoryID, boolean aIsMute) {
		if (m_oAudioManager == null) {
			return -1; // ERROR
		} else {
			// Sets both the stream mute and the flag that blocks mdaPlay, mdaResume and
			// mdaSetVolume.
			m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, aIsMute);
			m_bMuteState = aIsMute;
			Log.d(TAG, "[mdaSetMuteState]");
			return 0; // SUCCESS
		}
	}

	@Override
	public void mdaSetVolume(int aNVolume) {
		// Muted calls and values outside 0 to the WIPI maximum are dropped silently, leaving both
		// volume fields unchanged.
		if (m_oAudioManager != null && !m_bMuteState && aNVolume >= 0 && aNVolume <= Define.nMaxWipiVolume) {
	
			m_currentWIPIVolume = aNVolume;

			// The stored system level comes from the rounded conversion, so volumeUp and
			// volumeDown step from it.
			m_systemCurrentVolume = convertSystemVolume(aNVolume);
				
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					m_systemCurrentVolume, AudioManager.FLAG_VIBRATE
							| AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			Log.d(TAG, "[mdaSetVolume]");
		}
	}
	
	@Override
	public int mdaGetVolume() {
		Log.d(TAG, "[mdaGetVolume] Start");
		return m_currentWIPIVolume;
	}

	@Override
	public void mdaSetWaterMark(Object aClipObject, int aNPercent) {
			Log.d(TAG, "[mdaSetWaterMark]");
	}

	@Override
	public int mdaStop(Object aClipObject) {
		int key = 0;
		// Only a null clip is rejected here; any other non-clip object proceeds with key 0.
		if (aClipObject == null) {
			return -9; // ERROR_INVALID_PARAM
		}

		try {

			if (aClipObject instanceof EzClipObject) {
				EzClipObject clipObj = (EzClipObject) aClipObject;
				key = clipObj.getKey();

				if (key == -1) {
					return -9; // ERROR_INVALID_PARAM
				}
			}

			m_SoundPool.stop(key);
			m_Jlet.mediaClet(3);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "[mdaStop] key=" + key);
		return 0; // SUCCESS
	}

	@Override
	public void mdaVibrator(int aNFlag, int aNTimeInMilliseconds) {
		// Only a positive flag vibrates.
		if (aNFlag > 0) {
			// Needs the vibrator passed to initJletMedia; the duration is passed on as
			// milliseconds.
			m_vibrator.vibrate(aNTimeInMilliseconds);
		}
			Log.d(TAG, "[mdaVibrator]");
	}

	@Override
	public void release() {

		// The pool and list are dropped first, and clearCacheFiles must run before
		// m_mediaCachePath is cleared because it reads that path.
		if (m_SoundPool != null) {
			m_SoundPool.release();
			m_SoundPool = null;
		}

		if (m_ClipList != null) {
			m_ClipList.clear();
			m_ClipList.removeAll(m_ClipList);
			m_ClipList = null;
		}

		clearCacheFiles();

		m_vibrator = null;
		if (m_oAudioManager != null) {
			m_oAudioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC,
							m_systemBackupVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			m_oAudioManager = null;
		}
		m_Jlet = null;
		m_mediaCachePath = null;

		Log.d(TAG, "[release]");
	}

	/** 미디어 캐쉬디렉토리에 저장된 cache파일을 삭제한다(release 시에 동작) */
	private void clearCacheFiles() {
		String path = m_mediaCachePath;
		if (path == null) {
			return;
		}

		File dir = new File(path);
		String[] list;
		try {
			list = dir.list();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					try {
						String filename = list[i];
						File f = new File(path + "/" + filename);

						// Matches the suffix anywhere in the name, not only at its end.
						if (filename.contains(MEDIA_CACHE_FILE_EXT)) {

							if (f.exists()) {
								f.delete();
							}
						}
					} catch (SecurityException se) {
						Log.e(TAG, se.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "[clearFiles] Cache Path=" + path);
	}

	/**
	 * system volume (0-max device) to WIPI Volume ( 0 ~ Define.nMaxWipiVolume )
	 * */
	public int convertWipiVolume(int aSystemVolume) {
		// Truncates toward zero and needs the maximum set by initJletMedia; e.g. level 8 of 15
		// with a WIPI maximum of 5 gives 2.
		float ratio = aSystemVolume / (float) m_systemMaxVolume;

		return (int) (Define.nMaxWipiVolume * ratio);
	}

	/**
	 * WIPI Volume ( 0 ~ Define.nMaxWipiVolume ) to system volume (0-max device)
	 * */
	public int convertSystemVolume(int aWIPIVolume) {
		float ratio = (float) aWIPIVolume / Define.nMaxWipiVolume;
		// Adding 0.5 rounds to the nearest level; e.g. with max 7 and a WIPI maximum of 5, WIPI 3
		// gives 4.2+0.5, so 4, and WIPI 4 gives 5.6+0.5, so 6.
		return (int) ((m_systemMaxVolume * ratio) + 0.5);
	}

	@Override
	public boolean volumeDown() {
		boolean bReturn = false;

		if (m_oAudioManager != null) {
			// The step is made on the system scale, then round-tripped through the WIPI scale;
			// e.g. with max 15 and a WIPI maximum of 5, level 9 drops to 8, becomes WIPI 2, and
			// the stream lands on 6.
			if (m_systemCurrentVolume > 0) {
				m_systemCurrentVolume--;
			}

			mdaSetVolume(convertWipiVolume(m_systemCurrentVolume));
			bReturn = true;
		}

		return bReturn;
	}

	@Override
	public boolean volumeUp() {
		boolean bReturn = false;

		if (m_oAudioManager != null) {
			// The round trip can undo the step; e.g. level 6 rises to 7, 7/15*5 truncates to 2,
			// and 2 converts back to 6. True is still returned, and while muted the raised level
			// is kept but not applied.
			if (m_systemCurrentVolume < m_systemMaxVolume) {
				m_systemCurrentVolume++;
			}

			mdaSetVolume(convertWipiVolume(m_systemCurrentVolume));
			bReturn = true;
		}

		return bReturn;
	}

} // class end
