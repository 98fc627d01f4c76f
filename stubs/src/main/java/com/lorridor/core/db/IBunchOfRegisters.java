/* Stand-in for the IDE core (stubs/): registers initialized together. */
package com.lorridor.core.db;

import java.util.List;

/**
 * The registers of one peripheral.
 */
public interface IBunchOfRegisters {

	/** @return the registers, a list the caller may change */
	List<ICPURegister> getRegisters();
}
