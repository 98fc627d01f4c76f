/* Stand-in for the IDE core (stubs/): the hardware of the active CPU. */
package com.lorridor.core.db;

import com.lorridor.core.Bean;
import com.lorridor.core.Comp;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.utils.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * The peripherals and registers of a project's active CPU, as its project file lists them.
 */
public interface ICpuHWProxy {

	/** @return the name of the CPU's own configuration peripheral (Id "CPU"), or null */
	@Nullable
	String getConfigRegsPeriphery();

	/** @return the first peripheral that one of the bean's property values names, or null */
	@Nullable
	ICPUPeripheral getPeripheryAllocatedByBean(Bean bean);

	/** @return the names of the active CPU's peripherals, or null without a CPU */
	@Nullable
	String[] getPeripheralsForInitialization();

	/** @return the names of the peripheral's registers, or null for an unknown peripheral */
	@Nullable
	List<String> getPeripheralRegisters(IPEProject project, String peripheral);

	/**
	 * @return a changeable collection with the registers of the named peripheral, or null when
	 *         the name is null or the peripheral has no registers
	 */
	@Nullable
	Collection<IBunchOfRegisters> getCompAndPripheralInitializationRegisters(IPEProject project, Comp component,
			@Nullable String peripheral);

	/** @return the configuration peripheral for a CPU, the allocated peripheral for a bean, or null */
	@Nullable
	String getPeripheryForComponent(Comp component);

	/**
	 * The stand-in knows one kind of peripheral, so every kind gives all of them.
	 *
	 * @param kind the kind of peripherals
	 * @return a new list of the active CPU's peripherals
	 */
	Collection<ICPUPeripheral> getPeripheries(int kind);
}
