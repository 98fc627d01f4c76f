/* Stand-in for the IDE core (stubs/): an extension of a project. */
package com.lorridor.core;

import com.lorridor.utils.Nullable;

/**
 * Adds to a project's description when its components are exported.
 */
public interface IPExProjectExtender {

	/**
	 * @return text appended to the export description, or null
	 */
	@Nullable
	String getProjectDescriptinForExport();
}
