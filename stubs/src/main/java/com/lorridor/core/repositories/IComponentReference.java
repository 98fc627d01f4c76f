/* Stand-in for the IDE core (stubs/): a reference to a component type. */
package com.lorridor.core.repositories;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * A component type in a repository.
 */
public interface IComponentReference {

	/**
	 * @return the type's com.lorridor.core.BeanHeader, or null for an unsupported reference (a
	 *         type its repository doesn't hold)
	 */
	@Nullable
	Object getComponentHeader();

	/**
	 * @return the repository of the type
	 */
	@NonNull
	IComponentRepository getRepository();

	/**
	 * @return the component type's name, e.g. BitIO
	 */
	@NonNull
	String getType();

	/**
	 * @return the component type's UUID, "" when it has none
	 */
	@NonNull
	String getUUID();

	/**
	 * @return true when the type is a CPU
	 */
	boolean isCpu();
}
