package com.draroren.spec;

/**
 * Constants shared by the media and network parts.
 */
public class Define {

	/** Top of the WIPI volume range; WIPI volumes run 0..nMaxWipiVolume. */
	public static final int nMaxWipiVolume = 100;

	/**
	 * True makes DrarorenSocket a plain socket, without the smartphone header and encryption. Read
	 * when a socket is created, so the caller sets it before.
	 */
	public static boolean IS_IRA = false;

}
