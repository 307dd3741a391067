package com.fennorix.engine.world.group;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.base.geom.shape.Bounds;
import com.fennorix.engine.world.stage.sprite.Sprite;

import java.util.ArrayList;

/**
 * A group of sprites that is sorted and drawn as one.
 */
public class ObjectGroup {

	private int layer;
	private ArrayList members;
	//the area covered by the active members, as of the last update
	private Bounds bounds;

	public ObjectGroup(int layer) {
		this.layer = layer;
		members = new ArrayList();
		bounds = new Bounds(0, 0, 0, 0);
	}

	public void add(Sprite sprite) {
		members.add(sprite);
	}

	/**
	 * Moves and animates the active members, then recomputes the group's bounds from them.
	 */
	public void update() {
		// Each edge starts at its extreme, so the first active member sets all four. With no
		// active member left stays above right.
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for(Sprite sprite : (ArrayList<Sprite>) members) {
			// Only active members move, animate and count towards the bounds.
			if(sprite.checkFlag(8)) {
				sprite.updateMovement();
				sprite.advanceFrame();
				left = Math.min(left, sprite.getX());
				top = Math.min(top, sprite.getY());
				right = Math.max(right, sprite.getX() + sprite.properties[5]);
				bottom = Math.max(bottom, sprite.getY() + sprite.properties[6]);
			}
		}
		// Members at 10,10 of 8 by 8 and at 30,5 of 4 by 4 give 10,5 of 24 by 13. Without active
		// members the empty bounds intersect nothing.
		bounds = left <= right? new Bounds(left, top, right - left, bottom - top) : new Bounds(0, 0, 0, 0);
	}

	public short getX() {
		return bounds.x;
	}

	public short getY() {
		return bounds.y;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * @return <code>true</code> if any member is active (flag 8), <code>false</code> otherwise.
	 */
	public boolean isActive() {
		// Scans all members on each call.
		for(Sprite sprite : (ArrayList<Sprite>) members) {
			if(sprite.checkFlag(8)) {
				return true;
			}
		}
		return false;
	}

	public boolean intersects(int x, int y, int width, int height) {
		return bounds.intersects(x, y, width, height);
	}

	/**
	 * Draws the visible members.
	 */
	public void draw(Graphics g, int stageX, int stageY) {
		for(Sprite sprite : (ArrayList<Sprite>) members) {
			// Inactive members are drawn too; each checks only its own visible flag.
			sprite.drawAttached(g, stageX, stageY);
		}
	}
}
