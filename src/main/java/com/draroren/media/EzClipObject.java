/*
 * Holds the settings of one media clip: an integer key and index, a type string, a filename, a
 * volume and a buffer size. It only stores and returns values; getKey and setKey also write a
 * debug line to the Android log.
 */
package com.draroren.media;

import android.util.Log;

public class EzClipObject {

	private static final String TAG = "EzClipObject";

	/**
	 * Key and index begin at -1, apart from any non-negative value a caller sets later.
	 */
	public EzClipObject() {

		m_nKey = -1;
		m_nIndex = -1;
		m_nVolume = 0;
		m_nBufferSize = 0;
		m_szType = null;
		m_szFilename = null;
	}

	protected void finalize() throws Throwable {

		m_szType = null;
		m_szFilename = null;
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

	/**
	 * Resets only the two strings; key, index, volume and buffer size keep their values.
	 */
	public void clear() {

		m_szType = null;
		m_szFilename = null;
		Log.d(TAG, "clear()");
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

	private int m_nKey;
	private int m_nIndex;
	private String m_szType;
	private String m_szFilename;
	private int m_nVolume;
	private int m_nBufferSize;
}
