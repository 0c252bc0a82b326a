/*
 * Holds the same clip settings as EzClipObject plus one IEzAudio player that the clip owns.
 * ecoRelease calls release() on that player and drops the reference, and finalize runs ecoRelease
 * too. clear resets only the type and filename and leaves the player loaded.
 */
package com.draroren.media;

import android.util.Log;

public class EzClipObject2 {

	private static final String TAG = "[EzClipObject2.java]";

	public EzClipObject2() {

		m_nKey = -1;
		m_nIndex = -1;
		m_nVolume = 0;
		m_nBufferSize = 0;
		m_szType = null;
		m_szFilename = null;
		m_ezSoundPool = null;
	}

	protected void finalize() throws Throwable {

		m_szType = null;
		m_szFilename = null;
		ecoRelease();
		super.finalize();
	}

	public int getKey() {
		Log.d(TAG, "getKey()");
		return m_nKey;
	}

	public void setKey(int _nKey) {
		m_nKey = _nKey;
		Log.d(TAG, "setKey()");
	}

	public void setIndex(int _nIndex) {
		m_nIndex = _nIndex;
	}

	public int getIndex() {
		return m_nIndex;
	}

	public void setType(String _szType) {
		m_szType = _szType;
	}

	public String getType() {
		return m_szType;
	}

	public void clear() {

		m_szType = null;
		m_szFilename = null;
		Log.d(TAG, "clear()");
	}

	/**
	 * The null check and the reset to null let this run before any player is set and any number of
	 * times, releasing the player at most once.
	 */
	public void ecoRelease() {

		if (null != m_ezSoundPool) {
			m_ezSoundPool.release();
			m_ezSoundPool = null;
		}
	}

	public void setVolume(int _nVolume) {
		m_nVolume = _nVolume;
	}

	public int getVolume() {
		return m_nVolume;
	}

	public void setBufferSize(int _nBufferSize) {
		m_nBufferSize = _nBufferSize;
	}

	public int getBufferSize() {
		return m_nBufferSize;
	}

	public String getFilename() {
		return m_szFilename;
	}

	public void setFilename(String _szFilename) {
		m_szFilename = _szFilename;
	}

	public IEzAudio getSoundPool() {
		return m_ezSoundPool;
	}

	/**
	 * Overwrites the reference without calling release() on a player set earlier; only ecoRelease
	 * releases it.
	 */
	public void setSoundPool(IEzAudio _ezSoundPool) {
		m_ezSoundPool = _ezSoundPool;
	}

	private int m_nKey;
	private int m_nIndex;
	private String m_szType;
	private String m_szFilename;
	private int m_nVolume;
	private int m_nBufferSize;
	private IEzAudio m_ezSoundPool;
}
