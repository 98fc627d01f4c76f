/*
 * Builds a wizard page for exporting project components to a file. The user picks a workspace
 * project in the left table, checks components in the right tree, and chooses an output path in an
 * editable combo. The combo offers each writable repository's export folder plus a default
 * directory. Picking a project loads its components through a provider that calls back to set the
 * initial checks. The combo listeners keep `exportedFileName`, the repository label and the item
 * list in step with the typed path. `checkOKstatus` rechecks the whole page after each change, and
 * `saveDefaultPath` stores the chosen directory for `getDefaultDir` to reuse next time.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.Comp;
import com.lorridor.core.Configuration;
import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Subclasses can change `exportFileExtension`, `FINISH_EXPORT_TEXT`, `importExportTag` and the
 * provider factory. Field initializers run in declaration order, so `exportedFileName` is built
 * from the extension value at construction, giving "exportFile.pef".
 */
public class SelectComponentsWizardPage extends WizardPage {

	@NonNull
	private static final String NO_PROJECT_SELECTED = UtilsText.safeString(Messages.SelectComponentsWizardPage_NoProjectSelected);
	@NonNull
	private static final String NO_COMPONENTS_SELECTED = UtilsText.safeString(Messages.SelectComponentsWizardPage_NoComponentsSelected);
	@NonNull
	private static final String SELECT_FILE_TO_EXPORT = UtilsText.safeString(Messages.SelectComponentsWizardPage_SelectFileToExport);
	
	Composite container;
	private IPEProject[] projects;
	private TableViewer projectsTableViewer;
	private Table projectsTable;
	
	/**
	 * The check tree lists the selected project's components. It stays disabled until a project's
	 * components have been loaded.
	 */
	protected CheckboxTreeViewer componentsTreeView;
	ProjectComponentsProvider projectProvider = null;
	Tree componentsTree;
	
	private Composite dirPanel;
	
	/**
	 * Set by `fillComponentsOfProject`. The description text, the CPU-family board folder and the
	 * CPU type in the description are all read from it.
	 */
	public IPEProject recentlySelectedProject = null; 
	
	/**
	 * Holds the text of the selected table row, or null once the selection is cleared.
	 */
	String recentlySelectedProjectName = null;
	
	/**
	 * A single image created when the class loads and shared by every instance. The project table
	 * shows it for rows that map to a PE project.
	 */
	@Nullable
	private static final Image iconPE = Activator.getImageDescriptor("icons/pe.gif").createImage();  
   
	/**
	 * The combo's text is the full output file path, and its items are the candidate paths from
	 * `getRepositoriesNamesOptions`.
	 */
	Combo selectedRepository;
	
    /**
     * ".pef" makes repository paths end in a Templates folder. ".peb" makes them end in
     * BoardConfigurations and selects the board-configuration description.
     */
    protected String exportFileExtension = ".pef";
    public String descriptionText = Messages.ExportComponents_Description;

    @NonNull
    public static final String EXPORT_FILE_INITIAL_NAME_PREFIX = "exportFile"; //$NON-NLS-1$

    /**
     * The modify listener replaces this with the part of the typed path below a repository folder.
     * That remainder is then appended to every option in the combo.
     */
    @NonNull
	protected String exportedFileName = EXPORT_FILE_INITIAL_NAME_PREFIX + exportFileExtension;
    
    protected ProjectManager projectManager = ProjectManager.getDefault();
    
    /**
     * The preference key under which the last export directory is stored and read back.
     */
    public String importExportTag;
    
    protected String FINISH_EXPORT_TEXT = Messages.SelectComponentsWizardPage_ExportSelectedComponentsIntoFile;	

    Label repWrnLabel;
    
    Text descText;
    
    Label repositoryLabel;
    
    /**
     * The directory part of the last combo item chosen from the list. The browse dialog opens
     * there after the directory has been created.
     */
    @Nullable
    String repositoryFilterPath;
    
    /**
     * When set, only the bean whose ID matches this component starts out checked.
     */
    @Nullable
    Comp componentToSelect;
    
    /**
     * Set by the combo selection listener and cleared after a browse. While it is false, the
     * modify listener writes the typed text back after rebuilding the items.
     */
    boolean isSelected = false;
    
    // true when the text of the combo is being set from the browse dialog
    boolean isBrowseActive = false;
    
