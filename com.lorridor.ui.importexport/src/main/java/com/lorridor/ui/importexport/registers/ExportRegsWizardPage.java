/*
 * Builds a wizard page where the user picks one open workspace project, chooses in a combo whether
 * to export components or peripherals, ticks items in a checkbox tree and names a text output
 * file. Selecting a project or switching the combo first saves the current checks
 * (updateCheckedCompsOrPrphs), then rebuilds the tree through checkProjectSelection and
 * fillRightPanel, which install a content provider and restore the saved checks. checkOKstatus
 * runs after every change and is the only place that sets page completion: it syncs parent check
 * and gray state, needs a checked item of the current kind and a path ending in the export
 * extension. When Rap.isActive() is true, the output path is generated under a per-instance temp
 * folder instead of being chosen on disk.
 */
package com.lorridor.ui.importexport.registers;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.Configuration;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.project.ImportMapContentProvider;
import com.lorridor.ui.importexport.project.ProjectComponentsProvider;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.runtime.Rap;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Random;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The caller reads the result through getCheckedElements and getSelectedFile. The
 * componentSelection given to the constructor seeds the first component checks.
 */
public class ExportRegsWizardPage extends WizardPage {
    
    /**
     * Read once, when the class is initialized, and shared by every page instance.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * Unseeded and secure, so every page instance gets its own export folder name, which other
     * sessions can't guess.
     */
    Random random = new SecureRandom();
    /**
     * Instance initializers run in textual order, so random must be declared above this line or it
     * would still be null here. A separator is added only when the temp dir lacks a trailing one:
     * with a random value of 42, both /tmp and /tmp/ give /tmp/export42/. The value may be
     * negative, which gives a name like export-17.
     */
    private String destinationValuePrefix = TEMP_DIR + (TEMP_DIR.endsWith(File.separator) ? "" : File.separator)
                    +"export" + random.nextLong() + File.separator ;
    
    /**
     * Only element 0 is used, and only to choose which table row is preselected in createControl.
     */
    @NonNull
    private IPEProject[] projects;
    @Nullable
    private TableViewer  projectsTableViewer;
    @Nullable
    private Table        projectsTable;
    @Nullable
    protected CheckboxTreeViewer  componentsTreeView;
    @Nullable
    private Tree         componentsTree;
    @Nullable
    private Label        rightPanelLabel;
    
    /**
     * Set by fillRightPanel to the project behind the selected row, or to null when that row has
     * no project file. The browse button does nothing while it is null, and checkOKstatus uses it
     * for the processor check.
     */
    public @Nullable IPEProject recentlySelectedProject = null;
    /**
     * Non-null only while the components provider is installed. checkOKstatus then waits until
     * isRefreshed() reports true. It is set to null for peripherals, so validation runs at once.
     */
    ProjectComponentsProvider projectProvider = null;
    
    /**
     * Text of the selected table row, or null when no row is selected. Under Rap it becomes part
     * of the generated output path.
     */
    @Nullable
    String recentlySelectedProjectName = null;
    @Nullable
    Text         selectedFile;
    @Nullable
    Combo        selectedCompOrPrph;
    
    @NonNull
    protected ProjectManager projectManager;
    
    /**
     * Static, so all instances share one value; it stays null until a page is constructed.
     * getDefaultDir uses it as the preference key.
     */
    public static @Nullable String importExportTag = null;
    
    /**
     * Used for the default file name, the save dialog filter and validation: checkOKstatus accepts
     * only a path ending with it.
     */
    protected static @Nullable String exportFileExtension = ".txt";
    /**
     * Appended to the project name to form the default file name; a project named Blinky gives
     * Blinky_ConfigRegs.txt.
     */
    private static @NonNull String exportFileSuffix = "_ConfigRegs";
    
    /**
     * Must be set before createTempsOrBoardDirectory is called, because constructing a File from a
     * null path throws NullPointerException.
     */
    @Nullable String repositoryFilterPath;
    
    /**
     * Checked elements are remembered separately for each mode, so switching modes or projects can
     * restore them. They are matched with equals against the beans or peripherals of the newly
     * loaded project.
     */
    private @Nullable Object[] componentSelection;
    private @Nullable Object[] peripheralSelection;
    
