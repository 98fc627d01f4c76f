/* Stand-in for the IDE core (stubs/): a project template (an export file). */
package com.lorridor.core.repositories;

import com.lorridor.utils.NonNull;

/**
 * A project template: an export file that can be imported into a project.
 */
public interface IPExProjectTemplate {

	/**
	 * @return the absolute path of the template's file
	 */
	@NonNull
	String getAbsolutePath();
}
