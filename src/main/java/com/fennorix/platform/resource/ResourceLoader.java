package com.fennorix.platform.resource;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the game's resources from the class path.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * Opens the class-path resource <code>/path</code>.
	 * @param path The resource's path relative to the class-path root.
	 * @return The stream of the resource.
	 * @throws FileNotFoundException If there is no such resource.
	 */
	public static InputStream open(String path) throws FileNotFoundException {
		// The leading slash resolves from the class-path root, not this class's package.
		InputStream in = ResourceLoader.class.getResourceAsStream("/" + path);
		// getResourceAsStream returns null for a missing resource.
		if(in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}
}
