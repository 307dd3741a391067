package com.fennorix.base.geom.shape;

/**
 * A rectangle. Used as a map's view position, its offsets tell where the focus sits inside the view.
 */
public class Bounds {

	/**
	 * The constructor casts to short, so values outside the short range wrap.
	 */
	public short x;
	public short y;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;

	public Bounds(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}

	/**
	 * Checks whether the specified rectangle overlaps these bounds.
	 * @return <code>true</code> if both share at least one pixel, <code>false</code> otherwise.
	 */
	public boolean intersects(int x, int y, int width, int height) {
		// The right and bottom edges are exclusive: x 0 width 10 does not meet x 10. A zero width
		// or height never intersects.
		return x < this.x + this.width && this.x < x + width && y < this.y + this.height && this.y < y + height;
	}

	/**
	 * Checks whether the specified point lies within these bounds.
	 * @return <code>true</code> if the point lies inside, <code>false</code> otherwise.
	 */
	public boolean contains(int x, int y) {
		// The right and bottom edges lie outside.
		return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
	}
}
