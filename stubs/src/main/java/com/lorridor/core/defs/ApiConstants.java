/* Stand-in for the IDE core (stubs/): shared constants. */
package com.lorridor.core.defs;

/**
 * Constants of the core.
 */
public class ApiConstants {

	/** The copyright line written into exported files. */
	public static final String COPYRIGHT = "Copyright (c) 2026 Lorridor. All rights reserved."; //$NON-NLS-1$
}
