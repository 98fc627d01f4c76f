/* Stand-in for the IDE core (stubs/): the RAP (web UI) switch. */
package com.lorridor.utils.runtime;

/**
 * Tells whether the UI runs under RAP (Remote Application Platform).
 */
public class Rap {

	/**
	 * The stand-in runs on desktop SWT, not under RAP, so this is always false.
	 *
	 * @return false
	 */
	public static boolean isActive() {
		return false;
	}
}
