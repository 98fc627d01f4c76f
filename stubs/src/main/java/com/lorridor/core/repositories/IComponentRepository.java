/* Stand-in for the IDE core (stubs/): a component repository. */
package com.lorridor.core.repositories;

import com.lorridor.utils.NonNull;

/**
 * A folder holding component types, as listed in the system directory's repositories.xml.
 */
public interface IComponentRepository {

	/**
	 * @return the absolute path of the repository's folder, without a trailing separator
	 */
	@NonNull
	String getLocalPath();

	/**
	 * @return the URL that identifies the repository in project and export files
	 */
	@NonNull
	String getURL();

	/**
	 * @return the repository's display name
	 */
	@NonNull
	String getName();

	/**
	 * @return true when nothing may be written into the repository
	 */
	boolean isReadOnly();
}
