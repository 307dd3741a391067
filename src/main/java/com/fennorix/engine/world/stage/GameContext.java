package com.fennorix.engine.world.stage;

import com.fennorix.engine.world.group.GroupManager;
import com.fennorix.engine.world.group.ObjectGroup;
import com.fennorix.engine.world.stage.sprite.AnimationLoader;
import com.fennorix.engine.world.stage.sprite.Sprite;
import com.fennorix.engine.world.stage.sprite.SpriteSheet;
import com.fennorix.engine.world.stage.sprite.StaticSprite;

/**
 * The owner of the stages: the game's mode, its object groups, animations and top layer.
 */
public class GameContext {

	private int mode;
	private GroupManager groupManager;
	private AnimationLoader animationLoader;
	private ObjectGroup topLayer;

	/**
	 * @param mode The game's mode, 1 while in game.
	 */
	public GameContext(int mode) {
		this.mode = mode;
		// One manager per context; its list of groups is kept for the context's life.
		groupManager = new GroupManager();
		animationLoader = new AnimationLoader();
		// Created once, on layer 0.
		topLayer = new ObjectGroup(0);
	}

	public int getMode() {
		return mode;
	}

	public GroupManager getGroupManager() {
		return groupManager;
	}

	public AnimationLoader getAnimationLoader() {
		return animationLoader;
	}

	/**
	 * @return The group drawn over everything else of a stage.
	 */
	public ObjectGroup getTopLayer() {
		return topLayer;
	}

	/**
	 * @return <code>true</code> if the id names an animation that is not loaded yet, <code>false</code> otherwise.
	 */
	public boolean needsAnimation(short id) {
		// Negative ids name no animation and are never requested.
		return id >= 0 && animationLoader.get(id) == null;
	}

	/**
	 * Creates a sprite of the specified kind.
	 * @param key 1 for a {@link SpriteSheet}, 2 for a {@link StaticSprite}, otherwise a plain {@link Sprite}.
	 */
	public Sprite createSprite(short key) {
		// Any other key, 0 and negatives included, makes a plain Sprite.
		switch(key) {
			case 1:
				return new SpriteSheet();
			case 2:
				return new StaticSprite();
			default:
				return new Sprite();
		}
	}
}
