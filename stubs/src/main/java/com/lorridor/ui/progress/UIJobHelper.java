/* Stand-in for the IDE core (stubs/): runs code in UI jobs. */
package com.lorridor.ui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

import com.lorridor.utils.NonNull;

/**
 * Runs code on the UI thread through the job manager.
 */
public class UIJobHelper {

	/**
	 * Schedules a {@link UIJob} that runs the runnable.
	 *
	 * @param runnable the code
	 * @param name the job's name
	 * @param system whether the job is a system job (not shown in the progress view)
	 */
	public static void runUIJob(@NonNull Runnable runnable, @NonNull String name, boolean system) {
		UIJob job = new UIJob(name) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				runnable.run();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(system);
		job.schedule();
	}
}