    /**
     * The path returned by the last browse dialog. The modify listener uses it in place of the
     * combo text.
     */
    @Nullable
    String resultBrowse = null;
    
    /**
     * Computed once when the page is constructed, from the repositories that exist at that time.
     */
    @NonNull
    protected List<IComponentRepository> nonReadOnlyReps = constructNonReadOnlyRepositories();
    
	/**
	 * Callers get a read-only view, so the list order set below cannot be changed from outside.
	 */
	public Collection<IComponentRepository> getNonReadOnlyReps() {
		return Collections.unmodifiableCollection(nonReadOnlyReps);
	}

	@NonNull
	private static List<IComponentRepository> constructNonReadOnlyRepositories() {
    	List<IComponentRepository> reps = new ArrayList<IComponentRepository>();
    	for (IComponentRepository r : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories())
    		if (!r.isReadOnly())
    			reps.add(r);
        // Sorts by descending local-path length. For example, paths of length 20 and 12 compare as
        // 12 - 20 = -8, so the 20-character path comes first. The first entry supplies the label's
        // initial repository name and `getDefaultDir`'s Templates folder.
        Collections.sort(reps, new Comparator<IComponentRepository>() {
			@Override
			public int compare(IComponentRepository o1, IComponentRepository o2) {
	    		int first = UtilsText.safeString(o1.getLocalPath()).length();
	    		int second = UtilsText.safeString(o2.getLocalPath()).length();
	    		return second - first;
			}});
    	
		return reps;
	}

	static final String SPACE = " "; //$NON-NLS-1$
    
    /**
     * Create the wizard.
     */
    public SelectComponentsWizardPage(String pageName, IPEProject[] projects) {
    	// The page starts with an error message, so it cannot be treated as complete before a
    	// project is chosen.
    	super(pageName);
		this.projects = projects;
		setTitle(Messages.SelectComponentsWizardPage_Title);
		setErrorMessage(NO_PROJECT_SELECTED);		
		importExportTag = "importExportComponentsPath"; //$NON-NLS-1$
	}
    
    public SelectComponentsWizardPage(String pageName, IPEProject[] projects, @NonNull Comp componentsToSelect) {
    	// Same as the two-argument constructor, but marks one component to be checked instead of
    	// checking by enabled state.
    	this(pageName, projects);
    	componentToSelect = componentsToSelect;
    }

