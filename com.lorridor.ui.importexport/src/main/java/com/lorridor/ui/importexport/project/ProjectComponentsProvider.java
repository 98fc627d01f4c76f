/*
 * Supplies the contents, labels and colours of a JFace tree that shows an IPEProject as up to five
 * groups: configurations, operating-system components, processors, other components and top-level
 * project resources. When inputChanged receives a new project, buildTree disables the tree and
 * schedules a background job. That job waits for the project, refills the five shared lists and
 * then schedules a UI job that refreshes the viewer, runs treeRefresher and re-enables the tree.
 * The list objects themselves are the group nodes, so getText, getParent and getElements recognise
 * them by identity. The public allow flags are read while a build runs, so changing them only
 * takes effect on the next build.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.Configuration;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.SharedPEImages;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.ui.progress.UIJobHelper;
import com.lorridor.ui.projectpanel.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * @if javaDoc 
 * Content provider for Project tree viewer.
 * @endif
 */
public class ProjectComponentsProvider implements ITreeContentProvider, ILabelProvider, IColorProvider {

	/**
	 * Resources whose names start with this prefix are left out of the sources group, folder
	 * children and hasChildren.
	 */
	@NonNull
	private static final String DOT_STRING = "."; //$NON-NLS-1$

	/**
	 * Group labels, passed through safeString so they stay non-null even when a message is
	 * missing.
	 */
	@NonNull
	private static final String PROJECT_CONFIGURATIONS = UtilsText.safeString(Messages.DefaultPEProjectTreeNodeProvider_PanelTreeNodeConfigurations);

	@NonNull
	private static final String PROJECT_OPERATING_SYSTEM = UtilsText.safeString(Messages.DefaultPEProjectTreeNodeProvider_PanelTreeNodeOS);

	@NonNull
	private static final String PROJECT_EMBEDDED_COMPONENTS = UtilsText.safeString(Messages.DefaultPEProjectTreeNodeProvider_PanelTreeNodeEmbeddedComponents);

	@NonNull
	private static final String PROJECT_PROCESSORS = UtilsText.safeString(Messages.DefaultPEProjectTreeNodeProvider_PanelTreeNodeCpus);

	@NonNull
	private static final String PROJECT_SOURCES = UtilsText.safeString(com.lorridor.ui.importexport.Messages.ProjectComponentsProvider_TreeNodeSources);

	/** description color of disabled components. */
	@NonNull
	private static final Color COLOR_GRAY = new Color(null, 128, 128, 128);

	/**
	 * The current input. While it is null, getElements, getChildren and getParent return null and
	 * hasChildren returns false. inputChanged sets it and the build job reads it.
	 */
	IPEProject project;

	/**
	 * Each list also serves as the tree node of its own group. The build job clears and refills it
	 * in place rather than replacing it, so the viewer's references to the group stay valid.
	 */
	@NonNull
	ArrayList<Configuration> configurationItems = new ArrayList<Configuration>();

	/**
	 * Beans that carry an OperatingSystemId option, filled only while allowRTOs is true; otherwise
	 * they go to componentItems.
	 */
	@NonNull
	ArrayList<Bean> RTOSItems = new ArrayList<Bean>();

	@NonNull
	ArrayList<CPU> CPUItems = new ArrayList<CPU>();

	@NonNull
	ArrayList<Bean> componentItems = new ArrayList<Bean>();

	/**
	 * Top-level project folders that have members, followed by top-level files, all with names not
	 * starting with a dot. It is filled only when allowSources is true.
	 */
	@NonNull
	ArrayList<IResource> sourceFiles = new ArrayList<IResource>();

	/**
	 * The most recently scheduled build. The done listener compares against it to decide whether a
	 * cancelled build still owns the tree's enabled state.
	 */
	@Nullable
	private Job buildTreeJob = null;

	/* Public configuration */
	public boolean allowDisabledComponents = true;
	public boolean allowConfigurtions = true;
	public boolean allowRTOs = true;
	public boolean allowSources = false;

	/**
	 * In case we want to refresh other part of tree after the tree was rebuilt
	 */
	@NonNull
	final Runnable treeRefresher;

