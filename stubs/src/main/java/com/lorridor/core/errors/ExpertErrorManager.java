/* Stand-in for the IDE core (stubs/): problem reporting. */
package com.lorridor.core.errors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

/**
 * Reports problems as workspace problem markers.
 */
public class ExpertErrorManager {

	/** The plug-in id of log entries. */
	private static final String PLUGIN_ID = "com.lorridor.core"; //$NON-NLS-1$

	/**
	 * Creates a problem marker on the resource; with no resource, or when the marker can't be
	 * created, logs the problem to the Eclipse log instead.
	 *
	 * @param message the problem's text
	 * @param resource the resource the problem is about
	 * @param severity an IMarker.SEVERITY_* value
	 * @param location the marker's location text
	 * @param sourceId the marker's source id
	 */
	public static void reportProblemAdvanced(@Nullable String message, @Nullable IResource resource, int severity,
			@Nullable String location, @Nullable String sourceId) {
		String text = UtilsText.safeString(message);
		if (resource != null) {
			Map<String, Object> attributes = new HashMap<>();
			attributes.put(IMarker.MESSAGE, text);
			attributes.put(IMarker.SEVERITY, Integer.valueOf(severity));
			if (location != null) {
				attributes.put(IMarker.LOCATION, location);
			}
			if (sourceId != null) {
				attributes.put(IMarker.SOURCE_ID, sourceId);
			}
			try {
				resource.createMarker(IMarker.PROBLEM, attributes);
				return;
			} catch (CoreException e) {
				Platform.getLog(ExpertErrorManager.class).log(e.getStatus());
			}
		}
		int logSeverity;
		switch (severity) {
		case IMarker.SEVERITY_ERROR:
			logSeverity = IStatus.ERROR;
			break;
		case IMarker.SEVERITY_WARNING:
			logSeverity = IStatus.WARNING;
			break;
		default:
			logSeverity = IStatus.INFO;
			break;
		}
		Platform.getLog(ExpertErrorManager.class).log(new Status(logSeverity, PLUGIN_ID, text));
	}
}
