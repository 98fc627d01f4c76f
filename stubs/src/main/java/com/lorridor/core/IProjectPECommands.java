/* Stand-in for the IDE core (stubs/): the project's text commands. */
package com.lorridor.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Commands that a project runs on text it is given.
 */
public interface IProjectPECommands {

	/**
	 * Runs a named command.
	 *
	 * @param command the command's name, e.g. "importProject"
	 * @param argument the command's text
	 * @param monitor progress
	 * @return false when the command is unknown or fails
	 */
	boolean command(String command, String argument, IProgressMonitor monitor);
}