	/**
	 * @if javaDoc 
	 * Constructor 
	 * @param treeRefresher
	 * @endif
	 */
	public ProjectComponentsProvider(@NonNull final Runnable treeRefresher) {
		this.treeRefresher = treeRefresher;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public void dispose() {
		// A build still running is stopped and no longer counts as this provider's build.
		final Job job = buildTreeJob;
		// With the field null, the done listener of the cancelled job sees no match and schedules
		// no re-enable of the tree.
		buildTreeJob = null;
		if (job != null) {
			job.cancel();
		}
		project = null;
		configurationItems.clear();
		RTOSItems.clear();
		CPUItems.clear();
		componentItems.clear();
		sourceFiles.clear();
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		if (newInput instanceof IPEProject) {
			// Giving the same project again returns at once, so it does not rebuild the lists.
			if (project == newInput)
				return;
			project = (IPEProject) newInput;
			// With any other viewer type the project is stored but no build runs, so the groups
			// keep whatever the lists already hold.
			if (viewer instanceof TreeViewer) {
				buildTree((TreeViewer)viewer);
			}

		} else {
			// The lists are not cleared here; the content methods hide them because project is
			// null, and a build that has not yet started cancels itself when it reads null.
			project = null;
		}
	}

	// Label Providers Implementation 

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public void addListener(final ILabelProviderListener listener) {
		// nothing to do
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public boolean isLabelProperty(final Object element, final String property) {
		return false;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Image getImage(final Object element) {
		// A bean without a component reference falls through and gets no image. Group lists and
		// folders both get the workbench folder icon.
		if (element instanceof Bean) {
			IComponentReference reference = ((Bean) element).getComponentReference();
			if (reference != null) {
				return SharedPEImages.getBeanImage(reference);
			}
		} else if (element instanceof Configuration) {
			return SharedPEImages.getPEImage("configuration.gif"); //$NON-NLS-1$

		} else if ((element instanceof ArrayList) || (element instanceof IFolder)) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		} else if ((element instanceof IFile)) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
		}
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public String getText(final Object element) {
		// CPU is tested before Bean. When the variant is empty the type stands in, so a CPU named
		// "C1" with an empty variant and type "T" shows "C1:T".
		if (element instanceof CPU) {
			String variant = ((CPU) element).getCpuVariant();
			if (UtilsText.isEmpty(variant))
				variant = ((Bean) element).getType();
			return ((CPU) element).getName() + ":" + variant; //$NON-NLS-1$
		} else if (element instanceof Bean) {
			return ((Bean) element).getName() +":"+ ((Bean) element).getType();
		} else if (element instanceof Configuration) {
			return ((Configuration) element).getName();
		} else if (element instanceof IResource) {
			return ((IResource)element).getName();  
		} else if (element == configurationItems) {
			return PROJECT_CONFIGURATIONS;
		} else if (element == RTOSItems) {
			return PROJECT_OPERATING_SYSTEM;
		} else if (element == CPUItems) {
			return PROJECT_PROCESSORS;
		} else if (element == componentItems) {
			return PROJECT_EMBEDDED_COMPONENTS;
		} else if (element == sourceFiles) {
			return PROJECT_SOURCES;
		}
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Color getForeground(final Object element) {
		// Disabled beans only appear when allowDisabledComponents was true at build time; they are
		// drawn in gray.
		if ((element instanceof Bean) && !((Bean) element).isComponentEnabled()) {
			return COLOR_GRAY;
		}
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Color getBackground(final Object element) {
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public void removeListener(final ILabelProviderListener listener) {
		// nothing to do
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Object[] getElements(final Object inputElement) {
		if (project == null)
			return null;
		if (inputElement instanceof ArrayList) {
			return ((ArrayList<?>) inputElement).toArray();

		} else if (inputElement instanceof IPEProject) {
			// Groups are always offered in this order: configurations, operating systems,
			// processors, components, sources. Empty groups are left out, so no empty folder nodes
			// appear.
			ArrayList<ArrayList> children = new ArrayList<ArrayList>();
			if (configurationItems.size() > 0) {
				children.add(configurationItems);
			}
			if (RTOSItems.size() > 0) {
				children.add(RTOSItems);
			}
			if (CPUItems.size() > 0) {
				children.add(CPUItems);
			}
			if (componentItems.size() > 0) {
				children.add(componentItems);
			}
			if (sourceFiles.size() > 0) {
				children.add(sourceFiles);
			}
			return children.toArray();
		}

		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Object[] getChildren(final Object parentElement) {
		if (project == null)
			return null;
		// Folder children list subfolders first and files second. When the members cannot be read,
		// the error is printed and an empty array is returned.
		if (parentElement instanceof IFolder) {
			IResource[] members = null;
			final ArrayList<IResource> result = new ArrayList<IResource>();
			try {
				members = ((IFolder)parentElement).members();
			} catch (CoreException e) {
				e.printStackTrace();
			}			
			if (members != null) {
				// prior to files display only folders containing files 
				for (final IResource res : members) {
					if (res instanceof IFolder) {
						try {
							final IResource[] subFolders = ((IFolder)res).members();
							// Empty subfolders are skipped, and so are subfolders whose members
							// cannot be read.
							if (subFolders.length == 0)
								continue;
						} catch (CoreException e) {
							continue;
						}
						if (!res.getName().startsWith(DOT_STRING)) {
							result.add(res);
						}
					}
				}
				// then display files
				for (final IResource res : members) {
					if (res instanceof IFile) {
						if (!res.getName().startsWith(DOT_STRING)) {
							result.add(res);
						}
					}
				}
			}
			return result.toArray();
		} else if (parentElement instanceof ArrayList) {
			return ((ArrayList<?>) parentElement).toArray();
		}
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public Object getParent(final Object element) {
		if (project == null)
			return null;
		// These tests mirror the classification in the build job and must stay in step with it, or
		// the viewer would look for an item under the wrong group.
		if (element instanceof Configuration) {
			return configurationItems;
		}
		if (element instanceof CPU) {
			return CPUItems;
		}
		if (element instanceof Bean) {
			if (((Bean) element).getOptionsEntryString("OperatingSystemId") != null && allowRTOs) { //$NON-NLS-1$
				return RTOSItems;
			}
			return componentItems;
		}
		if (element instanceof IResource) {
			// Top-level members sit in the sources group; deeper ones in their folder.
			return ((IResource) element).getParent() instanceof IFolder ? ((IResource) element).getParent() : sourceFiles;
		}
		if (element instanceof ArrayList) {
			// A group's parent is the project input itself.
			return project;
		}
		return null;
	}

	/**
	 * @if javaDoc 
	 * {@inheritDoc}
	 * @endif
	 */
	@Override
	public boolean hasChildren(final Object element) {
		if (project == null)
			return false;
		// This must agree with getChildren: a folder counts as having children only if it holds a
		// file or a non-empty folder whose name does not start with a dot.
		if (element instanceof ArrayList) {
			if (((ArrayList) element).size() > 0) {
				return true;
			}
		} else if (element instanceof IFolder) {
			IResource[] members = null;
			try {
				members = ((IFolder)element).members();
			} catch (CoreException e) {
				e.printStackTrace();
			}
			if (members != null) {
				for (final IResource res : members) {
					if ((res instanceof IFolder) || (res instanceof IFile)) {
						if (res instanceof IFolder) {
							try {
								final IResource subFolders[] = ((IFolder) res).members();
								if (subFolders.length == 0)
									continue;
							} catch (CoreException e) {
								continue;
							}
						}
						if (!res.getName().startsWith(DOT_STRING)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * False from the start of a build until its updateTree runs, and true when there was no
	 * project to build. A cancelled build leaves it false.
	 */
	boolean refreshed = false;

	/**
	 * Fill tree structure asynchronously. 
	 */
	private void buildTree(@NonNull final TreeViewer treeViewer) {
		// Without a project nothing is scheduled, and the tree counts as refreshed.
		if (project == null) {
			refreshed = true;
			return;
		}
		refreshed = false;

		/* Disable tree node update */
		treeViewer.getTree().setEnabled(false);
		treeViewer.getTree().setRedraw(false);

		final Runnable updateTree = new Runnable () {
			@Override
			public void run() {
				// This is set before the disposed check, so a build that finishes after disposal
				// of the viewer still reports refreshed.
				refreshed = true;
				// The viewer may have been disposed while the job ran.
				if (treeViewer.getTree().isDisposed()) {
					return;
				}
				// The viewer must hold the rebuilt groups before the refresher checks their items.
				treeViewer.refresh();
				if (treeRefresher!=null) {
					treeRefresher.run();
				}
				treeViewer.getTree().setEnabled(true);
				treeViewer.getTree().setRedraw(true);
				treeViewer.refresh();
			}			
		};

		// The previous build is captured here so the new job can join it before touching the
		// shared lists.
		final Job job = buildTreeJob;
		if (job != null && job.getState() != Job.NONE) {
			// A cancelled job returns before it schedules updateTree, so the tree is re-enabled
			// here. This also undoes the disabling just above for this rebuild. A job that has
			// already ended is left alone.
			treeViewer.getTree().setEnabled(true);
			treeViewer.getTree().setRedraw(true);
			job.cancel();
		}
		buildTreeJob = new Job("Export: Build Tree") {  //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor == null) {
					monitor = new NullProgressMonitor(); 
				}
				// A cancelled build may still be filling the lists, so this one waits for it first.
				if (job != null) {
					try {
						job.join();
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
				}
				// The project is read once, so an input change during the build does not switch
				// projects halfway. A null project cancels the build.
				final IPEProject prj = project;
				if (prj == null) {
					return Status.CANCEL_STATUS;
				}
				// The result of the wait is not checked, so the build goes on once the call
				// returns.
				prj.waitForUpdated(false, 120000);
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// The lists are cleared and refilled on the job thread while the tree is disabled
				// and not redrawing.
				configurationItems.clear();
				RTOSItems.clear();
				CPUItems.clear();
				componentItems.clear();
				sourceFiles.clear();
				// The loop runs over this copy of the project's beans.
				final ArrayList<Bean> beans = prj.getBeansCopy();
				if (allowConfigurtions) {
					configurationItems.addAll(prj.getConfigurations());
				}
				for (final Bean bean : beans) {
					// Disabled beans are dropped before the cancel check when
					// allowDisabledComponents is false.
					if (!bean.isComponentEnabled() && !allowDisabledComponents)
						continue;
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// The first matching test decides the group: CPU first, then an
					// OperatingSystemId option while allowRTOs is true, otherwise components.
					if (bean instanceof CPU) {
						CPUItems.add((CPU) bean);
					} else if ((bean.getOptionsEntryString("OperatingSystemId") != null) && allowRTOs) { //$NON-NLS-1$
						RTOSItems.add(bean);
					} else {
						componentItems.add(bean);
					}
				}
				if (allowSources) {
					// Sources are the members of the Eclipse project that holds the project file,
					// filtered by the same rules as getChildren.
					final IProject eProject = prj.getProjectFile().getProject();
					IResource[] members = null;
					try {
						members = eProject.members();
					} catch (CoreException e) {
						e.printStackTrace();
					}
					if (members != null) {
						// prior to files display only folders containing files 
						for (final IResource res : members) {
							if (res instanceof IFolder) {
								try {
									final IResource[] subFolders = ((IFolder)res).members();
									if (subFolders.length == 0)
										continue;
								} catch (CoreException e) {
									continue;
								}
								if (!res.getName().startsWith(DOT_STRING)) {
									if (monitor.isCanceled()) {
										return Status.CANCEL_STATUS;
									}
									sourceFiles.add(res);
								}
							}
						}
						// then display files
						for (final IResource res : members) {
							if (res instanceof IFile) {
								if (!res.getName().startsWith(DOT_STRING)) {
									if (monitor.isCanceled()) {
										return Status.CANCEL_STATUS;
									}
									sourceFiles.add(res);
								}
							}
						}
					}
				}
				// A build cancelled at this point leaves the lists filled but schedules no
				// updateTree; the done listener re-enables the tree instead.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				UIJobHelper.runUIJob(updateTree, "Export: Refresh Tree", true); //$NON-NLS-1$
				return Status.OK_STATUS;
			}
		};
		buildTreeJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				// A cancelled build schedules no updateTree. Unless a newer build or dispose has
				// taken over, the tree is enabled and redrawn again here.
				if (event.getResult().getSeverity() == IStatus.CANCEL && buildTreeJob == event.getJob()) {
					UIJobHelper.runUIJob(() -> {
						// The viewer may already be disposed when this UI job runs.
						if (!treeViewer.getTree().isDisposed()) {
							treeViewer.getTree().setEnabled(true);
							treeViewer.getTree().setRedraw(true);
						}
					}, "Export: Enable Tree", true); //$NON-NLS-1$
				}
			}
		});
		buildTreeJob.schedule();
	}

	/**
	 * Callers can poll this to learn whether the latest build has reached the viewer.
	 */
	public boolean isRefreshed() {
		return refreshed;
	}
}
