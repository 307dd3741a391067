package com.fennorix.engine.world.tiles;

import com.fennorix.api.lifecycle.Disposable;

/**
 * A set of tiles that the game hands in to a stage and that the stage disposes with itself.
 */
public interface TileSet extends Disposable {
}
