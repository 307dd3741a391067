package com.fennorix.engine.world.stage.sprite;

import com.fennorix.platform.collection.ObjectMap;
import com.fennorix.platform.resource.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads and keeps the animations of the sprites. An animation is a list of frame colours.
 */
public class AnimationLoader {

	private ObjectMap animations = new ObjectMap();

	/**
	 * Loads the specified animations. Each file holds a short frame count, then one int ARGB colour per frame.
	 * @param directory The resource directory of the animation files, named by their ids.
	 * @param ids The ids of the animations to be loaded.
	 * @throws IOException If a file is missing or cannot be read.
	 */
	public void preload(String directory, short[] ids) throws IOException {
		for(int i = 0; i < ids.length; i++) {
			// The id is appended with no separator, so the directory must end with its own.
			DataInputStream in = new DataInputStream(ResourceLoader.open(directory + ids[i]));
			try {
				// Reads a signed short: a negative count throws NegativeArraySizeException, and 0
				// stores an empty array.
				int[] colours = new int[in.readShort()];
				for(int j = 0; j < colours.length; j++) {
					colours[j] = in.readInt();
				}
				animations.put(ids[i], colours);
			} finally {
				// Closed even after a short read. That animation is then not stored, and those
				// loaded before stay.
				in.close();
			}
		}
	}

	/**
	 * @return The frame colours of the animation, or <code>null</code> if it is not loaded.
	 */
	public int[] get(int id) {
		return (int[]) animations.get(id);
	}
}
