/* Stand-in for the IDE core (stubs/): creates component references. */
package com.lorridor.core.repositories;

import com.lorridor.core.repositories.internal.ComponentRepositoryCenter;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * Creates component references.
 */
public class ComponentReferenceFactory {

	/**
	 * Creates a reference, without a header, to a type that the repository doesn't hold.
	 *
	 * @param url the repository's URL (a URL no repository has gets a detached read-only repository)
	 * @param type the type's name
	 * @param uuid the type's UUID
	 * @param isCpu whether the type is a CPU
	 * @return the reference
	 */
	@NonNull
	public static IComponentReference createUnsupportedComponentReference(@Nullable String url, @Nullable String type,
			@Nullable String uuid, boolean isCpu) {
		return ComponentRepositoryCenter.getDefault().createUnsupportedReference(url, type, uuid, isCpu);
	}
}
