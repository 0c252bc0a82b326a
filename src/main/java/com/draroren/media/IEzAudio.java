/*
 * Contract of EzMediaPool, EzSoundPool and EzSoundPool2: call initSounds, load sounds under
 * integer keys with addSound, control them by key, and finish with release.
 */
package com.draroren.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

public interface IEzAudio {

	public void initSounds(AudioManager manager);
	
	public void addSound(int key, String filename);
	
	public void addSound(int key, AssetFileDescriptor afd);
	
	public void playSound(int key);
	
	public void playSoundLooped(int key);
	
	public boolean contain(int key);
	
	public boolean stop(int key);
	
	public void pause(int key);
	
	public void resume(int key);
	
	public void release();
	
}
