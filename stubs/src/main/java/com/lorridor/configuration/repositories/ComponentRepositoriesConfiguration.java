/* Stand-in for the IDE core (stubs/): repository change kinds. */
package com.lorridor.configuration.repositories;

/**
 * The configuration of the component repositories.
 */
public class ComponentRepositoriesConfiguration {

	/**
	 * What changed in a repository.
	 */
	public enum RepositoryChangeType {
		/** A project settings file (an export file) was added to the repository. */
		SINGLE_PROJECT_SETTINGS_ADDED
	}
}
