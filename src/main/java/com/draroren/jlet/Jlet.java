package com.draroren.jlet;

/**
 * The Jlet application as the runtime hands it in. The media classes report each clip event
 * through mediaClet: 1 completed, 2 played, 3 stopped, 4 paused, 5 resumed, 6 record, -1 error.
 */
public abstract class Jlet {

	public abstract void mediaClet(int nEvent);

}
