/* Stand-in for the IDE core (stubs/): the debug level. */
package com.lorridor.configuration.debug;

import com.lorridor.utils.Nullable;

/**
 * Debug output controlled by the system property com.lorridor.debugLevel (a bit mask).
 */
public class PEDebug {

	/**
	 * @return the system property com.lorridor.debugLevel as a number, 0 when unset or not a number
	 */
	public static long getDebugLevel() {
		return Long.getLong("com.lorridor.debugLevel", 0L).longValue(); //$NON-NLS-1$
	}

	/**
	 * Prints the stack trace to System.err when the debug level is non-zero.
	 *
	 * @param e the exception
	 */
	public static void printStackTraceForDebug(@Nullable Throwable e) {
		if (e != null && getDebugLevel() != 0) {
			e.printStackTrace();
		}
	}
}
