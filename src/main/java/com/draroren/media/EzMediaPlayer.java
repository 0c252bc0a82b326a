/*
 * Wraps one MediaPlayer that is created with the object and kept for its whole life. A load
 * overload sets the data source and prepares it synchronously; after that, the play, pause, resume
 * and stop methods drive that same player, and release ends it. Each call catches and prints its
 * own exception, so a failing load or a call made in the wrong player state gives the caller
 * nothing but a stack trace and a log line.
 */
package com.draroren.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * One MediaPlayer for one key of EzMediaPool; load prepares it, so the play methods can start it.
 * Errors are caught and logged, as in EzSoundPool.
 */
public class EzMediaPlayer
{
	private static final String TAG = "EzMediaPlayer";

	/**
	 * Never reassigned, so once release has run, this object cannot be loaded or played again.
	 */
	private MediaPlayer m_Player = new MediaPlayer();

	public void load(String filename)
	{
		try {
			m_Player.setDataSource(filename);
			// prepare is synchronous, so the player can be started as soon as load returns.
			m_Player.prepare();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "load() " + filename);
	}

	public void load(AssetFileDescriptor afd)
	{
		try {
			m_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			m_Player.prepare();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "load() afd");
	}

	public void playSound()
	{
		play(false);
	}

	public void playSoundLooped()
	{
		play(true);
	}

	private void play(boolean loop)
	{
		try {
			// Looping is set again on every play, so a looped start followed by playSound turns
			// looping back off.
			m_Player.setLooping(loop);
			m_Player.start();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "play() loop=" + loop);
	}

	public void pause()
	{
		try {
			m_Player.pause();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "pause()");
	}

	public void resume()
	{
		try {
			// start on a paused player continues from where pause left it.
			m_Player.start();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "resume()");
	}

	public void stop()
	{
		try {
			m_Player.stop();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "stop()");
	}

	public void release()
	{
		try {
			m_Player.release();
		} catch(Exception e) { e.printStackTrace(); }
		Log.d(TAG, "release()");
	}
}
