/*
 * Plays sounds through one EzMediaPlayer per integer key, kept in a HashMap. initSounds must run
 * first because it creates the map; addSound loads a file or asset into a new player, and play,
 * pause, resume and stop look the player up by key. stop and release both release players, so a
 * key must be added again before it can play.
 */
package com.draroren.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public class EzMediaPool implements IEzAudio
{
	public static final int MAX_SOUNDS = 32;
	
	private static final String TAG = "EzMediaPool";

	private HashMap<Integer, EzMediaPlayer> m_PlayerMap = null;
	private AudioManager mAudioManager = null;

	public void initSounds(AudioManager manager)
	{
			
		m_PlayerMap = new HashMap<Integer, EzMediaPlayer>();
		
		mAudioManager = manager;
		
		Log.d(TAG, "initSounds()");
	}
	
	public void addSound(int key, String filename)
	{
		
		EzMediaPlayer player = new EzMediaPlayer();
		
		player.load(filename);
		
		// A repeated key replaces the map entry without releasing the earlier player.
		m_PlayerMap.put(key, player);
	}
	
	public void addSound(int key, AssetFileDescriptor afd)
	{
		EzMediaPlayer player = new EzMediaPlayer();
		
		player.load(afd);
		
		m_PlayerMap.put(key, player);
	}
	
	public boolean contain(int key)
	{
		boolean contain = false;
		
		try
		{
			// Catching here makes the answer false when initSounds has not yet created the map.
			contain = m_PlayerMap.containsKey(key);
		}
		catch(Exception e)
		{
		}
		
		return contain;		
	}
	
	public boolean stop(int key)
	{
		boolean result = false;
		
		EzMediaPlayer player = getPlayer(key);
		
		if(player != null)
		{
			player.stop();
			player.release();
			
			m_PlayerMap.remove(key);
			
			result = true;			
		}
		
		return result;		
	}
	
	public void pause(int key)
	{
		// An unknown key gives a null player, so this and the play calls throw
		// NullPointerException.
		EzMediaPlayer player = getPlayer(key);
		
		player.pause();		
	}
	
	public void resume(int key)
	{
		EzMediaPlayer player = getPlayer(key);
		
		player.resume();
	}
	
	public void playSound(int key)
	{
		EzMediaPlayer player = getPlayer(key);
		
		player.playSound();
	}
	
	public void playSoundLooped(int key)
	{
		EzMediaPlayer player = getPlayer(key);
		
		player.playSoundLooped();
	}
	
	public void release()
	{
		final Collection<EzMediaPlayer> values = m_PlayerMap.values();
		
		for(EzMediaPlayer player : values)
		{
			player.release();
		}
		
		m_PlayerMap.clear();
	}
	
	private EzMediaPlayer getPlayer(int key)
	{
		return m_PlayerMap.get(key);
	}

}
