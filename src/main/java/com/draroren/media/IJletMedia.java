/*
 * Declares a media service set up with an AudioManager, a Vibrator and a path, which creates clips
 * as untyped Object handles and then plays, stops, fills and frees them through methods that take
 * the handle back. Many calls return an int result; volume and mute calls work on the whole
 * service, per stream type, or per clip.
 */
package com.draroren.media;

import android.media.AudioManager;
import android.os.Vibrator;

import java.nio.ByteBuffer;

public interface IJletMedia{

	public void initJletMedia(AudioManager mAudioManager, Vibrator mVibrator, String path);

	public int mdaPlay(Object clip, boolean loop);
	public int mdaStop(Object clip);
	public int mdaPause(Object clip);
	public int mdaResume(Object clip);
	public int mdaRecord(Object clip);
	public int mdaClipFree(Object clip);
	public boolean volumeUp();
	public boolean volumeDown();
	public void mdaSetVolume(int vol);
	public int mdaGetDefaultVolume(int iStreamType);
	public int mdaSetDefaultVolume(int iStreamType, int nVolume);
	public boolean mdaGetMuteState(int iStreamType);
	public int mdaSetMuteState(int iStreamType, boolean bState);
	public int mdaGetVolume();

	/**
	 * The four creation methods differ only in the source argument, a buffer size, file name,
	 * integer ID or URL string, and each returns an Object for the mdaClip methods.
	 */
	public Object mdaClipCreate(String jsType, int nBufferSize);
	public Object mdaClipCreateFile(String jsType, String jsFilename);
	public Object mdaClipCreateResourceID(String jsType, int ID);
	public Object mdaClipCreateURL(String jsType, String jsURL);
	public int mdaClipAvailableDataSize(Object mediaClip);
	public int mdaClipClearData(Object mediaClip);
	public int mdaClipGetData(Object mediaClip, byte[] byData, int nOffset);
	public int mdaClipGetType(Object mediaClip , byte[] byData, int nOffset);
	public int mdaClipPutData(Object mediaClip, ByteBuffer byData, int nOffset);
	public int mdaClipPutDataByFile(Object mediaClip, byte[] byData, int nOffset, int nOffset2);
	public int mdaClipPutFreqToneData(Object mediaClip, int sequenceG[], int sequenceH[], int sequenceK, int nDuration);
	public int mdaClipPutToneData(Object mediaClip, int nFreq, int nDuration, int nPosition);
	public int mdaClipSetPosition(Object mediaClip, int nSize);

	public void mdaSetWaterMark(Object obj, int nAPIType);
	public void mdaClipSetVolume(Object obj, int nVolume);
	public int mdaClipGetVolume(Object obj);

	public void release();

	public void mdaVibrator(int onoff, int milliseconds);

}
