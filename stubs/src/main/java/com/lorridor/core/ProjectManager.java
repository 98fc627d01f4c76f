/* Stand-in for the IDE core (stubs/): finds and caches the projects of the workspace. */
package com.lorridor.core;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An Eclipse project is a PE project when a *.pe file lies at its root. Each file is read once
 * and read again when it has changed since.
 */
public class ProjectManager {

	private static final ProjectManager DEFAULT = new ProjectManager();

	private final Map<IFile, ProjectPE> projects = new HashMap<>();

	/** @return the manager */
	@NonNull
	public static ProjectManager getDefault() {
		return DEFAULT;
	}

	/** @return the first *.pe file at the root of the open project, or null */
	@Nullable
	public IFile findPEProjectFile(@Nullable IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		try {
			for (IResource member : project.members()) {
				if (member instanceof IFile && "pe".equals(member.getFileExtension())) { //$NON-NLS-1$
					return (IFile) member;
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** @return the project of that file, or null when it can't be read */
	@Nullable
	public synchronized ProjectPE getProject(@NonNull IFile file) {
		ProjectPE project = projects.get(file);
		if (project == null || project.stamp != file.getModificationStamp()) {
			project = ProjectPE.load(file);
			projects.put(file, project);
		}
		return project;
	}

	/** @return the project of that file, or null when it can't be read */
	@Nullable
	public ProjectPE getProject(@NonNull IFile file, @Nullable IProgressMonitor monitor) {
		return getProject(file);
	}

	/** @return the PE project of the Eclipse project, or null */
	@Nullable
	public ProjectPE findProjectByEclipseProject(@Nullable IProject project) {
		IFile file = findPEProjectFile(project);
		return file == null ? null : getProject(file);
	}

	/**
	 * Forgets the project: it no longer writes its file, and the next getProject reads the file
	 * again.
	 *
	 * @param project the project
	 * @param options not used: the stand-in closes without saving
	 */
	public synchronized void closeProject(@NonNull ProjectPE project, int options) {
		project.closed = true;
		projects.remove(project.getProjectFile());
	}
}
