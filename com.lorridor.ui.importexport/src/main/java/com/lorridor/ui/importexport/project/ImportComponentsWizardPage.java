/*
 * Provides a wizard page that loads a component export file and maps each exported item onto a
 * chosen open workspace project. The export file can be an XML document or a legacy line-based
 * text format. Editing the file field or picking a project row triggers a rebuild. A rebuild goes
 * from loadInputFile to importedElements, then getImportedList makes ImportedObject rows,
 * finalMapping matches them against the project, and the rows fill the import map table.
 * checkOKstatus then sets the page message and completion. The rebuild steps share
 * importedElements, itemsList, isProjectOldFormat and the selected project fields, and the project
 * field is static, so it is shared by every instance of the page.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.BeanHeader;
import com.lorridor.core.CPU;
import com.lorridor.core.Configuration;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.UtilsXML;
import com.lorridor.core.errors.ExpertErrorManager;
import com.lorridor.core.repositories.ComponentReferenceFactory;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.core.repositories.internal.PExProjectTemplate;
import com.lorridor.core.utils.UtilsProject;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.lang.CollectionsUtils;
import com.lorridor.utils.text.UtilsText;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.osgi.service.prefs.BackingStoreException;

public class ImportComponentsWizardPage extends WizardPage  {
	
	/**
	 * Prefix that finalMapping puts before the label of each source-file row.
	 */
	@NonNull
	private static final String FILE_LABEL="file: ";
	
    // extension for using with INI file mode
    @NonNull
    private static final String INI_LOADER_LBRACKET = "["; //$NON-NLS-1$
    /**
     * Separates the key from the value in legacy IconName lines.
     */
    @NonNull
    private static final String INI_LOADER_EQUALS = "="; //$NON-NLS-1$
	/**
	 * Separates name from type in legacy section headers and joins name and type in row labels.
	 */
	@NonNull
	private static final String INI_LOADER_COLON = ":"; //$NON-NLS-1$
	
	/**
	 * Error texts set by checkOKstatus, one for each failed check.
	 */
	@NonNull
	private static final String NO_PROJECT_SELECTED = UtilsText.safeString(Messages.ErrorNoProjectSelected);	
	@NonNull
	private static final String NO_INPUT_FILE_SELECTED = UtilsText.safeString(Messages.ImportComponentsWizardPage_NoInputFileSelected);			
	@NonNull
	private static final String NO_VALID_INPUT_FILE_SELECTED = UtilsText.safeString(Messages.ImportComponentsWizardPage_NoValidInputFileSelected);
	
	@NonNull
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	/**
	 * Preference key under which saveDefaultPath stores the last import directory and
	 * getDefaultDir reads it back.
	 */
	public String importExportTag;

	@Nullable
	private Composite composite;

	/**
	 * Projects passed in by the caller; the first preselects a table row and a single one breaks
	 * repository ties in getImportedList.
	 */
	private IPEProject[] projects; 

	private TableViewer projectsTableViewer;
	private Table projectsTable;

	protected TableViewer importMapTableViewer;
	
	/**
	 * Static, so every page instance shares it; it holds the project resolved for the selected row
	 * and is null when that row is not a project of this kind, which checkOKstatus rejects.
	 */
	public static IPEProject recentlySelectedProject = null;
	/**
	 * Name of the selected project row; checkProjectSelection compares against it to skip
	 * rebuilding when the same row is picked again.
	 */
	private String recentlySelectedProjectName=null;

	/**
	 * Root element of the last file that loaded; its children become the rows of the import map.
	 */
	protected Element importedElements = null;

	Text selectedFile;
	
	protected String[] importFileExtensions;			
	protected String FINISH_IMPORT_TEXT = Messages.FinishImportText;

	private Table importMapTable;
	/**
	 * Rows of the import map, replaced by a new list on every buildImportTable call and scanned by
	 * checkOKstatus for rows not ignored.
	 */
	public ArrayList<ImportedObject> itemsList;

	protected ProjectManager projectManager = ProjectManager.getDefault();

	/**
	 * Reset by each loadInputFile and set by the legacy parser; it is copied into every row and
	 * changes configuration matching and the final page message.
	 */
	public boolean isProjectOldFormat=false;
	private String oldProjectFileContent;
	/**
	 * When set before createControl, this path is placed in the file field and loaded at once.
	 */
	public String inputFile;
	Text desc;
	Label descLabel;
	@Nullable
	private TableViewerColumn tableViewerColumn2;

	@Nullable
	private File selectedImportedFile;
	
	public ImportComponentsWizardPage(String pageName, IPEProject[] projects) {				
		super(pageName);
		this.projects = projects;
		setTitle(Messages.ImportComponentsWizardPage_Title);

		importFileExtensions = new String[]{"*.pef","*.peb","*.pe"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The page opens showing the no-file error until a file is chosen.
		setErrorMessage(NO_INPUT_FILE_SELECTED);
		importExportTag="importExportComponentsPath"; //$NON-NLS-1$
	}
		
	/**
	 * Builds a three-column grid: a full-width file row, a project list one column wide and the
	 * import map two columns wide. The project list is filled and may be preselected before the
	 * import map viewer exists.
	 */
	public void createControl(Composite parent) {				

		composite = new Composite(parent, SWT.NONE);
		getComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout cmpLayout = new GridLayout(3,true);
		getComposite().setLayout(cmpLayout);

		// 1. panel
		Composite dirPanel = new Composite(getComposite(), SWT.NONE);
		GridData gridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		gridData.horizontalSpan=3;
		dirPanel.setLayoutData(gridData);
		dirPanel.setLayout(new GridLayout(3,false));
		
		Label label2 = new Label(dirPanel,SWT.NONE);
		label2.setText(Messages.SelectComponentsWizardPage_LabelSelectInputFile);
		
		selectedFile = new Text(dirPanel, SWT.BORDER);
		selectedFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));		
		// Every edit of the path reloads the file and rebuilds the table, so typing a path runs a
		// load attempt per keystroke.
		selectedFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
								
				checkInputFile();

				String d = 
		    		PExProjectTemplate.getDescriptionFromFile(selectedFile.getText());

				// The read-only description row is shown only when the file yields a description,
				// and is cleared and hidden otherwise.
				if (d!=null) {
		    		desc.setVisible(true);
		    		descLabel.setVisible(true);
		    		desc.setText(d);
		    	} else {
		    		desc.setVisible(false);
		    		descLabel.setVisible(false);
		    		desc.setText(EMPTY_STRING);
		    	}
			}
		});		
		
		Button browseButton = new Button(dirPanel,SWT.PUSH);
		browseButton.setText(Messages.SelectComponentsWizardPage_Browse);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				FileDialog fileDialog = new FileDialog(getComposite().getShell(),SWT.OPEN);
								
				fileDialog.setFilterExtensions(importFileExtensions);
				
				// filter path
				String dir = getDefaultDir();
				fileDialog.setFilterPath(dir);
				
				// Set filename												
				String defaultName = getSelectedFile().getText();
								
				// With an empty file field, the selected project's name is offered as the default
				// file name.
				if ((defaultName==null || defaultName.isEmpty()) && getRecentlySelectedProjectName()!=null)
					defaultName = getRecentlySelectedProjectName();
				
				if (defaultName!=null)
					fileDialog.setFileName(defaultName);
					
				String result = fileDialog.open();
				// Setting the text fires the modify listener above, which loads the chosen file.
				if (result!=null)
					getSelectedFile().setText(result);
				
			}
		});
		
		
		// description	
		descLabel = new Label(dirPanel,SWT.NONE);
		descLabel.setText(Messages.ImportComponentsWizardPage_Label_Description);
		desc = new Text(dirPanel, SWT.BORDER);
		desc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		 
		desc.setEditable(false);
		descLabel.setVisible(false);
		desc.setVisible(false);
		

		// 2.A project panel 
		// create composite:
		Composite leftPanel = new Composite(getComposite(), SWT.NONE);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		gridData.horizontalSpan=1;
		gridData.widthHint=100;
		leftPanel.setLayout(new GridLayout(1,true));
		leftPanel.setLayoutData(gridData);
		Label label = new Label(leftPanel, SWT.NONE);
		label.setText(Messages.ImportComponentsWizardPage_LabelSelectTargetProject);

		projectsTableViewer = new TableViewer(leftPanel,SWT.SINGLE | SWT.V_SCROLL| SWT.BORDER);
		projectsTableViewer.setLabelProvider(new ITableLabelProvider(){
			@Override
			public void addListener(ILabelProviderListener listener) {}
			@Override
			public void dispose() {}
			@Override
			public boolean isLabelProperty(Object o, String str) {return false;}				
			@Override
			public void removeListener(ILabelProviderListener listener) {}
			@Override
			public Image getColumnImage(Object element, int columnIndex) {		
				// Rows whose project the project manager knows get the ImportMapContentProvider
				// icon; all others get the shared folder icon.
				if (element instanceof IProject) {
					ProjectPE p = projectManager.findProjectByEclipseProject((IProject)element);
					if (p!=null)		
						return ImportMapContentProvider.ICON_PE;
				}
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);				
			}
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element instanceof IProject)
					return ((IProject)element).getName();
				return null;
			}				
		});			
		
		projectsTable = projectsTableViewer.getTable();
		gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.widthHint=100;
		gridData.heightHint=150;		
		projectsTable.setLayoutData(gridData);			
		
		projectsTable.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
            	checkProjectSelection();
            }
		});			
		
		// The first constructor project's workspace project is the row to preselect.
		IProject activeProject = null;		
		if (projects.length>0)
			activeProject = projects[0].getProjectFile().getProject();
		
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		// This local array hides the field of the same name for the rest of the method and holds
		// every workspace project.
		IProject[] projects= workspace.getRoot().getProjects();
		int selected = -1;
		// Only open projects are listed; selected keeps the row index of the first one that is the
		// active project.
		for (IProject p : projects) {
			if (p.isOpen()) {
				projectsTableViewer.add(p);
				if ((p==activeProject) && (selected==-1))
					selected=projectsTable.getItemCount()-1;				
			}
		}
		// Preselection runs checkProjectSelection while importMapTableViewer is still null, so
		// buildImportTable maps rows but skips the viewer update.
		if (selected>=0) {
			projectsTable.setSelection(selected);
			checkProjectSelection();
		}

		// 2.B import map		
		// create composite:
		Composite rightPanel = new Composite(getComposite(), SWT.NONE);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.horizontalSpan=2;
		rightPanel.setLayout(new GridLayout(1,true));
		rightPanel.setLayoutData(gridData);
		label = new Label(rightPanel, SWT.NONE);
		label.setText(Messages.ImportComponentsWizardPage_LabelSelectModeForImport);
				
		importMapTableViewer = new TableViewer(rightPanel,SWT.V_SCROLL
				| SWT.BORDER|SWT.FULL_SELECTION);
		
		ColumnViewerToolTipSupport.enableFor(importMapTableViewer);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.widthHint=560;
		gridData.heightHint=250;		
		importMapTable = importMapTableViewer.getTable();
		importMapTable.setLayoutData(gridData);
		
		// first column (component name)
		TableColumn tableColumn = new TableColumn(importMapTable,SWT.LEFT);		
		tableColumn.setText(Messages.ImportComponentsWizardPage_ColumnTextImportedComponent);
		tableColumn.setWidth(170);
		tableColumn.setResizable(true);

		// second column 
		tableViewerColumn2 = new TableViewerColumn(importMapTableViewer,SWT.LEFT);
		assert tableViewerColumn2 != null;
		tableColumn = tableViewerColumn2.getColumn();		
		tableColumn.setText(Messages.ImportComponentsWizardPage_ColumnTextMode);
		tableColumn.setWidth(170);
		tableColumn.setResizable(false);
		tableColumn.setToolTipText(Messages.ImportComponentsWizardPage_ToolTipModeColumnDescription);
		// The mode column is the only editable one; its editor gets this page as well.
		tableViewerColumn2.setEditingSupport(new ModeEditingSupport(importMapTableViewer, importMapTable, this));
		
		// third column 
		tableColumn = new TableColumn(importMapTable,SWT.LEFT);
		tableColumn.setText(Messages.ImportComponentsWizardPage_ColumnTextTargetComponent);
		tableColumn.setWidth(230);
		tableColumn.setResizable(true);		
		
		importMapTable.setHeaderVisible(true);
		importMapTable.setLinesVisible(true);
		
		if (inputFile!=null) {
			// import file was specified 
			selectedFile.setText(inputFile);
			// A preset input file is loaded straight away instead of waiting for a modify event.
			checkInputFile();
		} else {
			// force initial update the message dialog box
			setPageComplete(false);			
		}					

		setControl(getComposite());
		importMapTableViewer.refresh();
		setContextHelp();
			
	}

	@NonNull
	public Text getSelectedFile() {
		// Valid only after createControl has created the text field.
		assert selectedFile!=null;
		return selectedFile;
	}
	
	// called after selection in the project table was changed 
	protected void checkProjectSelection() {
		
		// A new row name triggers a rebuild; picking the same row again returns early, skipping
		// both the rebuild and the status check. No selection clears both the project and its
		// name.
		int index =  projectsTable.getSelectionIndex();
		if (index>=0) {
			TableItem item = projectsTable.getItem(index);
			String prjName = item.getText();		
			
			if (prjName.equals(recentlySelectedProjectName))
				return;

			recentlySelectedProjectName = prjName;
			// Refreshes the row's label and icon.
			projectsTableViewer.update(item.getData(), null);
			
		} else {
			recentlySelectedProject = null;
			recentlySelectedProjectName = null;
		}

		buildImportTable();

		checkOKstatus();
		projectsTable.update();
	}

	@NonNull
	ArrayList<ImportedObject> getImportedList(
			@Nullable Element rootElement, @NonNull String safeRecentlySelectedProjectName,
			@Nullable String currentRepositoryUrl
	) {
		ArrayList<ImportedObject> result = new ArrayList<> ();
		if (rootElement == null) { return result; }
		IComponentRepositoryCenter repositoryCenter = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter();
		elementLoop: for (Element element : (List<Element>) rootElement.getChildren()) {
			ImportedObject obj = new ImportedObject();
			obj.content = element;
			obj.include = true;
			// Default for every row; later steps may switch it to ignore, file, project or replace
			// modes.
			obj.mode = ImportedObject.MODE_ADD_NEW_KEEP_EXISTING;
			obj.isOld = isProjectOldFormat;

			String compIDstr = element.getChildTextTrim("CompNumb"); //$NON-NLS-1$
			if (compIDstr != null) {
				// A CompNumb text that is not an integer throws NumberFormatException out of this
				// method.
				obj.compID = Integer.valueOf(compIDstr);
			}
			if ("CPU".equals(element.getName()) || "Bean".equals(element.getName())) { //$NON-NLS-1$ //$NON-NLS-2$

				String name = element.getChildTextTrim("Name"); //$NON-NLS-1$
				String type = element.getChildTextTrim("BeanType"); //$NON-NLS-1$

				String componentUUID = element.getChildText("ComponentUUID"); //$NON-NLS-1$
				String repository = element.getChildText("Repository"); //$NON-NLS-1$
				obj.isCpu = "CPU".equals(element.getName()); //$NON-NLS-1$
				obj.name = name;
				obj.componentUUID = UtilsText.safeString(componentUUID);
				obj.repositoryUrl = UtilsText.safeString(repository);
				// For example, Name AD1 and BeanType ADC give the label AD1:ADC.
				obj.label = name+ INI_LOADER_COLON +type;
				obj.type = UtilsText.safeString(type);
				// The {current-repository} alias is replaced inside the element content as well as
				// in the row, and an empty repository URL falls back to the repository containing
				// the import file.
				if (currentRepositoryUrl != null) {
					if ("{current-repository}".equals(obj.repositoryUrl)) { //$NON-NLS-1$
						UtilsProject.findAndReplaceCurrentAliasByRepository(obj.content, currentRepositoryUrl);
						obj.repositoryUrl = currentRepositoryUrl;
					} else if (UtilsText.isEmpty(obj.repositoryUrl)) {
						obj.repositoryUrl = currentRepositoryUrl;
					}
				}

				// The alias is still present when no containing repository was found; a unique
				// match among all references is then taken as the URL, with 1 passed for CPU
				// elements and 2 otherwise.
				if ("{current-repository}".equals(obj.repositoryUrl)) { //$NON-NLS-1$
					IComponentReference oneCompRefFoundInProject = null;
					Collection<IComponentReference> matchingCompRefs = repositoryCenter.findComponentReferences(
							obj.repositoryUrl, null, obj.type, obj.componentUUID, obj.isCpu ? 1 : 2
					);
					if (matchingCompRefs.size() == 1) {
						oneCompRefFoundInProject = CollectionsUtils.first(matchingCompRefs);
					} else if (matchingCompRefs.size() > 1) {
						// check for single item matching project components
						if (projects != null && projects.length == 1 && projects[0] != null) {
							HashSet<IComponentReference> projectCompRefs = new HashSet<> ();
							for (Bean comp : projects[0].getBeans()) {
								projectCompRefs.add(comp.getComponentReference());
							}
							CPU targetProcessor = projects[0].getActiveCpu();
							if (targetProcessor != null) {
								projectCompRefs.add(targetProcessor.getComponentReference());
							}
							for (IComponentReference compRef : matchingCompRefs) {
								if (projectCompRefs.contains(compRef)) {
									if (oneCompRefFoundInProject == null) {
										oneCompRefFoundInProject = compRef;
									} else {
										// too many components
										oneCompRefFoundInProject = null;
										break;
									}
								}
							}
						}
					}
					if (oneCompRefFoundInProject != null) {
						obj.repositoryUrl = oneCompRefFoundInProject.getRepository().getURL();
					}
				}
				IComponentReference componentReference =
						repositoryCenter.findAnyComponentRef(
								obj.repositoryUrl,
								obj.type, obj.componentUUID
				);
				IComponentRepository repositoryByUrl =
						repositoryCenter.findRepositoryByUrl(obj.repositoryUrl);
				// An unknown component from a known repository still gets a row, with a
				// placeholder reference and ignore mode; one from an unknown repository gets no
				// row at all.
				if (componentReference == null) {
					if (repositoryByUrl != null) {
						componentReference =
								ComponentReferenceFactory.createUnsupportedComponentReference(
										obj.repositoryUrl, obj.type, obj.componentUUID, obj.isCpu
						);
						obj.mode = ImportedObject.MODE_IGNORE;
					} else {
						continue; // to next imported component
					}
				}
				BeanHeader header = (BeanHeader) componentReference.getComponentHeader();

				obj.header = header;

				result.add(obj);
				
				// check if imported bean has a CPU property
				Element properties = element.getChild("Properties"); //$NON-NLS-1$
				if (properties!=null) {
					for (Object propO : properties.getChildren()) {
						Element prop = (Element) propO;
						if ("CPU".equals(prop.getChildTextTrim("ItemSymbol"))) { //$NON-NLS-1$ //$NON-NLS-2$
							String variant = prop.getChildTextTrim("Value"); //$NON-NLS-1$
							if (!UtilsText.isEmpty(variant)) {
								obj.label = name+ INI_LOADER_COLON +variant;
							}
							continue elementLoop; // applied
						}
					}
				}
			} else if ("Configuration".equals(element.getName())) { //$NON-NLS-1$
				String name = element.getChildTextTrim("NodeName"); //$NON-NLS-1$
				obj.name = name;
				obj.label = name;
				obj.type = "Configuration"; //$NON-NLS-1$
				obj.isConfiguration=true;
				result.add(obj);					
			} else if ("Source".equals(element.getName())) { //$NON-NLS-1$
				// Source rows carry file content; a Binary attribute equal to true means the text
				// is MIME Base64, so line breaks in it are accepted.
				String name = element.getChildTextTrim("Name"); //$NON-NLS-1$
				obj.mode=ImportedObject.MODE_FILE_OPEN;
				obj.name = name;
				obj.label = name;
				obj.type = "Source"; //$NON-NLS-1$
				obj.isFile=true;
				Element content = element.getChild("Content"); //$NON-NLS-1$
				if (content != null) {
					obj.isBinaryFile="true".equals(content.getAttributeValue("Binary"));				 //$NON-NLS-1$ //$NON-NLS-2$
					String contentStr = content.getText();
					if (contentStr!=null) {
						byte[] data;																									
						if (obj.isBinaryFile) {
							try {
								data = Base64.getMimeDecoder().decode(contentStr); // decode to binary data
							} catch (IllegalArgumentException e) {
								// Undecodable content is reported against the selected project, or
								// with no project when none is set, and the element gets no row.
								IProject eProject = null;
								if (recentlySelectedProject != null) {
									eProject = recentlySelectedProject.getEclipseProject();
								}
								String eProjectName = EMPTY_STRING;
								if (eProject != null) {
									eProjectName = eProject.getName();
								}
								ExpertErrorManager.reportProblemAdvanced(
										MessageFormat.format(Messages.ImportComponents_Error_ImportFile,
												obj.name,
												e.getMessage()),
										eProject, IMarker.SEVERITY_ERROR, eProjectName,
										null
								);
								continue; // to next element
							}
						} else {
							// Text content is turned into bytes with the platform default charset.
							data = contentStr.getBytes();
						}
						// finalMapping compares this stream with the existing project file.
						obj.contentStream = new ByteArrayInputStream(data); // to data								
					}
				}
				result.add(obj);
			} else if ("PEproject".equals(element.getName())) { //$NON-NLS-1$
				String name = element.getChildTextTrim("NodeName"); //$NON-NLS-1$
				obj.mode=ImportedObject.MODE_PRJ_IMPORT;
				// The row is named after the selected target project, while its label keeps the
				// file name from NodeName.
				obj.name = Messages.ImportComponentsWizardPage_Project+safeRecentlySelectedProjectName;
				obj.label = name;
				obj.isProject=true;
				result.add(obj);
			}
		}
		return result;
	}
	
	/**
	 * Matches rows to the project in four passes. Pass one matches beans by type, component ID and
	 * repository URL. Pass two matches still unmatched rows by type, name and URL, so an ID match
	 * wins over a name match. Pass three matches configurations by ID or name, and pass four sets
	 * modes for source files. For example, an imported bean of type ADC with ID 5 in repository U
	 * matches the project's ADC bean with ID 5 in U even if the names differ, and its mode becomes
	 * replace settings.
	 */
	public static void finalMapping(@Nullable IPEProject project, @Nullable ArrayList<ImportedObject> importedItems, boolean isProjectOldFormat) {
		if ((importedItems == null) || (project == null)) { return; }
		project.waitForUpdated(false, 30000);
		// first search by ID and then by name
		for (ImportedObject obj : importedItems) {
			for (Bean bean : project.getBeansCopy()) {
				if (obj.comp != null) { continue; }
				IComponentRepository componentRepository = bean.getComponentRepository();
				// A bean without a repository is compared using an empty URL, so it can only match
				// rows whose repository URL is empty.
				String compRepoUrl = EMPTY_STRING;
				if (componentRepository != null) {
					compRepoUrl = componentRepository.getURL();
				}
				if (obj.type.equals(bean.getType()) && (bean.getCompID() == obj.compID) && compRepoUrl.equals(obj.repositoryUrl)) {
					obj.comp = bean;
					obj.mode = ImportedObject.MODE_REPLACE_SETTINGS;
					obj.newCompID = bean.getCompID();
					break;
				}
			}

		}
		
		// then match by name
		for (ImportedObject obj : importedItems) {
			if (obj.comp!=null)
				continue;
			for (Bean bean : project.getBeansCopy()) {
				if (obj.comp!=null)
					continue;
				IComponentRepository componentRepository = bean.getComponentRepository();
				String compRepoUrl = EMPTY_STRING;
				if (componentRepository != null) {
					compRepoUrl = componentRepository.getURL();
				}
				
				if (obj.type.equals(bean.getType()) && (bean.getName().equals(obj.name)) && compRepoUrl.equals(obj.repositoryUrl)) {
					obj.comp=bean;
					obj.mode = ImportedObject.MODE_REPLACE_SETTINGS;
					obj.newCompID = bean.getCompID();
					break;
				}				
			}
		}							
		

		for (ImportedObject obj : importedItems) {
			if (obj.comp != null) { continue; }
			if (!obj.isConfiguration) { continue; }
			for (Configuration conf : project.getConfigurations()) {
				if (conf.getCompID() == obj.compID || conf.getName().equals(obj.name)) {
					obj.comp=conf;
					// Legacy-format imports keep add mode for a matched configuration; other
					// formats replace its settings.
					obj.mode=isProjectOldFormat ? ImportedObject.MODE_ADD_NEW_KEEP_EXISTING : ImportedObject.MODE_REPLACE_SETTINGS;
					obj.newCompID = conf.getCompID();
					break;
				}
			}
		}						
		
		for (ImportedObject obj : importedItems) {
			if (!obj.isFile) { continue; }
			obj.name = obj.label;
			obj.label = FILE_LABEL + obj.label;
			IFile iFile = project.getEclipseProject().getFile(obj.name);
			// A file not yet in the project gets replace mode; an existing one gets replace mode
			// when binary and open mode when text.
			if (!iFile.exists()) {
				obj.mode = ImportedObject.MODE_FILE_REPLACE;
				continue; // to next object
			} // else, it has been found:
			obj.isExistingFile = true;
			if (obj.isBinaryFile) {
				obj.mode = ImportedObject.MODE_FILE_REPLACE;
			} else {
				obj.mode = ImportedObject.MODE_FILE_OPEN;
			}
			// mark, if both contents same:
			InputStream inputSrc = obj.contentStream;
			InputStream inputFile = null;
			try {
				inputFile = iFile.getContents();
				if ((inputSrc != null) && (inputFile != null)) {
					obj.isSameContent = UtilsFile.sameStreamsContent(inputSrc, inputFile);
				}
			} catch (Exception e) {						
				// Failures here are only printed and leave isSameContent as it was, so the mode
				// set above stays.
				e.printStackTrace();
			} finally {
				try {
					if (inputFile != null) {
						inputFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Identical content means nothing to import for this file.
			if (obj.isSameContent) {
				// if files are the same, do not import 
				obj.mode = ImportedObject.MODE_IGNORE;
			}
		}
	}
	
	/**
	 * Rebuilds itemsList from importedElements, maps it onto the selected project and puts it in
	 * the import map viewer. A wait cursor is shown during the rebuild, and the finally block puts
	 * the previous cursor back even if a step throws.
	 */
	protected void buildImportTable() {
		Shell shell = getShell();
		Cursor cursor = null;
		if (shell != null) {
			cursor = getShell().getCursor();
		}
		try {
			if (shell != null) {
				shell.setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));			
			}
			itemsList = new ArrayList<ImportedObject> ();

			IComponentRepositoryCenter repositoryCenter = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter();
			String currentRepositoryUrl = null;
			String importFile = null;
			// The text field is preferred; selectedImportedFile covers calls made before
			// createControl.
			if (selectedFile != null) {
				importFile = selectedFile.getText();
			} else if (selectedImportedFile != null) {
				importFile = selectedImportedFile.getPath();
			}
			if (importFile != null) {
				// Among repositories whose local path is a prefix of the import file path, the one
				// with the longest local path wins.
				int maxMatch = -1;
				// For example, with repositories at /r and /r/sub and the file /r/sub/a.pef, both
				// paths match and /r/sub wins with length 6 over 2.
				for (IComponentRepository repository : repositoryCenter.getRepositories()) {
					if (importFile.startsWith(repository.getLocalPath())) {
						if (repository.getLocalPath().length() > maxMatch) {
							currentRepositoryUrl = repository.getURL();
							maxMatch = repository.getLocalPath().length();
						}
					}
				}
			}

			if (importedElements!=null) {
				itemsList = getImportedList(
						importedElements, UtilsText.safeString(recentlySelectedProjectName),
						currentRepositoryUrl
				);
			}

			ImportMapContentProvider provider = new ImportMapContentProvider();
			provider.setItems(itemsList);

			// Mapping happens only when a project name is set; with the table present, the
			// selected row decides the project, and without it the project from setSelecteProject
			// is used.
			if (recentlySelectedProjectName!=null) {			
				if (projectsTable!=null) {

					int index =  projectsTable.getSelectionIndex();
					TableItem tableItem = projectsTable.getItem(index);
					if (tableItem!=null) {
						Object project = tableItem.getData();
											
						IFile peProjectFile = projectManager.findPEProjectFile((IProject)project);
						// Old matches are dropped first, so a row selecting a project of another
						// kind leaves every row unmatched.
						clearMapping(itemsList);
						if (peProjectFile!=null) {
							ProjectPE projectPE = projectManager.getProject(peProjectFile);
							recentlySelectedProject = projectPE;
							completeMapping(recentlySelectedProject, itemsList);
						} else
							recentlySelectedProject=null;

						projectsTableViewer.update(tableItem.getData(),null);			
					}
				} else {
					if (recentlySelectedProject!=null) {					
						completeMapping(recentlySelectedProject, itemsList);
					}
				}
			}
			// The viewer is null while createControl is still placing the project list.
			if (importMapTableViewer!=null) {
				importMapTableViewer.setContentProvider(provider);
				importMapTableViewer.setLabelProvider(provider);
				
				importMapTableViewer.setInput(itemsList);
				importMapTableViewer.refresh();			
				importMapTable.update();
				
				assert tableViewerColumn2 != null;
				tableViewerColumn2.setLabelProvider(provider);
				ColumnViewerToolTipSupport.enableFor(importMapTableViewer);
				
			}
		
		} finally {
			if (shell != null) {
				shell.setCursor(cursor);
			}
		}
	}		
	
	/**
	 * Loads the file named in the text field and rebuilds only when the loaded content changes. A
	 * load that fails when no earlier content exists skips the rebuild. The status is checked in
	 * every case.
	 */
	protected void checkInputFile(){
		String fileStr = selectedFile.getText();
				
		if (fileStr != null) {
			Element loadedElement=loadInputFile(fileStr);
			if (loadedElement!=null) {
				importedElements=loadedElement;
				buildImportTable();			
			} else if (importedElements!=null) {
				// A file that can't be loaded drops the previous file's items.
				importedElements=null;
				buildImportTable();
			}
		}					
		checkOKstatus();
	}	

	/**
	 * Returns the stored import directory, or the user home directory when no preference exists or
	 * the stored path is not an existing directory.
	 */
	protected String getDefaultDir() {
		String defaultPath = System.getProperty("user.home"); //$NON-NLS-1$
		IEclipsePreferences prefs =  PEConfiguration.getPreferenceStorage();
		String importPath = prefs.get(importExportTag, defaultPath);
		
		File dir = new File(importPath);
		
		if (!dir.exists() || !dir.isDirectory())	
			importPath=defaultPath;
		
		return importPath;
	}
	
	/**
	 * Runs its checks in a fixed order and sets the message of the first one that fails. The order
	 * is empty file field, missing file, no project row, a project of the wrong kind, frozen code
	 * generation, then all rows ignored. For example, an existing file with no rows left in
	 * itemsList keeps allIgnored true and shows the nothing-to-import error.
	 */
	protected void checkOKstatus() {
		boolean OK=false;
				
		// check for filename:
		{
			String fileName = selectedFile.getText();
			if ((fileName == null) || ("".equals(fileName))) { //$NON-NLS-1$
				setErrorMessage(NO_INPUT_FILE_SELECTED);
				OK = false;
			} else {
				File file = new File(fileName);
				OK = file.exists();
					
				if (!OK)
					setErrorMessage(NO_VALID_INPUT_FILE_SELECTED);
			}
		}
		// check for selected project:
		if (OK) {
			if(recentlySelectedProjectName==null) {
				OK=false; 
				setErrorMessage(NO_PROJECT_SELECTED);
			} else {
				// test for selected PE project:
				if (recentlySelectedProject == null) { 
					OK=false; 
					setErrorMessage(Messages.ImportComponentsWizardPage_ErrorSelectedProjectIsNotPE);
				} else if (recentlySelectedProject.isCodeGenerationFrozen()) {
						OK=false; 
						setErrorMessage(Messages.ImportComponentsWizardPage_Error_ProjectIsFrozen);						
				}					
			}
		}						
		
		// Check nothing to import (ignored)
		if (OK) {
			boolean allIgnored=true;
			for (ImportedObject obj : itemsList) {
				if (obj.mode!=ImportedObject.MODE_IGNORE) {
					allIgnored=false;
					break;
				}
			}
			if (allIgnored) {
				OK = false;
				setErrorMessage(Messages.ImportComponentsWizardPage_ErrorNothingToImport);
			}
		}					

		if (OK) {
			setErrorMessage(null);
			
			// A passing legacy import still shows a warning instead of the plain finish text.
			if (isProjectOldFormat) {
				setMessage(Messages.ImportComponentsWizardPage_MessageImportingOldPrjFormat, WARNING);
			} else {			
				setMessage(FINISH_IMPORT_TEXT, NONE);
			}
		}

		setPageComplete(OK);
	}

	/**
	 * Stores the directory of the current file name under importExportTag and flushes the
	 * preference store so it persists; a failed flush is only printed.
	 */
	public void saveDefaultPath() {

		if (selectedFile == null) { return; }
		
		String fileName = selectedFile.getText();
		
		if (fileName == null) { return; }
		
		IEclipsePreferences prefs =  PEConfiguration.getPreferenceStorage();
		String filePath = UtilsFile.getFilePath(fileName);
		prefs.put(importExportTag,filePath);
		
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}			
	}	
	
	/**
	 * Parses the file as XML with external entities and external DTD loading turned off. On a
	 * parse error it tries the legacy text format instead, and an IO error returns null. The
	 * legacy state is reset first, so a later XML file never keeps the old flag or content.
	 */
	protected Element loadInputFile(@NonNull String  fileName) {
		File file = new File(fileName);
		if (!file.exists() || (!file.isFile())) { return null; }
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		Document doc = null;
		Element root = null;
		
		isProjectOldFormat=false;
		oldProjectFileContent=null;
		
		try {
			doc = builder.build(file);
		} catch (JDOMException e) {
			root = loadOldProjectFormat(fileName);
			if (root == null) {
				e.printStackTrace();
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		if (root == null) {
			if (doc == null) { return null; }
			root = doc.getRootElement();
		}
			
		// JDOM format: everything is in root element
		//<?xml version="1.0" encoding="UTF-8"?>
		//<PEComponents>
		//</PEComponents>						
		return root;
	}

	/**
	 * Reads the legacy text format, which is recognized only by a first line starting with a fixed
	 * header text; any other first line returns null and leaves the legacy flag false. On success
	 * it builds a PEComponents root holding a PEproject child named after the file. It then adds
	 * one CPU or Bean child for each section header of the form [name:type].
	 */
	private Element loadOldProjectFormat(@NonNull String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		// The reader uses the platform default charset and must be closed on every exit, which
		// closeReader does.
		BufferedReader reader = new BufferedReader(new InputStreamReader(UtilsFile.readFile(fileName)));
		String line;
		try {
			line = reader.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
			closeReader(reader);
			return null;
		}

		Element result = null;
				
		if (line != null) {
			if (line.startsWith("Processor Expert")) { //$NON-NLS-1$
				isProjectOldFormat=true;
				// read all content into String
				StringBuilder contentStr = new StringBuilder();
				contentStr.append(line+"\r\n"); //$NON-NLS-1$
				
				result = new Element("PEComponents"); //$NON-NLS-1$
				
				// create element representing PE project file:
				Element projElement = new Element("PEproject"); //$NON-NLS-1$
				result.addContent(projElement);
				UtilsXML.writeElement(projElement, "NodeName", UtilsFile.getFileNameWithExtension(fileName)); //$NON-NLS-1$				
										
				// 1. go to the first bracket and get next line							
				// Set when a section's loop stopped at the next header line, which is then taken as read.
				boolean nextSection = false;
				do {
					try {
						line = nextSection ? line : reader.readLine();
					} catch (IOException e) {
						line = null;						
					}
					
					if (line != null) {
						// A header line found by the inner loop was appended there already, so it
						// is not added again.
						contentStr.append(nextSection ? "" : line+"\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
						nextSection = false;
						int pos=-1;
						// Only bracket lines with a colon after the first character start a
						// component; other bracket lines are kept in the text but add no element.
						if (line.startsWith(INI_LOADER_LBRACKET) && ((pos = line.indexOf(INI_LOADER_COLON)) > 0)) {
							Element comp = null;
							// get component name and type
							String compName = line.substring(1, pos);
							// The type runs up to, but not including, the last character, so
							// [AD1:ADC] gives name AD1 and type ADC; the type is matched to CPU
							// without regard to case.
							String compType = line.substring(pos + 1, line.length() - 1);							
							if ("CPU".equalsIgnoreCase(compType)) { //$NON-NLS-1$
								comp = new Element("CPU"); //$NON-NLS-1$
							} else {
								comp = new Element("Bean"); //$NON-NLS-1$
							}
							result.addContent(comp);
							UtilsXML.writeElement(comp, "BeanType", compType); //$NON-NLS-1$
							UtilsXML.writeElement(comp, "Name", compName); //$NON-NLS-1$
							// and now go through lines until next bracket
							do {
								try {
									line = reader.readLine();								
								} catch (IOException e) {
									line = null;
								}
								if (line != null) {
									contentStr.append(line+"\r\n"); //$NON-NLS-1$
									if (line.startsWith("IconName")) { //$NON-NLS-1$
										// The value after the first equals sign is stored; a line
										// with no equals sign gives pos -1, so the whole line is
										// stored.
										pos = line.indexOf(INI_LOADER_EQUALS);
										UtilsXML.writeElement(comp, "IconName", line.substring(pos +1, line.length())); //$NON-NLS-1$										
									}
								}
							} while ((line != null) && !line.startsWith(INI_LOADER_LBRACKET));
							// Stopping at a bracket line means that line is the next header, which
							// the outer loop must handle without reading again.
							nextSection = line != null;
						}
					}
				} while (line != null);
				
				// The raw text read is kept for getOldProjectFileContent, with each line followed by
				// CRLF.
				oldProjectFileContent=contentStr.toString();
			}
		}
		closeReader(reader);
		
		return result;
	}
	
	/**
	 * Closes the old-format reader and with it the file's stream.
	 */
	private static void closeReader(@NonNull BufferedReader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Legacy file text captured by the last load, or null when the last file was not in the legacy
	 * format.
	 */
	public String getOldProjectFileContent() {
		return oldProjectFileContent;
	}

	public String getRecentlySelectedProjectName() {
		return recentlySelectedProjectName;
	}
	
	/**
	 * Only the matched component is reset; modes and IDs set by an earlier mapping stay on the
	 * rows.
	 */
	protected void clearMapping(ArrayList<ImportedObject> importedItems) {
		if (importedItems==null) return;
		for (ImportedObject obj : importedItems)
			obj.comp=null;
	}
	
	/**
	 * Protected hook that buildImportTable uses for mapping; it passes in the current legacy flag.
	 */
	protected void completeMapping(IPEProject project, ArrayList<ImportedObject> importedItems) {
		finalMapping(project, importedItems, isProjectOldFormat);
	}
	
	protected void setContextHelp() {
		// Links the page composite to its context help topic, so the page must have been created
		// first.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getComposite(),
				"com.freescale.lorridor.ui.importexport.project.import_settings"); //$NON-NLS-1$
	}


	/**
	 * Lets the wizard give a file before the controls exist: it loads the elements but does not
	 * rebuild the table. A file that fails to load keeps the previous elements, and
	 * buildImportTable later uses this file's path.
	 */
	public void setSelectedFile(File importedFile) {
		String fileName = importedFile.toString();
		
		if (fileName == null) { return; }
		{
			Element loadedElement=loadInputFile(fileName);
			if (loadedElement!=null) {
				importedElements=loadedElement;
			}
		}	
		selectedImportedFile = importedFile;
	}

	/**
	 * Sets the project and its name together, as buildImportTable needs both when the project
	 * table is absent; selectedProject must not be null.
	 */
	public void setSelecteProject(IPEProject selectedProject) {
		recentlySelectedProject=selectedProject;
		recentlySelectedProjectName = selectedProject.getProjectFile().getProject().getName();
	}

	@NonNull
	public Composite getComposite() {
		// Valid only after createControl has created the composite.
		assert composite!=null;
		return composite;
	}
}
