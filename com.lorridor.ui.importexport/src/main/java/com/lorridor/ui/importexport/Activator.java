package com.lorridor.ui.importexport;

import com.lorridor.core.Comp;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.ui.projectpanel.helpers.ProjectSelectionHelper;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator.
 */
public class Activator extends AbstractUIPlugin {

	/** The plug-in's id. */
	@NonNull
	public static final String PLUGIN_ID = "com.lorridor.ui.importexport"; //$NON-NLS-1$

	/**
	 * @param path the image's path in this plug-in, e.g. "icons/pe.gif"
	 * @return its descriptor; the missing-image descriptor when there is no such image
	 */
	@NonNull
	public static ImageDescriptor getImageDescriptor(@NonNull String path) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}

	/**
	 * The PE projects that the selected elements belong to, in order and each once: an IProject or
	 * other IResource through its project, a Comp through its project, or an IPEProject itself.
	 * When the selection names none, the currently selected project in the workbench, if it is a
	 * PE project.
	 *
	 * @param selection the selection, may be null
	 * @return the projects; an empty array when there are none
	 */
	@NonNull
	public static IPEProject[] getSelectedProjects(@Nullable IStructuredSelection selection) {
		Set<IPEProject> projects = new LinkedHashSet<>();
		if (selection != null) {
			for (Object element : selection.toList()) {
				IPEProject project = null;
				if (element instanceof IPEProject) {
					project = (IPEProject) element;
				} else if (element instanceof Comp) {
					project = ((Comp) element).getProject();
				} else if (element instanceof IResource) {
					project = ProjectManager.getDefault().findProjectByEclipseProject(((IResource) element).getProject());
				}
				if (project != null) {
					projects.add(project);
				}
			}
		}
		if (projects.isEmpty()) {
			IPEProject project = ProjectSelectionHelper.getExpertPrjInSelectedProject();
			if (project != null) {
				projects.add(project);
			}
		}
		return projects.toArray(new IPEProject[0]);
	}
}
