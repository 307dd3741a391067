package com.fennorix.engine.core;

/**
 * The game's add-in, set on the {@link Session} and told about the stage's life cycle.
 */
public interface GameDataAddin {

	/**
	 * Called when a stage has been disposed.
	 */
	void onStageDisposed();
}
