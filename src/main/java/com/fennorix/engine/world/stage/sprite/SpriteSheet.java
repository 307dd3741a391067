package com.fennorix.engine.world.stage.sprite;

/**
 * A sprite shared by stages. It is released when its last reference is disposed.
 */
public class SpriteSheet extends Sprite {

	private short references = 1;

	/**
	 * Counts one more stage that uses this sheet.
	 */
	public void addReference() {
		references++;
	}

	@Override
	public Object clone() {
		SpriteSheet copy = (SpriteSheet) super.clone();
		// A clone keeps its own count, starting at one.
		copy.references = 1;
		return copy;
	}

	@Override
	public void dispose() {
		// Releases only when the last reference is disposed.
		if(--references == 0) {
			super.dispose();
		}
	}
}
