/* Stand-in for the IDE core (stubs/): the component repositories. */
package com.lorridor.core.repositories;

import java.util.Collection;

import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * All component repositories, and the search for component types in them.
 */
public interface IComponentRepositoryCenter {

	/**
	 * @return the repositories, in the order they are configured
	 */
	@NonNull
	Collection<IComponentRepository> getRepositories();

	/**
	 * @param url a repository URL
	 * @return the repository with that URL, or null
	 */
	@Nullable
	IComponentRepository findRepositoryByUrl(@Nullable String url);

	/**
	 * Finds a component type, first in the repository of the URL, then in any repository. A type
	 * matches by its name, and by its UUID too when both UUIDs are non-empty.
	 *
	 * @param url the preferred repository's URL
	 * @param type the type's name
	 * @param uuid the type's UUID
	 * @return the first match, or null
	 */
	@Nullable
	IComponentReference findAnyComponentRef(@Nullable String url, @NonNull String type, @Nullable String uuid);

	/**
	 * Finds the component types matching as in {@link #findAnyComponentRef}, in the repository of
	 * the URL, or in all repositories when the URL names none (e.g. the alias
	 * "{current-repository}").
	 *
	 * @param url the repository's URL
	 * @param version ignored: the stand-in's components have no versions
	 * @param type the type's name
	 * @param uuid the type's UUID
	 * @param kind 1 for CPU types, 2 for the other types; any other value for both
	 * @return the matches (a new collection)
	 */
	@NonNull
	Collection<IComponentReference> findComponentReferences(@Nullable String url, @Nullable String version,
			@NonNull String type, @Nullable String uuid, int kind);

	/**
	 * Tells that a repository's content changed.
	 *
	 * @param repository the repository
	 * @param type what changed
	 * @param path the changed file
	 */
	void fireComponentChangeEvent(@NonNull IComponentRepository repository,
			@NonNull ComponentRepositoriesConfiguration.RepositoryChangeType type, @Nullable String path);
}
