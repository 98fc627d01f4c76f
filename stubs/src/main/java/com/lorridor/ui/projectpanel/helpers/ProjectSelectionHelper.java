/* Stand-in for the IDE core (stubs/): the project selected in the workbench. */
package com.lorridor.ui.projectpanel.helpers;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.utils.Nullable;

/**
 * Finds the project selected in the Project Explorer. Call from the UI thread.
 */
public class ProjectSelectionHelper {

	/**
	 * The project of the first element selected in the Project Explorer of the site's window (the
	 * active window when the site is null); when that view has no selection, of the window's
	 * current selection.
	 *
	 * @param site a part's site, or null
	 * @return the project, or null when there is no window or no selected resource
	 */
	@Nullable
	public static IProject getSelectedProjectInNavigator(@Nullable IWorkbenchPartSite site) {
		IWorkbenchWindow window = null;
		if (site != null) {
			window = site.getWorkbenchWindow();
		} else if (PlatformUI.isWorkbenchRunning()) {
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		if (window == null) {
			return null;
		}
		ISelectionService service = window.getSelectionService();
		ISelection selection = service.getSelection(IPageLayout.ID_PROJECT_EXPLORER);
		if (selection == null || selection.isEmpty()) {
			selection = service.getSelection();
		}
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		return null;
	}

	/**
	 * @return the PE project of the project selected in the active window's Project Explorer, or
	 *         null
	 */
	@Nullable
	public static IPEProject getExpertPrjInSelectedProject() {
		return ProjectManager.getDefault().findProjectByEclipseProject(getSelectedProjectInNavigator(null));
	}
}
