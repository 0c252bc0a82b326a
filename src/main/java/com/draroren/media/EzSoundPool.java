/*
 * Plays short sounds through an Android SoundPool with up to 3 simultaneous streams on the music
 * stream. Each caller key maps to the sample id returned by load and, once played, to the id of
 * its latest stream; a key list keeps load order so release can stop and unload each sample.
 * initSounds must come first and itself calls release, so calling it again discards the previous
 * pool. Most errors are caught and printed rather than passed on.
 */
package com.draroren.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class EzSoundPool implements IEzAudio
{
	public static final int MAX_SOUNDS = 32; //num
	public static final int MAX_STREAMS = 3;  //num
	
	private static final String TAG = "EzSoundPool";

	private SoundPool m_SoundPool = null; 
	private HashMap<Integer, Integer> m_SoundIdMap = null;
	private HashMap<Integer, Integer> m_StreamIdMap = null;
	
	private ArrayList<Integer> m_SoundKeyList = null;
	
	private AudioManager m_AudioManager = null;

	public void initSounds(AudioManager manager)
	{		
		release();
		
		m_SoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		m_SoundIdMap = new HashMap<Integer, Integer>();
		m_StreamIdMap = new HashMap<Integer, Integer>();
		m_AudioManager = manager;
		m_SoundKeyList = new ArrayList<Integer>();
		
		Log.d(TAG, "initSounds()");
	}
	
	protected void finalize() throws Throwable
	{
	m_SoundPool = null;
	m_SoundIdMap = null;
	m_StreamIdMap = null;
	m_SoundKeyList = null;
	
	m_AudioManager = null;
	super.finalize();
	}
	
	public void addSound(int key, String filename)
	{
		try {
			// The cap counts distinct keys; a repeated key overwrites its sample id without
			// unloading the old sample and is listed twice.
			if(m_SoundIdMap.size() < MAX_SOUNDS) {
				int soundId = m_SoundPool.load(filename, 1);
				m_SoundIdMap.put(key, soundId);
				m_SoundKeyList.add(key);
			}
		} catch(Exception e) {
      e.printStackTrace();
    }
		Log.d(TAG, "[addSound()] SoundPool size is " + m_SoundIdMap.size() + " key:" + key);
	}
	
	public void addSound(int key, AssetFileDescriptor afd)
	{
		try 
		{
			if(m_SoundIdMap.size() < MAX_SOUNDS) {
				int soundId = m_SoundPool.load(afd, 1);
				m_SoundIdMap.put(key, soundId);
				m_SoundKeyList.add(key);
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "[addSound()] SoundPool size is " + m_SoundIdMap.size() + " key:" + key);
	}
		
	private void playSound(int key, int repeat)
	{
		// Scales the current music volume to the 0 to 1 range play() takes, e.g. 7 of a maximum 15
		// gives about 0.47, for both channels.
		float volume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		float maxVolume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		volume = volume / maxVolume;
		int streamId = 0;
		int timeout = 1000;
		int delayms = 50;
		int id = -1;
			
		try
		{

			// An unknown key makes get return null, whose unboxing throws; id then stays -1 and
			// the method returns without playing.
			id = m_SoundIdMap.get(key);
		}
		catch(Exception e) { e.printStackTrace(); }
		
		if(id == -1) { return; }
		
		try
		{
			// A repeat of -1 loops forever, so the key's previous stream is stopped first to keep
			// loops from stacking.
			if(repeat == -1 ) {
				stop(key);
			}
			
			// Retry until the pool returns a stream or the timeout runs out
			for(;;)
			{
				streamId = m_SoundPool.play(id, volume, volume, 0, repeat, 1);
			
				// play returns 0 when no stream starts, for instance while the sample is still
				// loading; each retry waits 50 ms, so at most 20 attempts block the caller for
				// about a second.
				if(streamId == 0) {
					try { Thread.sleep(delayms); } catch(Exception e_in){}
					timeout -= delayms;
				}
				else {
					m_StreamIdMap.put(key, streamId);
					break;
				}
				if (timeout <= 0) {
					break;
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		
		Log.d(TAG, "playSound() key=" + key + " loop=" + repeat + " soundId=" +id);
	}
	
	public void playSound(int key)
	{
		playSound(key, 0);
	}
	
	public void playSoundLooped(int key)
	{
		playSound(key, -1);
	}
	
	public boolean contain(int key)
	{
		boolean contain = false;
		
		try
		{
			contain = m_SoundIdMap.containsKey(key);
		}
		catch(Exception e)
		{
		}
		
		return contain;
	}
	
	public boolean stop(int key)
	{
		int streamId = -1;
		try
		{
			// Returns true whether or not a stream existed; an unknown key fails on unboxing and
			// is only logged. The stream id stays in the map after stopping.
			streamId = m_StreamIdMap.get(key);
			m_SoundPool.stop(streamId);
			
			Log.d(TAG, "stop() key=" + key + " streamId=" + streamId);
		}
		catch(Exception e)
		{
			Log.d(TAG, "stop() Cannot STOP key=" + key + " streamId=" + streamId);
		}

		return true;		
	}
	
	public void pause(int key)
	{
		try
		{
			int streamId = m_StreamIdMap.get(key);
			m_SoundPool.pause(streamId);
			
			Log.d(TAG, "pause() key=" + key + " streamId=" + streamId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
							
	public void resume(int key)
	{
		try
		{
			int streamId = m_StreamIdMap.get(key);
			m_SoundPool.resume(streamId);
			
			Log.d(TAG, "resume() key=" + key + " streamId=" + streamId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void release()
	{
		if(m_SoundPool != null && m_SoundKeyList != null && m_SoundIdMap != null) 
		{
			if(m_SoundKeyList.size() > 0) 
			{
				// A key listed twice fails on its second pass because its sample id was already
				// removed; the exception is printed and the loop goes on.
				for (int key : m_SoundKeyList) 
				{
					try {
						stop(key);
						
						int soundId = m_SoundIdMap.get(key); 
						m_SoundPool.unload(soundId);

						m_SoundIdMap.remove(key);
						m_StreamIdMap.remove(key);
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
		}
		
		// After this every field is null, so initSounds must run again before sounds can be added
		// or played.
		if(m_SoundPool != null) 
		{
			m_SoundPool.release();
			m_SoundPool = null;
		}
		
		if(m_SoundIdMap != null) {
			m_SoundIdMap.clear();
			m_SoundIdMap = null;
		}
		
		if(m_StreamIdMap != null) {
			m_StreamIdMap.clear();
			m_StreamIdMap = null;
		}
		
		if(m_AudioManager != null) {
			m_AudioManager = null;
		}
		
		if(m_SoundKeyList != null) {
			m_SoundKeyList.clear();
			m_SoundKeyList.removeAll(m_SoundKeyList);
			m_SoundKeyList = null;
		}
		
		Log.d(TAG, "release()");
		
	}
}
