package com.fennorix.engine.world.stage.sprite;

/**
 * A sprite that stays out of movement, fading and the draw order.
 */
public class StaticSprite extends Sprite {
}
