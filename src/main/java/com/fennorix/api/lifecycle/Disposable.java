package com.fennorix.api.lifecycle;

/**
 * An object that holds resources which are to be released when it is no longer used.
 */
public interface Disposable {

	/**
	 * Releases the resources of this object.
	 */
	void dispose();
}
