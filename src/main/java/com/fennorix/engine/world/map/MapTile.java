package com.fennorix.engine.world.map;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.base.geom.shape.Bounds;

/**
 * An object on the map, sorted with the sprites into the stage's draw order.
 */
public class MapTile {

	//the draw order update that checked this tile last
	public int drawMarker;
	private Bounds area;
	/**
	 * Sorts the tile with the sprites in the draw order.
	 */
	private short layer;
	/**
	 * ARGB, alpha in the upper byte.
	 */
	private int colour;

	public MapTile(short x, short y, short width, short height, short layer, int colour) {
		area = new Bounds(x, y, width, height);
		this.layer = layer;
		this.colour = colour;
	}

	public short getX() {
		return area.x;
	}

	public short getY() {
		return area.y;
	}

	public short getLayer() {
		return layer;
	}

	public boolean intersects(int x, int y, int width, int height) {
		return area.intersects(x, y, width, height);
	}

	/**
	 * Draws this tile as a rectangle in its colour.
	 * @param stageX The x coordinate of the stage's view on the map.
	 * @param stageY The y coordinate of the stage's view on the map.
	 */
	public void draw(Graphics g, int stageX, int stageY) {
		g.setColor(colour);
		// Subtracting the view position gives screen coordinates: a tile at x 208 under a view at
		// 96 is drawn at 112.
		g.fillRect(area.x - stageX, area.y - stageY, area.width, area.height);
	}
}
