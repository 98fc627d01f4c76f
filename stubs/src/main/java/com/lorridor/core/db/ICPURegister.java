/* Stand-in for the IDE core (stubs/): a register of the CPU. */
package com.lorridor.core.db;

/**
 * A register with its address, width, value after initialization and description.
 */
public interface ICPURegister {

	/** @return the register's name */
	String getName();

	/** @return the address */
	Long getAddress();

	/** @return the width in bits (8, 16 or 32) */
	int getWidth();

	/** @return the value after initialization */
	Long getInitValue();

	/** @return the description */
	String getHint();
}
