/*
 * Maps the media calls of the IJletMedia interface onto Android audio, volume and vibration
 * services. mdaClipCreate builds an EzClipObject2 that holds an IEzAudio backend: EzMediaPool for
 * the "Draroren_BGM" type and EzSoundPool2 for any other type. The clip is kept in m_ClipList.
 * initJletMedia must run first to supply the AudioManager, the vibrator and the cache directory.
 * After that, mdaClipPutData writes sound bytes to a keyed cache file, and play, pause, resume and
 * stop act on that key and report to the Jlet through mediaClet codes. release frees the clips,
 * deletes the cache files and restores the music volume captured at the first init. A WIPI volume
 * from 0 to Define.nMaxWipiVolume is scaled onto m_systemCurrentVolume, which volumeUp and
 * volumeDown move.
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

public class JletMediaSoundPool2 implements IJletMedia {
	private final static String				TAG	    = "[JletMediaSoundPool2.java]";

	private Vibrator						m_vibrator;
	private AudioManager					m_oAudioManager;
	private Jlet							m_Jlet;
	/**
	 * Set from the ringer mode at the first init and later by mdaSetMuteState; while it is true,
	 * play, resume, vibrate and both volume setters return without acting.
	 */
	private boolean							m_bMuteState;
	private int								m_StartVolumeFlag;
	/**
	 * Last WIPI volume a setter accepted, or -1 until one is accepted; both getters return this
	 * shared value, not a per-clip value.
	 */
	private int 							m_currentWIPIVolume; 
	private int 							m_systemMaxVolume;	  
	/**
	 * Base system level that WIPI volumes are scaled onto; volumeUp and volumeDown keep it within
	 * 0..m_systemMaxVolume.
	 */
	private int 							m_systemCurrentVolume;
	private int 							m_systemBackupVolume;
	private ArrayList<EzClipObject2>		m_ClipList	= null;

	private final static String 		MEDIA_CACHE_FILE_EXT = ".media.cache";
	private String 						m_mediaCachePath = null;
	
	/**
	 * The AudioManager stays null until initJletMedia runs, so until then mdaSetMuteState returns
	 * -1, volumeUp and volumeDown return false, and mdaSetVolume returns without acting.
	 */
	public JletMediaSoundPool2(Jlet oJlet) {
		m_vibrator = null;
		m_oAudioManager = null;
		m_Jlet = null;
		m_bMuteState = false;
		m_StartVolumeFlag = 0;
		m_currentWIPIVolume = -1;
		m_systemMaxVolume = -1;    
		m_systemCurrentVolume = -1;
		m_systemBackupVolume = -1;
		
		m_Jlet = oJlet;
		m_bMuteState = false;
		m_ClipList = new ArrayList<EzClipObject2>();
	}
	
	@Override
	protected void finalize() throws Throwable {
		m_vibrator = null;
		if(m_oAudioManager != null){
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_systemBackupVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			m_oAudioManager = null;
		}
		m_Jlet = null;
		m_ClipList = null;
		m_mediaCachePath = null;
		super.finalize();
	}
	
	public void initJletMedia(AudioManager am, Vibrator vibrator, String mediaCachePath) {
		m_oAudioManager = am;
		m_vibrator = vibrator;
		m_mediaCachePath = mediaCachePath;
		// The flag captures the system volume only on the first init, so m_systemBackupVolume
		// keeps the level from before this class changed anything. Release and finalize restore
		// that level.
		if(m_StartVolumeFlag == 0) {
			m_systemMaxVolume = m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);    	
			m_systemCurrentVolume = m_oAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_systemBackupVolume = m_systemCurrentVolume;
			m_StartVolumeFlag = 1;
			if(m_oAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				m_bMuteState = false;
			} else {
				m_bMuteState = true;
			}
		}
		Log.d(TAG, "[initJletMedia]");
	}

	public int mdaClipAvailableDataSize(Object aOMediaClip) {
		Log.d(TAG, "[mdaClipAvailableDataSize]");
		return -1;
	}
	
	/**
	 * The type is trimmed only for the backend choice, and the clip stores it untrimmed: "
	 * Draroren_BGM " gets an EzMediaPool, but mdaClipGetType reports the type with its spaces.
	 */
	public Object mdaClipCreate(String type, int bufSize) {
		IEzAudio espSoundPool = null;
		EzClipObject2 clip = new EzClipObject2();
		
		String aStrType = type.trim();
		
		// background music is played through a media player, effects through a sound pool
		if (aStrType.equals("Draroren_BGM")) {
			espSoundPool = new EzMediaPool();
		} else {
			espSoundPool = new EzSoundPool2();
		}
		
		clip.setType(type);
		clip.setBufferSize(bufSize);
		
		// The index is the list size at creation time, so after clips A(0) and B(1) exist and A is
		// freed, the next clip also gets index 1.
		int nIndex = m_ClipList.size();
		clip.setIndex(nIndex);
		
		espSoundPool.initSounds(m_oAudioManager);
		clip.setSoundPool(espSoundPool);
		
		m_ClipList.add(nIndex, clip);
		Log.d(TAG, "[mdaClipCreate] m_ClipList.size="+m_ClipList.size());
		return clip;
	}
	
	public Object mdaClipCreateFile(String mType, String clipFileName) {
		Log.d(TAG, "[mdaClipCreateFile]");
		return null;
	}
	
	public Object mdaClipCreateResourceID(String aStrType, int aNResourceID) {
		Log.d(TAG, "[mdaClipCreateResourceID]");
		return null;
	}
	
	public Object mdaClipCreateURL(String mType, String url) {
		Log.d(TAG, "[mdaClipCreateURL]");
		return null;
	}
	
	/**
	 * Clears the clip's backend state and then drops it from the list; an argument of another type
	 * is ignored, and 0 is returned either way.
	 */
	public int mdaClipFree(Object oMediaclip) {
		if (oMediaclip instanceof EzClipObject2) {
			EzClipObject2 clip = (EzClipObject2)oMediaclip;
			clip.clear();
			m_ClipList.remove(clip);
		}
		Log.d(TAG, "[mdaClipFree]");
		return 0;
	}

	public int mdaClipGetData(Object oMediaClip, byte[] aByBuff, int nFlags){
		Log.d(TAG, "[mdaClipGetData]");
		return -1;
	}
	
	/**
	 * Returns -1 when there is no type, and -18 when nVmFlag is smaller than the type's character
	 * count. For "wav", nVmFlag 2 gives -18, while 3 copies three bytes in the default charset
	 * with no terminator and returns 0.
	 */
	public int mdaClipGetType(Object oMediaClip, byte[] pBuf, int nVmFlag) {
		int nRet = 0;
		String type = null;
		if (oMediaClip instanceof EzClipObject2) {
			EzClipObject2 clip = (EzClipObject2)oMediaClip;
			type = clip.getType();
		}
		if(type == null){
			nRet = -1;
		} else {
			if(nVmFlag < type.length()){
				nRet = -18;
			} else {
				byte[] data = type.getBytes();
				for (int i = 0; i < data.length; i++) {
					pBuf[i] = data[i];
				}
				Log.d(TAG, "[mdaClipGetType] type="+type);
			}
		}
		return nRet;
	}

	/**
	 * The key is the checksum plus the buffer capacity: checksum 1000 with a 4096-byte buffer
	 * gives key 5096 and the file <cache>/5096.media.cache. If the backend already holds that key,
	 * nothing is written. Any exception returns -1; otherwise the capacity is returned.
	 */
	public int mdaClipPutData(Object oEzMediaClip, ByteBuffer aOByteBuffer, int nCheckSum) {
		EzClipObject2 	clip 		= null; 
		IEzAudio 		espSoundPool = null;
		if (oEzMediaClip instanceof EzClipObject2) {
			clip = (EzClipObject2)oEzMediaClip;
			espSoundPool = clip.getSoundPool();
		}
		int nSize = aOByteBuffer.capacity();
		int nKey = nCheckSum + nSize;
		try {
			// the data is written to a cache file once per key and loaded from there
			if (!espSoundPool.contain(nKey)) {
				String filename = m_mediaCachePath+"/"+nKey+MEDIA_CACHE_FILE_EXT;
				File file = new File(filename);
				try (FileOutputStream fos = new FileOutputStream(file)) {
					FileChannel fc = fos.getChannel();
					// The channel writes from the buffer's current position to its limit and
					// advances the position, while the key and the return value both use the
					// capacity.
					fc.write(aOByteBuffer);
					fc.close();
					fos.flush();
					fos.close();
				}
				espSoundPool.addSound(nKey, filename);
				clip.setFilename(filename);
			}
			// The key is set even when the data was already cached, so two clips given identical
			// bytes share one key and one loaded sound.
			clip.setKey(nKey);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		Log.d(TAG, "[mdaClipPutData] resourceId="+nCheckSum+" buffersize="+aOByteBuffer.capacity());
		return aOByteBuffer.capacity();
	}
	
	public int mdaClipPutDataByFile(Object oMediaClip, byte[] aByFileName, int offset, int nSize) {
		Log.d(TAG, "[mdaClipPutDataByFile]");
		return -1;
	}
		
	/**
	 * Returns -9 when no data was ever put (key -1); otherwise it clears the clip and returns 0,
	 * as it also does for an argument of another type.
	 */
	public int mdaClipClearData(Object mediaclip) {
		EzClipObject2 clip;
		int nKey = 0;
		try {
			if (mediaclip instanceof EzClipObject2) {
				clip = (EzClipObject2)mediaclip;
				nKey = clip.getKey();
				if (nKey == -1)
					return -9;
				if (clip != null) {
					clip.clear();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[mdaClipClearData] key="+nKey);
		return 0;
	}

	public int mdaClipPutFreqToneData(Object mediaclip, int hfreq[], int lfreq[], int duration, int nTempofactor) {
		Log.d(TAG, "[mdaClipPutFreqToneData]");
		return -1;
	}

	public int mdaClipPutToneData(Object mediaclip, int tone, int nDuration, int nTempofactor) {
		Log.d(TAG, "[mdaClipPutToneData]");
		return -1;
	}
		
	public int mdaClipSetPosition(Object mediaclip, int ms) {
		Log.d(TAG, "[mdaClipSetPosition]");
		return -1;
	}

	/**
	 * The clip's own volume is stored even when muted or out of range; the shared music stream
	 * changes only under the same rules as mdaSetVolume.
	 */
	public void mdaClipSetVolume(Object oMediaClip, int nWipiVolume) {
		Log.d(TAG, "[mdaClipSetVolume()] Start");
		if (oMediaClip instanceof EzClipObject2) {
			EzClipObject2 clip = (EzClipObject2)oMediaClip;
			clip.setVolume(nWipiVolume);
		}
		if(m_oAudioManager != null && !m_bMuteState) {
			if(nWipiVolume < 0 || nWipiVolume > Define.nMaxWipiVolume) {
				return;
			}
			int   nStreamVolume = 0;
			if(m_currentWIPIVolume != nWipiVolume) {
				m_currentWIPIVolume = nWipiVolume;
				nStreamVolume = convertSystemVolume(m_currentWIPIVolume);
				m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_VIBRATE);
			}
			Log.d(TAG, "[mdaClipSetVolume()] End [_nWipiVolume:"+nWipiVolume+"]" + "[nStreamVolume:" + nStreamVolume+", _nWipiVolume:"+nWipiVolume+"]");
		}
	}
	
	public int mdaClipGetVolume(Object oMediaClip){
		Log.d(TAG, "[mdaClipGetVolume()] Start");
		return m_currentWIPIVolume;
	}

	public int mdaGetDefaultVolume(int nParam) {
		Log.d(TAG, "[mdaGetDefaultVolume]");
		return -1;
	}
		
	public boolean mdaGetMuteState(int nParam) {
		Log.d(TAG, "[mdaGetMuteState]");
		return m_bMuteState;
	}
	
	/**
	 * Pauses the clip's key and sends code 4 to the Jlet; returns -9 for a clip without data, and
	 * any exception is only logged, so the result is still 0.
	 */
	public int mdaPause(Object mediaclip) {
		EzClipObject2 clip;
		IEzAudio espSoundPool = null;
		int nKey = 0;
		try {
			if (mediaclip instanceof EzClipObject2) {
				clip = (EzClipObject2)mediaclip;
				nKey = clip.getKey();
				if (nKey == -1)
					return -9;
				espSoundPool = clip.getSoundPool();
			}
			espSoundPool.pause(nKey);
			m_Jlet.mediaClet(4);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "[mdaPause]");
		return 0;
	}
	
	/**
	 * While muted, this returns 0 without resuming; otherwise it resumes the key and sends code 5.
	 */
	public int mdaResume(Object oMediaClip) {
		if(m_bMuteState){
			return 0;
		}
		EzClipObject2 clip;
		IEzAudio espSoundPool = null;
		int nKey = 0;
		try {
			if (oMediaClip instanceof EzClipObject2) {
				clip = (EzClipObject2)oMediaClip;
				nKey = clip.getKey();
				if (nKey == -1)
					return -9;
				espSoundPool = clip.getSoundPool();
			}
			espSoundPool.resume(nKey);
			m_Jlet.mediaClet(5);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "[mdaResume]");
		return 0;
	}
	
	/**
	 * Plays only when the backend holds the key, choosing looped or single playback from bLoop,
	 * and sends code 2 only then. Exceptions here return -1, while pause, resume and stop still
	 * return 0.
	 */
	public int mdaPlay(Object oMediaClip, boolean bLoop) {		
		if(m_bMuteState){
			return 0;
		}
		Log.d(TAG, "[mdaPlay()][clip:"+oMediaClip+", repeat:"+bLoop+"]");
		try {
			IEzAudio espSoundPool = null;
			EzClipObject2 clip = null;
			int nKey = 0;
			if (oMediaClip instanceof EzClipObject2) {
				clip = (EzClipObject2)oMediaClip;
				nKey = clip.getKey();
				if (nKey == -1)
					return -9;
				espSoundPool = clip.getSoundPool();
			}
			if (espSoundPool.contain(nKey)) {
				if(bLoop){
					espSoundPool.playSoundLooped(nKey);
				} else {
					espSoundPool.playSound(nKey);
				}
				m_Jlet.mediaClet(2);
			}
			Log.d(TAG, "[mdaPlay()] key="+nKey);
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
		
	/**
	 * Only sends code 6 to the Jlet and returns 0; the clip is not touched.
	 */
	public int mdaRecord(Object mediaclip) {
		m_Jlet.mediaClet(6);
		Log.d(TAG, "[mdaRecord]");
		return 0;
	}

	public int mdaSetDefaultVolume(int nParam, int vol) {
		Log.d(TAG, "[mdaSetDefaultVolume]");
		return -1;
	}

	/**
	 * Mutes or unmutes the music stream and records the state, which then gates play, resume,
	 * vibration and the volume setters.
	 */
	public int mdaSetMuteState(int nParam, boolean arg) {
		if(m_oAudioManager == null){
			return -1;
		}
		m_oAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, arg);
		m_bMuteState = arg;
		Log.d(TAG, "[mdaSetMuteState]");
		return 0;
	}

	/**
	 * With a maximum of 5 and a system level of 15, WIPI 3 sets the stream to 9 (see
	 * convertSystemVolume).
	 */
	public void mdaSetVolume(int nWipiVolume) {
		Log.d(TAG, "[mdaSetVolume()] Start");
		if(m_oAudioManager == null || m_bMuteState) {
			return;
		}	
		if(nWipiVolume < 0 || nWipiVolume > Define.nMaxWipiVolume) {
			return;
		}
		// An unchanged WIPI value skips the system call, so a stream level changed elsewhere is
		// not reapplied until a different value arrives.
		if(m_currentWIPIVolume != nWipiVolume) {
			m_currentWIPIVolume = nWipiVolume;
			int nStreamVolume = convertSystemVolume(m_currentWIPIVolume);
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_VIBRATE);
		}
		Log.d(TAG, "[mdaSetVolume()] End");
	}

	public int mdaGetVolume() {
		Log.d(TAG, "[mdaGetVolume()] Start");
		return m_currentWIPIVolume;
	}
	
	public void mdaSetWaterMark(Object clip, int value) {
		Log.d(TAG, "[mdaSetWaterMark]");
	}
	
	/**
	 * A null clip returns -9; code 3 is sent only when the backend reports that something was
	 * stopped.
	 */
	public int mdaStop(Object aOMediaClip) {
		if (aOMediaClip == null)
			return -9;
		
		int nKey = 0;
		IEzAudio espSoundPool = null;

		try {
			if (aOMediaClip instanceof EzClipObject2) {
				EzClipObject2 clip = (EzClipObject2) aOMediaClip;
				nKey = clip.getKey();

				if (nKey == -1)
					return -9;

				espSoundPool = clip.getSoundPool();
			}

			if (espSoundPool.stop(nKey)) {
				m_Jlet.mediaClet(3);
			}
			
			Log.d(TAG, "[mdaStop] key="+ nKey);
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return 0;
	}
	
	/**
	 * A positive onoff vibrates for nTimeout milliseconds; zero or a negative value does nothing
	 * and does not cancel a running vibration.
	 */
	public void mdaVibrator(int onoff, int nTimeout) {
		if(m_bMuteState){
			return;
		}
		if(onoff > 0){
			m_vibrator.vibrate(nTimeout);
		}
		Log.d(TAG, "[mdaVibrator]");
	}
	
	/**
	 * The clips are released first, and the cache files are deleted while m_mediaCachePath is
	 * still set, because it is set to null afterwards. Setting the AudioManager to null after
	 * restoring the volume keeps finalize from restoring it again.
	 */
	public void release() {
		if(m_ClipList != null) {
			for(EzClipObject2 clip:m_ClipList) {
				clip.clear();
				clip.ecoRelease();
			}
			m_ClipList.clear();
			m_ClipList.removeAll(m_ClipList);
			m_ClipList = null;
		}
		
		clearCacheFiles();
		
		m_vibrator = null;
		if(m_oAudioManager != null){
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_systemBackupVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			m_oAudioManager = null;
		}
		m_Jlet = null;
		m_mediaCachePath = null;
		
		Log.d(TAG, "[release]");
	}
	
	/**
	 * Deletes every entry whose name contains the cache extension, including files left by earlier
	 * runs in the same directory; an error on one file is logged, and the loop goes on to the
	 * next.
	 */
	private void clearCacheFiles() {
		String path = m_mediaCachePath;
		if (path == null) {
			return;
		}
		File dir = new File(path);
		try {
			String[] list = dir.list();
			if (list != null) {
				for(int i=0; i<list.length; i++) {
					try {
						String filename = list[i];
						File f = new File(path+"/"+filename);
						if(filename.contains(MEDIA_CACHE_FILE_EXT) && f.exists()) {
							f.delete();
						}
					} catch (SecurityException e) {
						Log.e(TAG, e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[clearFiles] Cache Path="+path);
	}
	
	// scales a WIPI volume (0..Define.nMaxWipiVolume) to the current system stream volume
	public int  convertSystemVolume(int nWipiVolume) {
		// For example, 3 / 5 gives 0.6, so 15 * 0.6 + 0.5 = 9.5, which is truncated to 9; adding
		// 0.5 before the cast rounds to the nearest level.
		float temp = (float)nWipiVolume / Define.nMaxWipiVolume;
		return (int)(m_systemCurrentVolume * temp + 0.5);
	}
	
	/**
	 * Stops at 0, but still pushes the level with the system UI shown and returns true. It shifts
	 * the base for later WIPI scaling without reapplying the current WIPI volume.
	 */
	public boolean volumeDown() {
		if (m_oAudioManager != null) {
			if(m_systemCurrentVolume > 0) {
				m_systemCurrentVolume--;
			}
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_systemCurrentVolume, AudioManager.FLAG_SHOW_UI);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stops at m_systemMaxVolume, still pushes the level with the system UI shown, and returns
	 * true; it returns false only before initJletMedia.
	 */
	public boolean volumeUp() {
		if (m_oAudioManager != null) {
			if(m_systemCurrentVolume < m_systemMaxVolume) {
				m_systemCurrentVolume++;
			}
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_systemCurrentVolume, AudioManager.FLAG_SHOW_UI);
			return true;
		} else {
			return false;
		}
	}
}