    /**
     * The project array and initial selection are stored as given; no widgets exist yet, so all of
     * them are created later in createControl.
     */
    public ExportRegsWizardPage(@NonNull String pageName, @NonNull IPEProject[] projects, @Nullable Object[] componentSelection) {
        super(pageName);
        this.projects = projects;
        setTitle(Messages.ExportRegsWizardPage_Title);
        // The page opens with this error, and it stays until checkOKstatus clears it or replaces
        // it.
        setErrorMessage(Messages.ExportRegsWizardPage_NoProjectSelected);
        importExportTag = "importExportComponentsPath";
        this.componentSelection = componentSelection;
        ProjectManager manager = ProjectManager.getDefault();
        // The assert is checked only when assertions are enabled.
        assert manager != null;
        projectManager = manager;
    }
    
    /**
     * Builds the combo row, the project table, the tree and the file row in that order, and
     * preselects the active project last, so that checkProjectSelection finds every widget field
     * already set. A null parent returns before setControl is called.
     */
    public void createControl(@Nullable Composite parent) {
        
        if (parent == null)
            return;
        
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(2, true));
        
        // The wrapper spans both columns. Its two equal columns with an empty left cell push the
        // combo panel into the right half, above the tree.
        Composite compOrPrphPanelWrapper = new Composite(container, SWT.NONE);
        compOrPrphPanelWrapper.setLayout(new GridLayout(2, true));
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.horizontalSpan = 2;
        compOrPrphPanelWrapper.setLayoutData(gridData);
        Composite empty = new Composite(compOrPrphPanelWrapper, SWT.NONE);
        empty.setLayout(new GridLayout(1, false));
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        empty.setLayoutData(gridData);
        Composite compOrPrphPanel = new Composite(compOrPrphPanelWrapper, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        compOrPrphPanel.setLayout(new GridLayout(2, false));
        compOrPrphPanel.setLayoutData(gridData);
        
        Label selectCompOrPrphLabel = new Label(compOrPrphPanel, SWT.NONE);
        selectCompOrPrphLabel.setText(Messages.ExportRegsWizardPage_LabelSelectCompOrPrph);
        selectCompOrPrphLabel.setToolTipText(Messages.ExportRegsWizardPage_ToolTipSelectCompOrPrph);
        Combo compOrPrph = new Combo(compOrPrphPanel, SWT.READ_ONLY);
        selectedCompOrPrph = compOrPrph;
        compOrPrph.setToolTipText(Messages.ExportRegsWizardPage_ToolTipSelectCompOrPrph);
        compOrPrph.setItems(new String[] {Messages.ExportRegsWizardPage_Components, Messages.ExportRegsWizardPage_Peripherals});
        // Components is selected by default, so the first label and tree content are for
        // components.
        compOrPrph.select(0);
        // The order matters: the checks are saved while the old provider is still installed,
        // because fillRightPanel replaces it. Only then is the tree rebuilt for the new mode and
        // the label updated.
        compOrPrph.addSelectionListener( new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateCheckedCompsOrPrphs();
                checkProjectSelection();
                setRightPanelLabel();
            }
        });
        
        Composite leftPanel = new Composite(container, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 1;
        leftPanel.setLayout(new GridLayout(1, true));
        leftPanel.setLayoutData(gridData);
        
        Label label = new Label(leftPanel, SWT.NONE);
        label.setText(Messages.ExportRegsWizardPage_LabelSelectProject);
        
        TableViewer prjsTableViewer = new TableViewer(leftPanel, SWT.BORDER | SWT.SINGLE
                                                | SWT.V_SCROLL);
        projectsTableViewer = prjsTableViewer;
        // Projects the manager recognizes get the PE icon and all others get a folder icon. The
        // text is the project name, which checkProjectSelection reads back from the row to
        // identify the project.
        prjsTableViewer.setLabelProvider(new ITableLabelProvider() {
            
            public Image getColumnImage(Object element, int columnIndex) {
                if (element instanceof IProject) {
                    ProjectPE projectPE = projectManager
                                    .findProjectByEclipseProject((IProject) element);
                    if (projectPE != null) {
                        return ImportMapContentProvider.ICON_PE;
                    }
                }
                return PlatformUI.getWorkbench().getSharedImages().getImage(
                                ISharedImages.IMG_OBJ_FOLDER);
            }
            
            public String getColumnText(Object element, int columnIndex) {
                if (element instanceof IProject)
                    return ((IProject) element).getName();
                return null;
            }
            
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }
            
            public void addListener(ILabelProviderListener listener) {}
            
            public void dispose() {}
            
            public void removeListener(ILabelProviderListener listener) {}
        });
        
        Table prjsTable = prjsTableViewer.getTable();
        projectsTable = prjsTable;
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.widthHint = 250;
        gridData.heightHint = 150;
        prjsTable.setLayoutData(gridData);
        
        // Uses the same save-then-rebuild order as the combo listener. The label is not touched,
        // because the mode has not changed.
        prjsTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateCheckedCompsOrPrphs();
                checkProjectSelection();
            }
        });
        
        // activeProject stays null when the array is empty. Then no row is preselected and
        // findPEProjectFile receives null.
        IProject activeProject = null;
        if (this.projects.length > 0) {
            activeProject = this.projects[0].getProjectFile().getProject();
        }
        
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        int selected = -1;
        // Only open projects become rows. selected records the row index of the first row that is
        // the same object as activeProject. For example, with one closed project followed by open
        // A and the open active project, selected is 1, because the closed project has no row.
        for (IProject project : workspace.getRoot().getProjects()) {
            if (project.isOpen()) {
                prjsTableViewer.add(project);
                if (project == activeProject && selected == -1) {
                    selected = prjsTable.getItemCount() - 1;
                }
            }
           
        }
        
        Composite rightPanel = new Composite(container, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        rightPanel.setLayout(new GridLayout(1, true));
        rightPanel.setLayoutData(gridData);
        
        Label rghtPanelLabel = new Label(rightPanel, SWT.NONE);
        rightPanelLabel = rghtPanelLabel;
        // The label follows the combo text, which is Components at this point because of
        // select(0).
        if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
            rghtPanelLabel.setText(Messages.ExportRegsWizardPage_LabelSelectPeripherals);
        } else {
            rghtPanelLabel.setText(Messages.ExportRegsWizardPage_LabelSelectComponents);
        }
        
        CheckboxTreeViewer cmpntsTreeView = new CheckboxTreeViewer(rightPanel, SWT.BORDER
                        | SWT.V_SCROLL | SWT.MULTI);
        componentsTreeView = cmpntsTreeView;
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        Tree cmpntsTree = cmpntsTreeView.getTree();
        componentsTree = cmpntsTree;
        cmpntsTree.setLayoutData(gridData);
        
        // Checking or unchecking a node applies the same state to its whole subtree. checkOKstatus
        // then recomputes the parents' checked and grayed state.
        cmpntsTreeView.addCheckStateListener( new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                cmpntsTreeView.setSubtreeChecked(event.getElement(), event.getChecked());
                checkOKstatus();
            }
        });
        
        // Disabled until fillRightPanel loads a project into it.
        cmpntsTree.setEnabled(false);
        
        Composite dirPanel = new Composite(container, SWT.NONE);
        
        // The panel is still built when hidden, so selectedFile exists and checkProjectSelection
        // can write the generated path into it.
        if (Rap.isActive()) {
            // under RAP the output file path is generated automatically
            dirPanel.setVisible(false);
        }
        
        gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        gridData.horizontalSpan = 2;
        dirPanel.setLayoutData(gridData);
        dirPanel.setLayout(new GridLayout(3, false));
        
        Label selectFileLabel = new Label(dirPanel, SWT.NONE);
        selectFileLabel.setText(Messages.ExportRegsWizardPage_LabelSelectOutputFile);
        Text selFile = new Text(dirPanel, SWT.BORDER);
        selectedFile = selFile;
        selFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Under Rap the default is the temp prefix plus the project name, suffix and extension.
        // Otherwise the folder is the project's documentation folder when it exists.
        // requireNonNullElseGet calls getDefaultDir only when getDefaultPath returns null.
        IFile peProjectFile = projectManager.findPEProjectFile(activeProject);
        if (peProjectFile != null) {
            ProjectPE projectPE = projectManager.getProject(peProjectFile);
            if (projectPE != null) {
                if (Rap.isActive())                
                    selFile.setText(destinationValuePrefix + projectPE.getProjectName() + exportFileSuffix + exportFileExtension);
                else
                    selFile.setText(Objects.requireNonNullElseGet(getDefaultPath(projectPE), this::getDefaultDir) + File.separator + projectPE.getProjectName() + exportFileSuffix + exportFileExtension);
            }
        }
        
        // Fires for typing and also for programmatic setText, so each path written by code is
        // validated as well.
        selFile.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                checkOKstatus();
            }
        });
        
        Button browseButton = new Button(dirPanel, SWT.PUSH);
        browseButton.setText(Messages.ExportRegsWizardPage_Browse);
        // Opens the dialog only after a project has been loaded. A cancelled dialog returns an
        // empty string, which replaces the field text and then fails validation.
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IPEProject project = recentlySelectedProject;
                Shell shell = container.getShell();
                
                if (project != null && shell != null) {
                    selFile.setText(openSaveAsDialog(project, shell, selFile.getText()));
                }
            }
        });
        
        // In SWT, Table.setSelection does not send a selection event, so checkProjectSelection is
        // called directly to fill the tree for the preselected row.
        if (selected >= 0) {
            prjsTable.setSelection(selected);
            checkProjectSelection();
        }
        
        setControl(container);
        setContextHelp(parent);
    }

    /**
     * mkdir creates only the last path element, and its boolean result is ignored.
     */
    public void createTempsOrBoardDirectory() {
        File file = new File(this.repositoryFilterPath);
        if ( ! file.isDirectory() ) {
            file.mkdir();
        }
    }

    /**
     * Registers the help context on the parent composite, not on the page's own container.
     */
    protected void setContextHelp(@NonNull Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                        "com.freescale.lorridor.ui.importexport.project.export_settings");
    }
    
    /**
     * Turns the table selection and combo mode into a fillRightPanel call. With no selected row it
     * passes a null name, which clears and disables the tree. Under Rap it then rewrites the
     * output path from the selected project's name.
     */
    protected void checkProjectSelection() {
        
        Table prjsTable = this.projectsTable;
        Combo compOrPrph = this.selectedCompOrPrph;
        if (prjsTable != null && compOrPrph != null) {
            int index = prjsTable.getSelectionIndex();
            if (index >= 0) {
                TableItem item = prjsTable.getItem(index);
                String prjName = item.getText();
                if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                    fillRightPanel(prjName, Messages.ExportRegsWizardPage_Peripherals);
                } else {
                    fillRightPanel(prjName, Messages.ExportRegsWizardPage_Components);
                }
                this.recentlySelectedProjectName = prjName;
            } else {
                fillRightPanel(null, "");
                this.recentlySelectedProjectName = null;
            }
            if (Rap.isActive()) {
                assert selectedFile != null;
                // For example, project Blinky gives the temp prefix followed by
                // Blinky_ConfigRegs.txt.
                selectedFile.setText(destinationValuePrefix + this.recentlySelectedProjectName + exportFileSuffix + exportFileExtension);
            }
        }
            
    }
    
    /**
     * Kept in step with the combo text, with the same Peripherals test that createControl uses for
     * the first label.
     */
    protected void setRightPanelLabel() {
        Combo compOrPrph = this.selectedCompOrPrph;
        Label rghtPanelLabel = this.rightPanelLabel;
        if (rghtPanelLabel != null && compOrPrph != null) {
            if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                rghtPanelLabel.setText(Messages.ExportRegsWizardPage_LabelSelectPeripherals);
            } else {
                rghtPanelLabel.setText(Messages.ExportRegsWizardPage_LabelSelectComponents);
            }
        }
    }
    
    /**
     * Returns the stored export folder only if it still exists as a directory. Otherwise it falls
     * back to user.home: a stored path /gone gives the home directory.
     */
    protected @Nullable String getDefaultDir() {
        String defaultPath = System.getProperty("user.home");
        IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        String exportPath = prefs.get(importExportTag, defaultPath);
        File dir = new File(exportPath);
        if (!dir.exists() || !dir.isDirectory()) {
            exportPath = defaultPath;
        }
        return exportPath;
    }

    /**
     * A wait cursor is shown while the tree is rebuilt, and finally restores the previous cursor
     * even if the rebuild throws. scheduledRefreshInBackgroundJob becomes true only for the
     * components provider. In that case the refresher runnable restores checks, expands the tree
     * and validates later, while the peripheral path does all of this here.
     */
    protected void fillRightPanel(@Nullable String prjName, @Nullable String contentType) {
        boolean scheduledRefreshInBackgroundJob = false;
        CheckboxTreeViewer cmpntsTreeView = this.componentsTreeView;
        Tree cmpntsTree = this.componentsTree;
        Table prjsTable = this.projectsTable;
        TableViewer prjsTableViewer = this.projectsTableViewer;
        
        if (cmpntsTreeView != null && prjsTable != null && cmpntsTree != null
                        && prjsTableViewer != null) {
            Cursor cursor = getShell().getCursor();
            try {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                
                // Old items are removed first, so a row without a project file leaves the tree
                // empty.
                cmpntsTree.removeAll();
                if (prjName != null && !prjName.equals(this.recentlySelectedProject)) {
                    // Painting is suspended during the rebuild and resumed by setRedraw(true)
                    // below.
                    cmpntsTree.setRedraw(false);
                    // A non-null prjName comes only from a selected row in checkProjectSelection,
                    // so the index is at least 0 here.
                    int index = prjsTable.getSelectionIndex();
                    TableItem tableItem = prjsTable.getItem(index);
                    if (tableItem != null) {
                        IProject project = (IProject) tableItem.getData();
                        IFile peProjectFile = this.projectManager.findPEProjectFile(project);
                        if (peProjectFile != null) {
                            ProjectPE projectPE = this.projectManager.getProject(peProjectFile);
                            assert projectPE != null;
                            // Handed to the components provider, which runs it once that
                            // provider's content is ready.
                            Runnable treeRefresher = new Runnable() {
                               public void run() {
                                   setCheckedCompsOrPrphs(projectPE);
                                   cmpntsTreeView.expandAll();
                                   checkOKstatus();
                               }
                            };
                            this.recentlySelectedProject = projectPE;
                            // With peripherals, projectProvider is cleared so that checkOKstatus
                            // does not wait for a refresh.
                            if (Messages.ExportRegsWizardPage_Peripherals.equals(contentType)) {
                                ProjectPeripheralsProvider provider = getProjectPeripheralsProvider();
                                projectProvider = null;
                                cmpntsTreeView.setContentProvider(provider);
                                cmpntsTreeView.setLabelProvider(provider);
                            } else {
                                ProjectComponentsProvider provider = getProjectComponentsProvider(treeRefresher);
                                projectProvider = provider;
                                cmpntsTreeView.setContentProvider(provider);
                                cmpntsTreeView.setLabelProvider(provider);
                                scheduledRefreshInBackgroundJob = true;
                            }
                            // setInput makes the viewer ask the new provider for elements of the
                            // project.
                            cmpntsTreeView.setInput(projectPE);
                            // Here the peripheral tree is ready right after setInput.
                            if ( ! scheduledRefreshInBackgroundJob ) { // refresher runnable will set checked elements itself
                                setCheckedCompsOrPrphs(projectPE);
                                cmpntsTreeView.expandAll();
                            }
                            cmpntsTree.setEnabled(true);
                            this.recentlySelectedProject = projectPE;
                        } else {
                            // A project without a project file leaves the browse button inactive
                            // and skips the processor check.
                            this.recentlySelectedProject = null;
                        }
                        
                        // Refreshes this row's label, so its icon reflects whether the manager now
                        // knows the project.
                        prjsTableViewer.update(tableItem.getData(), null);
                    }
                    cmpntsTree.setRedraw(true);
                }
                if (prjName == null) {
                    cmpntsTree.setEnabled(false);
                }
                // For peripherals, or when no project was loaded, validation runs here. For
                // components it waits for the refresher runnable.
                if (!scheduledRefreshInBackgroundJob) {
                    cmpntsTreeView.refresh();
                    checkOKstatus();
                }
            } finally {
                getShell().setCursor(cursor);
            }
        }
    }

    /**
     * Protected, so a subclass can supply a differently set up provider. This one passes the
     * refresher to the constructor and sets its four allow flags to false.
     */
    protected @NonNull ProjectComponentsProvider getProjectComponentsProvider(@NonNull Runnable treeRefresher) {
        ProjectComponentsProvider provider = new ProjectComponentsProvider(treeRefresher);
        provider.allowConfigurtions = false;
        provider.allowDisabledComponents = false;
        provider.allowRTOs = false;
        provider.allowSources = false;
        return provider;
    }

    protected @NonNull ProjectPeripheralsProvider getProjectPeripheralsProvider() {
        return new ProjectPeripheralsProvider();
    }
    
    /**
     * Restores the saved checks for the current mode by comparing each element of the project with
     * each saved element using equals. A bean is checked only if isComponentEnabled() is true, so
     * a remembered bean that is disabled stays unchecked. A null saved selection leaves everything
     * unchecked.
     */
    protected void setCheckedCompsOrPrphs(@NonNull IPEProject project) {
        CheckboxTreeViewer cmpntsTreeView = this.componentsTreeView;
        Combo compOrPrph = this.selectedCompOrPrph;
        if (cmpntsTreeView != null && compOrPrph != null) {
            if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                if ( peripheralSelection != null ) {
                    Collection<ICPUPeripheral> peripherals = project.getHWProxy().getPeripheries(1);
                    for (ICPUPeripheral peripheral : peripherals) {
                        for ( Object selElement : peripheralSelection ) {
                            if (peripheral.equals(selElement)) {
                                cmpntsTreeView.setChecked(peripheral, true);
                            }
                        }
                    }
                }
            } else {
                if (componentSelection != null) {
                    ArrayList<Bean> beanList = project.getBeansCopy();
                    for (Bean bean : beanList) {
                        for ( Object element : componentSelection ) {
                            if (bean.equals(element)) {
                                cmpntsTreeView.setChecked(bean, bean.isComponentEnabled());
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This runs before the right panel is rebuilt, after the combo switched or another project was
     * picked, so the tree's content provider tells which kind of items its checked elements are.
     */
    protected void updateCheckedCompsOrPrphs() {
        // Before any project is loaded the content provider is null, which fails the instanceof
        // test, so peripheralSelection receives the empty result of getCheckedElements.
        CheckboxTreeViewer componentsTree = this.componentsTreeView;
        Combo compOrPrph = this.selectedCompOrPrph;
        if (componentsTree != null && compOrPrph != null) {
            if (componentsTree.getContentProvider() instanceof ProjectComponentsProvider) {
                componentSelection = componentsTree.getCheckedElements();
            } else {
                peripheralSelection = componentsTree.getCheckedElements();
            }
        }
    }
    
    /**
     * Revalidates the page in four steps: the tree's parent states, a checked item of the right
     * type, the file name and the processor. It returns early, without calling setPageComplete, if
     * the tree viewer is missing.
     */
    protected void checkOKstatus() {
        Text selFile = this.selectedFile;
        Combo compOrPrph = this.selectedCompOrPrph;
        if (selFile != null && compOrPrph != null) {
            boolean OK = false;
            
                // While the components provider has not finished refreshing, only a wait message
                // is shown, OK stays false and the tree is not inspected.
                if ( projectProvider == null || projectProvider.isRefreshed() ) {
                
                    CheckboxTreeViewer cmpntsTreeView = componentsTreeView;
                    if ( cmpntsTreeView == null ) return;
                    Tree tree = cmpntsTreeView.getTree();
                    
                    // iterate over first level in tree
                    for ( TreeItem treeParent : tree.getItems() ) {
                        boolean allChecked = true;
                        boolean someChecked = false;
                        for ( TreeItem item : treeParent.getItems() ) {
                            if ( ! item.getChecked() ) {
                                allChecked = false;
                            } else {
                                someChecked = true;
                            }
                        }
                        if ( allChecked ) {
                            treeParent.setGrayed(false);
                            treeParent.setChecked(true);
                        } else {
                            if ( someChecked ) {
                                treeParent.setChecked(true);
                                treeParent.setGrayed(true);
                            } else {
                                treeParent.setChecked(false);
                                treeParent.setGrayed(false);
                            }
                        }
                    }
                    
                    // OK becomes true at the first checked element of the mode's type:
                    // ICPUPeripheral for peripherals, Bean or Configuration for components. A
                    // checked element of any other type does not count. If getCheckedElements
                    // returns null, OK stays false and no message is set.
                    Object[] checkedElements = getCheckedElements();
                    if (checkedElements != null) {
                        for (Object item : checkedElements) {
                            if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                                if( item instanceof ICPUPeripheral) {
                                    OK = true;
                                }
                            } else {
                                if (item instanceof Bean) {
                                    OK = true;
                                }
                                if (item instanceof Configuration) {
                                    OK  = true;
                                }
                            }
                            if (OK) {
                                break;
                            }
                        }
                        if (!OK) {
                            if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                                setErrorMessage(Messages.ExportRegsWizardPage_NoPeripheralsSelected);
                            } else {
                                setErrorMessage(Messages.ExportRegsWizardPage_NoComponentsSelected);
                            }
                        }
                    }
                } else {
                    setErrorMessage("Please wait, Processor Expert is not updated yet ..."); 
                }
            
            // The name must be non-empty and end with the export extension: out.txt passes, while
            // out.csv or an empty field fail with the select-file message. This message overrides
            // any selection message set above.
            String fileName = selFile.getText();
            if (fileName != null && !"".equals(fileName)) {
                if( fileName.endsWith(exportFileExtension) ) {
                    OK &= true;
                } else {
                    OK = false;
                    setErrorMessage(Messages.ExportRegsWizardPage_SelectFileToExport);
                }
             } else {
                OK = false;
                setErrorMessage(Messages.ExportRegsWizardPage_SelectFileToExport);
            }
            
            // The error is cleared and the description set only when both the selection check and
            // the file check passed.
            if ( OK ) {
                setErrorMessage(null);
                if (Messages.ExportRegsWizardPage_Peripherals.equals(compOrPrph.getText())) {
                    setDescription(Messages.ExportRegsWizardPage_ExportSelectedPeripheralsIntoFile);
                } else { 
                    setDescription(Messages.ExportRegsWizardPage_ExportSelectedComponentsIntoFile);
                }
            }
            
            // Sets only the message and leaves OK, and so page completion, as computed above.
            if (recentlySelectedProject != null && recentlySelectedProject.getActiveCpu() == null) {
                setErrorMessage(Messages.ExportRegsWizardPage_NoProcessorSelected);
            }
            
            setPageComplete(OK);
        }
    }
    
    /**
     * The result can include parent nodes checked through subtree or tri-state updates, not only
     * beans or peripherals, so callers must filter by type.
     */
    public @Nullable Object[] getCheckedElements() {
        if (componentsTreeView != null)
            return componentsTreeView.getCheckedElements();
        return null;
    }
    
    public @Nullable String getSelectedFile() {
        if (selectedFile != null)
            return selectedFile.getText();
        return null;
    }
    
    /**
     * Flushes the preference storage only when fileName is non-null. The given name is not itself
     * stored here. A BackingStoreException is printed and not rethrown.
     */
    public static void saveDefaultPath(@Nullable String fileName) {
        if (fileName != null) {
            IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Static, so it can be used without a page. It returns an empty string on cancel and never
     * returns null. A null fileName becomes the project name plus suffix, without the extension.
     */
    public static @NonNull String openSaveAsDialog(@NonNull IPEProject project, @NonNull Shell shell, @Nullable String fileName) {
        String ret;
        String exportPath = getDefaultPath(project);
        if (exportPath != null)
            saveDefaultPath(exportPath);
        if (fileName == null) {
            fileName = project.getProjectName() + exportFileSuffix;
        }
        if (Rap.isActive()) {
            // The page passes the full path from its field; only its file name without the
            // extension is proposed in the project.
            String name = UtilsFile.getFileNameWithExtension(fileName);
            if (name.endsWith(exportFileExtension))
                name = name.substring(0, name.length() - exportFileExtension.length());
            InputDialog input = new InputDialog(shell, 
                            Messages.ExportRegsWizardPage_DialogTitleSelectFileForExport, 
                            Messages.ExportRegsWizardPage_DialogMessageEnterFilePath, 
                            project.getEclipseProject().getWorkspace().getRoot().getLocation().toFile() + File.separator + project.getEclipseProject().getProject().getName() + File.separator + name + exportFileExtension,
                            null);
            input.open();
            ret = input.getValue();
        } else {
            // The native save dialog shows only files with the export extension. It starts in the
            // project's documentation folder, or at the dialog's own default when getDefaultPath
            // returned null.
            FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
            fileDialog.setFilterExtensions(new String[] { ("*" + exportFileExtension) });
            fileDialog.setFilterPath(exportPath);
            fileDialog.setFileName(UtilsFile.getFileNameWithExtension(fileName));
            ret = fileDialog.open();
        }
        if ( ret == null){
            return "";
        } else {
            return ret;
        }
    }
    
    /**
     * Joins projectPath and the documentation directory with no separator between them. It returns
     * the absolute path only when the result is an existing directory, and otherwise returns null.
     */
    private static @Nullable String getDefaultPath(@NonNull IPEProject project) {
        String defaultPath = project.projectPath + project.getDocumentationDir();
        File dir = new File(defaultPath);
        if (dir.exists() && dir.isDirectory()) {
            return dir.getAbsolutePath();
        }
        return null;
    }
}
