package com.fennorix.engine.render;

import com.fennorix.api.graphics.Graphics;

/**
 * A layer of the stage's drawing with its own opacity. A mask of 0 hides the layer.
 */
public class RenderLayer {

	/**
	 * Starts opaque and unmasked.
	 */
	private int state = 255;
	private int mask = -1;

	/**
	 * @param state The layer's opacity from 0 to 255.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @param mask The mask applied to the state: -1 keeps it, 0 hides the layer.
	 */
	public void setMask(int mask) {
		this.mask = mask;
	}

	/**
	 * Applies this layer's opacity to the following drawing operations.
	 */
	public void begin(Graphics g) {
		// State 200 with mask -1 gives 200; any state with mask 0 gives 0.
		g.setAlpha(state & mask);
	}

	/**
	 * Makes the following drawing operations opaque again.
	 */
	public void end(Graphics g) {
		// Resets to opaque rather than to the previous alpha, so layers do not nest.
		g.setAlpha(255);
	}
}
