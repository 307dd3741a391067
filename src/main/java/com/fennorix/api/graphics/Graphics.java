package com.fennorix.api.graphics;

/**
 * The drawing surface that the game hands in to render a frame.
 */
public interface Graphics {

	/**
	 * Moves the origin of all following drawing operations.
	 * @param x The horizontal distance.
	 * @param y The vertical distance.
	 */
	void translate(int x, int y);

	/**
	 * Sets the colour of the following fills.
	 * @param argb The colour with its alpha in the upper byte.
	 */
	void setColor(int argb);

	/**
	 * Sets the opacity applied on top of the colours of the following fills.
	 * @param alpha The opacity from 0 (invisible) to 255 (opaque).
	 */
	void setAlpha(int alpha);

	/**
	 * Fills the rectangle in the current colour and opacity, relative to the translated origin.
	 */
	void fillRect(int x, int y, int width, int height);

	/**
	 * Limits the following drawing to this rectangle.
	 */
	void setClip(int x, int y, int width, int height);

	/**
	 * Lets the following drawing reach the whole surface again.
	 */
	void resetClip();
}
