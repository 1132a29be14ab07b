/*
 * Resolves a fully qualified name with Class.forName, which also initialises the class it finds.
 */
package com.squareup.okhttp.internal;

/**
 * Finds the adapter class of an ad network by its name in the config.
 */
public class Config {

	/**
	 * Null when there is no class of that name.
	 */
	public Class getVendor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
