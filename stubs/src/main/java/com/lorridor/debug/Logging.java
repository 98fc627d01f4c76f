/* Stand-in for the IDE core (stubs/): console logging. */
package com.lorridor.debug;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

/**
 * Log messages.
 */
public class Logging {

	/** The plug-in id used when no source is given. */
	private static final String DEFAULT_SOURCE = "com.lorridor.core"; //$NON-NLS-1$

	/**
	 * Writes an INFO entry to the Eclipse log and the message to System.out.
	 *
	 * @param message the message
	 * @param source the plug-in id the entry is logged for
	 */
	public static void logConsole(@Nullable String message, @Nullable String source) {
		String pluginId = UtilsText.isEmpty(source) ? DEFAULT_SOURCE : source;
		String text = UtilsText.safeString(message);
		Platform.getLog(Logging.class).log(new Status(IStatus.INFO, pluginId, text));
		System.out.println(text);
	}
}
