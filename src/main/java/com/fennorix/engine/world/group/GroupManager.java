package com.fennorix.engine.world.group;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.engine.world.stage.Stage;

import java.util.ArrayList;

/**
 * Holds the object groups of the stages. The list of groups is created once and kept: stages hold a reference to it.
 */
public class GroupManager {

	/**
	 * Raw list of ObjectGroup, cast when iterated.
	 */
	private ArrayList groups = new ArrayList();

	public ArrayList getGroups() {
		return groups;
	}

	/**
	 * Updates each group.
	 * @param stage The stage being updated.
	 */
	public void update(Stage stage) {
		for(ObjectGroup group : (ArrayList<ObjectGroup>) groups) {
			group.update();
		}
	}

	/**
	 * Draws the active groups that intersect the specified area.
	 */
	public void draw(Graphics g, int stageX, int stageY, int x, int y, int width, int height) {
		for(ObjectGroup group : (ArrayList<ObjectGroup>) groups) {
			// Group bounds date from the last update, so groups are updated before they are drawn.
			if(group.isActive() && group.intersects(x, y, width, height)) {
				group.draw(g, stageX, stageY);
			}
		}
	}

	/**
	 * Removes all groups, keeping the list itself.
	 */
	public void reset() {
		// Clears rather than replaces, so the references stages hold stay valid.
		groups.clear();
	}
}
