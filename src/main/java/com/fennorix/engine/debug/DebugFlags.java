package com.fennorix.engine.debug;

/**
 * Switches for the engine's debug output.
 */
public final class DebugFlags {

	//draws the map's occupancy over the stage
	public static boolean drawMapDebug;

	/**
	 * Holds only static switches, so it is never instantiated.
	 */
	private DebugFlags() {
	}
}
