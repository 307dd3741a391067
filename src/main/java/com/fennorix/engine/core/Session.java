package com.fennorix.engine.core;

/**
 * The running game session: its add-in and the time budget of the current frame.
 */
public final class Session {

	/**
	 * The one session shared by the whole game.
	 */
	private static final Session instance = new Session();

	private GameDataAddin gameDataAddin;
	private long frameStart;
	//no deadline before the first frame
	private long budget = Long.MAX_VALUE;

	private Session() {
	}

	public static Session getInstance() {
		return instance;
	}

	/**
	 * Starts a frame that may take the specified time.
	 * @param budgetNanos The time in nanoseconds until the frame's deadline.
	 */
	public void beginFrame(long budgetNanos) {
		frameStart = System.nanoTime();
		budget = budgetNanos;
	}

	/**
	 * @return <code>true</code> until the deadline of the current frame has passed.
	 */
	public boolean hasTimeLeft() {
		// Compares elapsed time rather than timestamps, as System.nanoTime values only mean
		// something as differences.
		return System.nanoTime() - frameStart < budget;
	}

	public GameDataAddin getGameDataAddin() {
		return gameDataAddin;
	}

	public void setGameDataAddin(GameDataAddin gameDataAddin) {
		this.gameDataAddin = gameDataAddin;
	}
}
