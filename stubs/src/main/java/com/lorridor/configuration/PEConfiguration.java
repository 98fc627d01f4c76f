/* Stand-in for the IDE core (stubs/): preferences and the system directory. */
package com.lorridor.configuration;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

import com.lorridor.utils.NonNull;

/**
 * Where the core keeps its settings and its system files.
 */
public class PEConfiguration {

	/** The system property naming the system directory. */
	private static final String SYSTEM_DIRECTORY_PROPERTY = "com.lorridor.systemDirectory"; //$NON-NLS-1$

	/** The preference node of the core. */
	private static final String PREFERENCE_NODE = "com.lorridor.core"; //$NON-NLS-1$

	/**
	 * @return the instance-scope (workspace) preferences of the core
	 */
	@NonNull
	public static IEclipsePreferences getPreferenceStorage() {
		return InstanceScope.INSTANCE.getNode(PREFERENCE_NODE);
	}

	/**
	 * @return the system directory: the system property com.lorridor.systemDirectory, "" when unset
	 */
	@NonNull
	public static String getSystemDirectory() {
		return System.getProperty(SYSTEM_DIRECTORY_PROPERTY, ""); //$NON-NLS-1$
	}
}
