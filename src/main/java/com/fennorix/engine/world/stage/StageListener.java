package com.fennorix.engine.world.stage;

/**
 * The game's listener for the states of the sprites that a stage reports.
 */
public interface StageListener {

	/**
	 * @param id The id the sprite is registered with.
	 * @param state The sprite's properties, values and states, in this order.
	 */
	void onStateChanged(int id, int[] state);
}