    /**
     * Create contents of the wizard.
     * @param parent
     */
    public void createControl(Composite parent) {
        // Lays out two equal columns, projects on the left and the component tree on the right. A
        // bottom panel spanning both columns holds the path combo, the browse button, the
        // repository labels and the description box.
        container = new Composite(parent, SWT.NULL);

        GridData data = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(data);
        GridLayout gridLayout = new GridLayout(2, true);
        container.setLayout(gridLayout);

        Composite leftPanel = new Composite(container, SWT.NULL);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 1;
        leftPanel.setLayout(new GridLayout(1, true));
        leftPanel.setLayoutData(gridData);

        // project table
        Label label = new Label(leftPanel, SWT.NULL);
        label.setText(Messages.SelectComponentsWizardPage_LabelSelectProject);

        projectsTableViewer = new TableViewer(leftPanel, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        // A project row shows its name, and gets the PE icon if the project manager maps it to a
        // PE project or the folder icon otherwise. Other element types get no text.
        projectsTableViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
				
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element instanceof IProject) {
					return ((IProject)element).getName();
				}
				return null;
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				 if (element instanceof IProject) { // check type here
					 ProjectPE projectPE = projectManager.findProjectByEclipseProject((IProject)element);
					 if (projectPE != null) {
						 return iconPE;
					 }
				 }
				 
				 return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
			}
		});
        projectsTable = projectsTableViewer.getTable();
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.widthHint = 250;
        gridData.heightHint = 150;
        projectsTable.setLayoutData(gridData);
        projectsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new selection reloads the component tree and then rebuilds the description for
				// the new project's CPU.
				checkProjectSelection();
				refreshDescription();
			}
		});

        // The first project passed in counts as the active one, and its table row is preselected
        // further down.
        IProject activeProject = null;
        if(projects.length > 0) {
        	activeProject = projects[0].getProjectFile().getProject();
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject[] iProjects = workspace.getRoot().getProjects();
        int	selected = -1;
        // Only open projects that have a PE project file are listed. `selected` records the row of
        // the first listed project that is the active project; if it was the third row added, the
        // item count is 3 and `selected` is 2.
        for (IProject project : iProjects)
        {
        	if(project.isOpen()) {
	         	IFile pefile = projectManager.findPEProjectFile(project);
	         	if(pefile != null) {
		            projectsTableViewer.add(project);
		            if(project == activeProject && selected == -1) {
		            	selected = projectsTable.getItemCount() - 1;
		            }
	         	}
        	}
        }
 
        Composite rightPanel = new Composite(container, SWT.NULL);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        rightPanel.setLayout(new GridLayout(1, true));
        rightPanel.setLayoutData(gridData);
        
        label = new Label(rightPanel, SWT.NULL);
        label.setText(Messages.SelectComponentsWizardPage_LabelSelectComponents);
        componentsTreeView = new CheckboxTreeViewer(rightPanel, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        componentsTree = componentsTreeView.getTree();
        componentsTree.setLayoutData(gridData);
        componentsTreeView.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking or unchecking an element applies to its whole subtree, and then the
				// page is revalidated.
				componentsTreeView.setSubtreeChecked(event.getElement(), event.getChecked());
				checkOKstatus();
			}

		});
        componentsTree.setEnabled(false);
        
        dirPanel = new Composite(container, SWT.NULL);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.horizontalSpan = 2;
        dirPanel.setLayoutData(gridData);
        dirPanel.setLayout(new GridLayout(3, false));
		
        Label selectFileLabel = new Label(dirPanel, SWT.NULL);
        selectFileLabel.setText(Messages.SelectComponentsWizardPage_LabelSelectOutputFile);
		selectedRepository = new Combo(dirPanel, SWT.DROP_DOWN);
		selectedRepository.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));        
		Button browseButton = new Button(dirPanel, SWT.PUSH);
        browseButton.setText(Messages.SelectComponentsWizardPage_Browse);
        repositoryLabel = new Label(dirPanel, SWT.NULL);
        String name = ""; //$NON-NLS-1$
        if(!nonReadOnlyReps.isEmpty()){
        	name = nonReadOnlyReps.get(0).getName();
        }
        repositoryLabel.setText(MessageFormat.format(Messages.SelectComponentsWizardPage_repositoryLabel0,name));
        repWrnLabel = new Label(dirPanel, SWT.NULL);
		// The folder named in the warning is fixed when the controls are built, based on the
		// extension at that moment.
		String subFolder = exportFileExtension.equals(".peb") ? "BoardConfigurations" : "Templates"; //$NON-NLS-1$
		repWrnLabel.setText(MessageFormat.format(Messages.SelectComponentsWizardPage_UserMsg1, subFolder));
		repWrnLabel.setVisible(false);
		gridData = new GridData();
        gridData.horizontalSpan = 3;
        repWrnLabel.setLayoutData( gridData );
        repositoryLabel.setLayoutData( gridData );

        // Takes the directory of the chosen item as `repositoryFilterPath`, then puts the last
        // segment of `exportedFileName` under it. For example, choosing
        // "/r/Templates/exportFile.pef" gives the filter path "/r/Templates". If
        // `exportedFileName` is "sub/a.pef", the text becomes "/r/Templates/a.pef"; with no
        // separator in it the text is left as is.
        selectedRepository.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		isSelected = true;
        		String path = selectedRepository.getText();
        		int last = path.lastIndexOf(File.separator);
    			if (last != -1) {
    				repositoryFilterPath = path.substring(0, last);
    			}
    			if(repositoryFilterPath != null) {
        				last = exportedFileName.lastIndexOf(File.separator);
        			if (last != -1) {
        				selectedRepository.setText(repositoryFilterPath + File.separator + exportedFileName.substring(last + 1));
        			}
    			}
    			checkOKstatus();
        	}
        });
        
        selectedRepository.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				String actualText = selectedRepository.getText();
				// The caret and selection range are saved here and restored at the end, because
				// rewriting the text or items would move them.
				Point previousPoint = selectedRepository.getSelection();
				// when the text was set from the browse dialog, use the path chosen there
				if (isBrowseActive) {
					actualText = resultBrowse;
					isBrowseActive = false;
					isSelected = false;
				}
				// `ext` is null when the path is not below any repository folder. In that case the
				// label shows no repository and the warning appears.
				String ext = getAddedExtensions(actualText);
				String repName = getRepositoryNameFromURL(actualText);
				if(repName == null || ext == null) {
					repositoryLabel.setText(MessageFormat.format(Messages.SelectComponentsWizardPage_repositoryLabel0, Messages.SelectComponentsWizardPage_noRepositoryLabel));
					repWrnLabel.setVisible(true);
				} else {
					repositoryLabel.setText(MessageFormat.format(Messages.SelectComponentsWizardPage_repositoryLabel0, repName));
					repositoryLabel.setVisible(true);
					repWrnLabel.setVisible(false);
				}
				if (ext != null) {
					exportedFileName = ext;
					// The options embed `exportedFileName`, so they are rebuilt only when they
					// differ from the current items. Removing items can change the combo text, so
					// the typed text is put back unless it came from a list selection.
					if (!Arrays.equals(getRepositoriesNamesOptions(), selectedRepository.getItems())) {
						for (String s : selectedRepository.getItems()) {
							selectedRepository.remove(s);
						}
						for (String s : getRepositoriesNamesOptions()) {
							selectedRepository.add(s);
						}
						if (!isSelected) {
							isSelected = false;
							selectedRepository.setText(actualText);
						}
						selectedRepository.redraw();
						selectedRepository.update();
					}
				}
				checkOKstatus();
				selectedRepository.setSelection(previousPoint);
			}
		});
        // Preselecting the active project loads its components. This has to happen after the combo
        // exists, because the validation it triggers reads the combo text.
        if (selected >= 0) {
        	projectsTable.setSelection(selected);
        	checkProjectSelection();
        }
       
        // Calling `select` programmatically does not send a selection event in SWT. The event is
        // fired by hand so the selection listener sets `repositoryFilterPath` from the first
        // option.
        selectedRepository.setItems(getRepositoriesNamesOptions());
        selectedRepository.select(0);
        selectedRepository.notifyListeners(SWT.Selection, new Event());
 
        browseButton.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
		        // The dialog starts in the repository folder from the last list selection, or in
		        // the default directory otherwise. If the combo already has a path, its folder and
		        // file name take over.
		        FileDialog fileDialog = new FileDialog(container.getShell(), SWT.SAVE);
		        fileDialog.setFilterExtensions(new String[] {"*" + exportFileExtension}); //$NON-NLS-1$
		        fileDialog.setText("Select output file"); //$NON-NLS-1$
		        if (repositoryFilterPath != null) {
		        	createTempsOrBoardDirectory();
		        	fileDialog.setFilterPath(repositoryFilterPath);
		        } else {
			        String dir = getDefaultDir();
			        fileDialog.setFilterPath(dir);
		        }

		        String defaultName = selectedRepository.getText();
		        if(defaultName == null && recentlySelectedProjectName != null) {
		        	defaultName = recentlySelectedProjectName;
		        }
		        if(defaultName != null) {
	        		fileDialog.setFileName(UtilsFile.getFileNameWithExtension(defaultName));
	        		fileDialog.setFilterPath(UtilsFile.getFilePath(defaultName));
		        }
		        String result = fileDialog.open();
		        if (result != null) {
		        	// The flag tells the modify listener, which fires on `setText`, to use the
		        	// dialog result and to reset `isSelected`.
		        	isBrowseActive = true;
		        	resultBrowse = result;
		            selectedRepository.setText(result);
		        }
     		}
		});
        
        GridData data2 = new GridData();
        data2.horizontalSpan = 3;
        Label desc = new Label(dirPanel, SWT.NULL);
        desc.setText(Messages.SelectComponentsWizardPage_DescriptionLabel);
        desc.setLayoutData(data2);
        // The description box is created only here, so `refreshDescription` can run only after
        // this point.
        descText = new Text(dirPanel, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        data.verticalSpan = 2;
        data.minimumHeight = 40;
        descText.setLayoutData(data);
        
        setControl(container);
        // The page stays incomplete until `checkOKstatus` finds checked components and a path with
        // the right extension.
        setPageComplete(false);
        setContextHelp(parent);
        checkOKstatus();
        refreshDescription();
        
        // The listener is added after the initial fill. It keeps `descriptionText` in sync with
        // user edits until the next project change overwrites it.
        descText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				descriptionText = descText.getText();
			}
		});
    }
	
	/**
	 * Picks the template by extension and fills it with the CPU type, or "unknown" if there is
	 * none. Each project extender's non-empty text is then appended, with a space added unless one
	 * already borders the join. For example, "Export for X" plus "board B" becomes "Export for X
	 * board B".
	 */
	void refreshDescription() {
		String key = ".peb".equals(exportFileExtension) ? Messages.ExportBoardConfiguration_Description : Messages.ExportComponents_Description ;//$NON-NLS-1$
		String processor = getActiveCPUType();
		if(processor.isEmpty()) {
			processor = "unknown";
		}
		descriptionText = MessageFormat.format(key, processor);
		if(recentlySelectedProject != null) {
			for(IPExProjectExtender extender : recentlySelectedProject.getProjectExtenders()) {
				String extraDescr = extender.getProjectDescriptinForExport();
				if(extraDescr != null && !extraDescr.isEmpty()) {
					if(!(descriptionText.endsWith(SPACE) || extraDescr.startsWith(SPACE))) {
						descriptionText += SPACE;
					}
					descriptionText += extraDescr;
				}
			}
		}
		descText.setText(descriptionText);
	}
	
	@Nullable
	String getRepositoryNameFromURL(String path) {
		for(IComponentRepository r : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories()) {
			if(r.getLocalPath() != null && path.contains(r.getLocalPath())) {
				return r.getName();
			}
		}
		return null;
	}
	
	@NonNull
	public String[] getRepositoriesNamesOptions() {
		List<String> names = new ArrayList<String>();
		String addedExtension = File.separator + exportedFileName;
        for (int i = 0; i < nonReadOnlyReps.size(); i++) {
	        String name = nonReadOnlyReps.get(i).getName();
	        String path = getRepositoryDirectoryFilterPath(name);
	        if (path != null) {
				names.add(path + addedExtension);
			}
        }
		String defaultPath = getDefaultDir() + addedExtension;
		boolean isDefaultPathRepository = false;
		for (String n : names) {
			if (n.equals(defaultPath) || (defaultPath.length() > n.length() &&
					defaultPath.substring(0, defaultPath.length() - addedExtension.length()).contains(n.substring(0, n.length() - addedExtension.length()))) ) {
				isDefaultPathRepository = true;
				break;
			}
		}
		if (!isDefaultPathRepository) {
			names.add(defaultPath);
		}
		String[] result = new String[names.size()];
		result = names.toArray(result);
		return result != null ? result : new String[] {}; 
	}
	
	@Nullable
	String getAddedExtensions(String path) {
		String ext = null;
		List<String> possibleRepositories = new ArrayList<String>();
		for (IComponentRepository r : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories()) {
			String repPath = getRepositoryDirectoryFilterPath(r.getName());
			if (repPath != null && path.startsWith(repPath) && path.length() > repPath.length()) {
				ext = path.substring(repPath.length() + 1);
				possibleRepositories.add(ext);
			}
		}
		Collections.sort(possibleRepositories, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.length() - o2.length();
			}
		});
		// Null means the text names nothing below a repository path; the modify listener then
		// shows the no-repository warning.
		return possibleRepositories.isEmpty() ? null : possibleRepositories.get(0);
	}
	
    /**
     * Makes sure the browse dialog's start folder exists before the dialog opens. The browse
     * button calls this only when `repositoryFilterPath` is non-null.
     */
    public void createTempsOrBoardDirectory() {
		File file = new File(repositoryFilterPath);
		UtilsFile.forceDirectories(file);
	}
    
	@Nullable
    String getRepositoryDirectoryFilterPath(@Nullable String repName) {
    	if(repName == null) {
    		return null;
    	}
    	String path = null;
		for (IComponentRepository repository : PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().getRepositories()) {
			if (repository.getName().equals(repName)) {
				path = repository.getLocalPath();
				break;
			}
		}
		if(path != null) {
			String familyName = null;
			File file = new File(path);
			if (file.isDirectory()) {
				if (exportFileExtension.equals(".pef")) {
					path += File.separator + "Templates"; //$NON-NLS-1$
				} else if (exportFileExtension.equals(".peb")) {
					if(recentlySelectedProject != null) {
						CPU cpu = recentlySelectedProject.getActiveCpu();
						if(cpu != null) {
							familyName = cpu.getCpuFamily();
						}
					}
					path += File.separator + "BoardConfigurations"; //$NON-NLS-1$
					if(familyName != null && !familyName.isEmpty()) {
						path += File.separator + familyName; 
					}
				}
				return path;
			}
		}
		return null;
	}

	protected void setContextHelp(Composite parent) {
		// Links the page to its context help entry, which `createControl` sets up once the
		// controls are built.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                "com.freescale.lorridor.ui.importexport.project.export_settings"); //$NON-NLS-1$
	}

    /**
     * selection of project changed
     */
    protected void checkProjectSelection() {
        // Reloads the tree for the selected row, or clears it when nothing is selected.
        int index = projectsTable.getSelectionIndex();
        if (index >= 0) {
            TableItem item = projectsTable.getItem(index);
            String prjName = item.getText();
            fillComponentsOfProject(prjName);
            recentlySelectedProjectName = prjName;
        } else {
        	fillComponentsOfProject(null);
            recentlySelectedProjectName = null;
        }
    }
    
	/**
	 * Falls back to the first writable repository's Templates folder, creating it on each call, or
	 * to the user's home directory when there is no such repository. The stored preference is used
	 * only if it names an existing directory.
	 */
	protected String getDefaultDir() {
		String repTempPath = null;
		if (!nonReadOnlyReps.isEmpty()) {
			String repPath = nonReadOnlyReps.get(0).getLocalPath(); 
			if (repPath != null) {
				repTempPath = repPath + File.separator + "Templates"; //$NON-NLS-1$
				UtilsFile.forceDirectories(new File(repTempPath));
			}
		}
		String defaultPath = (repTempPath != null) ? repTempPath : System.getProperty("user.home"); //$NON-NLS-1$
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		String exportPath = prefs.get(importExportTag, defaultPath);
		File dir = new File(exportPath);
		if(!dir.exists() || !dir.isDirectory())
		{
		    exportPath = defaultPath;
		}
		return exportPath;
	}
    
    protected void fillComponentsOfProject(String prjName)
    {
        boolean sheduledTreeUpdate = false;
        // The previous cursor is restored in `finally`, so the wait cursor is cleared even if
        // loading throws.
        Cursor cursor = getShell().getCursor();
        try
        {
            getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
            componentsTree.removeAll();
            if ((prjName != null) && !prjName.equals(recentlySelectedProject))
            {
                componentsTree.setRedraw(false);
                int index = projectsTable.getSelectionIndex();
                TableItem tableItem = projectsTable.getItem(index);
                if(tableItem != null) {
                	IProject project = (IProject) tableItem.getData();
                	final IFile peProjectFile = projectManager.findPEProjectFile(project);
                	if(peProjectFile != null) {
                		ProjectPE projectPE = projectManager.getProject(peProjectFile);
                		recentlySelectedProject = projectPE;
                		sheduledTreeUpdate = true;
                		// The provider receives this runnable. When it runs, it applies the
                		// initial checks, expands two levels, enables the tree and revalidates the
                		// page.
                		Runnable treeRefresher = new Runnable() {                		
                			@Override
                			public void run() {
                			    setInitiallyCheckedComponents(projectPE);
                				componentsTreeView.expandToLevel(2);
                				componentsTree.setEnabled(true);
                				checkOKstatus();
                			}
						};
                		
                		
                		ProjectComponentsProvider provider = getProjectComponentsProvider(treeRefresher);
						projectProvider = provider;
	                    componentsTreeView.setContentProvider(provider);
	                    componentsTreeView.setLabelProvider(provider);
	                    componentsTreeView.setInput(projectPE);
	                    recentlySelectedProject = projectPE;
                	} else {
                		recentlySelectedProject = null;
                	}
                	// The table row is refreshed so its icon matches the project manager's current
                	// mapping.
                	projectsTableViewer.update(tableItem.getData(), null);
                }
                componentsTree.setRedraw(true);
                
            }
            
            if (prjName == null){
            	componentsTree.setEnabled(false);
            }
            // When the provider callback is pending, refreshing and validating are left to it.
            // Otherwise they are done here straight away.
            if(!sheduledTreeUpdate) {
            	componentsTreeView.refresh();
            	checkOKstatus();
            }
        }
        finally
        {
            getShell().setCursor(cursor);
            
        }
    }

	/**
	 * A factory that subclasses can override. The default provider is created with `allowSources`
	 * set to true.
	 */
	protected ProjectComponentsProvider getProjectComponentsProvider(@NonNull final Runnable treeRefresher) {
		ProjectComponentsProvider provider = new ProjectComponentsProvider(treeRefresher);
		provider.allowSources = true;
		return provider;
	}
    
    /**
     * check the component to select if one was given, otherwise check components according to their enabled status
     */
    protected void setInitiallyCheckedComponents(@Nullable IPEProject project) {
    	if (project == null) {
    		return;
    	}
        // Works on a copy of the project's beans, and sets a check state for every bean in it.
        ArrayList<Bean> beans = project.getBeansCopy();
        for (Bean b : beans) {
        	Comp c = componentToSelect;
        	if(c != null)
        	{
        		componentsTreeView.setChecked(b, b.getID().equals(c.getID()));
        	} else {        	
        		componentsTreeView.setChecked(b, b.isComponentEnabled());
        	}
        }
    }	

	/**
	 * While the provider has not finished refreshing, only a wait message is shown and the page
	 * stays incomplete.
	 */
	void checkOKstatus() {
		boolean OK = false;
		if (projectProvider == null || projectProvider.isRefreshed()) {
			// check folder status:
			Tree tree = componentsTreeView.getTree();
			TreeItem[] treeItems = tree.getItems();
			for (TreeItem treeParent : treeItems) {
				boolean allChecked = true;
				boolean someChecked = false;
				// A top-level item becomes checked if all its children are checked, checked and
				// grayed if only some are, and unchecked if none are. An item with no children
				// counts as all checked.
				for (TreeItem item : treeParent.getItems()) {
					if (!item.getChecked()) {
						allChecked = false;
					} else {
						someChecked = true;
					}
				}
				if (allChecked) {
					treeParent.setGrayed(false);
					treeParent.setChecked(true);
				} else if (someChecked) {
					treeParent.setChecked(true);
					treeParent.setGrayed(true);
				} else {
					treeParent.setChecked(false);
					treeParent.setGrayed(false);
				}
			}
			// At least one checked Bean, Configuration or IFile is needed. Folder-level items
			// alone do not count.
			Object[] checkedElements = getCheckedElements();
			for (Object item : checkedElements) {
				if (item instanceof Bean) {
					OK = true;
				}
				if (item instanceof Configuration) {
					OK = true;
				}
				if (item instanceof IFile) {
					OK = true;
				}
			}
			if (OK) {
				setErrorMessage(SELECT_FILE_TO_EXPORT);
			} else {
				setErrorMessage(NO_COMPONENTS_SELECTED);
			}
		} else {
			setErrorMessage("Please wait, Processor Expert is not updated yet ..."); //$NON-NLS-1$
		}
	    // The path must also be non-empty and end with the export extension. If both conditions
	    // hold, the error is cleared and the finish text is shown.
	    String fileName = selectedRepository.getText();
	    if ((fileName == null) || "".equals(fileName)) { //$NON-NLS-1$
	        OK = false;
	    } else {
	    	if (fileName.endsWith(exportFileExtension)) {
	    		OK &= true;
	    	} else {
	    		OK = false;
	    	}
	    }
		
		if (OK) {
			setErrorMessage(null);
			setDescription(FINISH_EXPORT_TEXT);
		}
		setPageComplete(OK);
	}

    /**
     * These are the elements checked in the tree at the moment of the call, as reported by the
     * viewer.
     */
    public Object[] getCheckedElements() {
        return componentsTreeView.getCheckedElements();
    }

    public String getSelectedFile() {
        // Returns the combo text as typed, which may not yet have passed validation.
        return selectedRepository.getText();
    }

    /**
     * Stores the directory of the chosen path under `importExportTag` and flushes it, so the next
     * `getDefaultDir` call starts there. A failed flush is only printed.
     */
    public void saveDefaultPath() {
        String fileName = selectedRepository.getText();
        if (fileName == null) {
            return;
        }
        IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        String filePath = UtilsFile.getFilePath(fileName); 
 		prefs.put(importExportTag, filePath);
 		try {
 			prefs.flush();
 		} catch (BackingStoreException e) {
 			e.printStackTrace();
 		}
     }
    
	@NonNull
	private String getActiveCPUType() {
		String cpuType = null;
		if(recentlySelectedProject != null) {
			CPU cpu = recentlySelectedProject.getActiveCpu();
			if(cpu != null) {
				cpuType = cpu.getType();
			}
		}		
		return UtilsText.safeString(cpuType);
	}
	
	@Nullable
	public static Image getIconpe() {
		return iconPE;
	}
}
