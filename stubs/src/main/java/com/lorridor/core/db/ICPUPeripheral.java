/* Stand-in for the IDE core (stubs/): a peripheral of the CPU. */
package com.lorridor.core.db;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.utils.Nullable;

/**
 * A peripheral of the project's active CPU.
 */
public interface ICPUPeripheral {

	/** @return the peripheral's name */
	String getName();

	/** @return the peripheral's id; "CPU" for the CPU's own configuration peripheral */
	String getId();

	/** @return the project whose CPU has the peripheral */
	IPEProject getProject();

	/**
	 * @return the symbols of the properties through which a component allocates this peripheral,
	 *         or null when it was not asked for a component
	 */
	@Nullable
	String[] allocatedByItems();
}
