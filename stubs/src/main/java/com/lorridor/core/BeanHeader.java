/* Stand-in for the IDE core (stubs/): the header of a component type. */
package com.lorridor.core;

import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.utils.NonNull;

/**
 * The description of a component type that a repository holds.
 */
public class BeanHeader {

	/** The reference of the component type. */
	@NonNull
	public IComponentReference componentReference;

	/**
	 * @param componentReference the reference of the component type
	 */
	public BeanHeader(@NonNull IComponentReference componentReference) {
		this.componentReference = componentReference;
	}

	/**
	 * @return the reference of the component type
	 */
	@NonNull
	public IComponentReference getComponentReference() {
		return componentReference;
	}
}
