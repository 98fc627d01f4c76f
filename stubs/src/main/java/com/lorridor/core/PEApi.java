/* Stand-in for the IDE core (stubs/): the application's entry point. */
package com.lorridor.core;

import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.core.repositories.internal.ComponentRepositoryCenter;
import com.lorridor.utils.NonNull;

/**
 * The running application: the stand-in serves its repository center.
 */
public class PEApi {

	private static final PEApi APPLICATION = new PEApi();

	/**
	 * @return the application
	 */
	@NonNull
	public static PEApi getPEApplicationNonNull() {
		return APPLICATION;
	}

	/**
	 * @return the repositories listed in the system directory's repositories.xml
	 */
	@NonNull
	public IComponentRepositoryCenter getComponentRepositoryCenter() {
		return ComponentRepositoryCenter.getDefault();
	}
}
