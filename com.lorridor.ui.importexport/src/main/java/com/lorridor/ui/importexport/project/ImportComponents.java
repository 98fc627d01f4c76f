/*
 * Runs an Eclipse import wizard that copies components, configurations and files from a chosen
 * exported file into a project. init takes the selection and a possible input file, and addPages
 * builds the single selection page. performFinish reads the project stored statically on that page
 * and schedules a background job. The job either applies an old-format project file whole, or
 * calls addChanges, which walks the page's item list three times: components, then configurations
 * that refer to the new component IDs, then files. performImport drives the same steps without a
 * dialog and polls the job manager until those jobs are gone.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.configuration.debug.PEDebug;
import com.lorridor.core.Bean;
import com.lorridor.core.Configuration;
import com.lorridor.core.IProjectPECommands;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.UtilsXML;
import com.lorridor.core.errors.ExpertErrorManager;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.core.repositories.IPExProjectTemplate;
import com.lorridor.debug.Logging;
import com.lorridor.ui.editors.EditorHelper;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.progress.UIJobHelper;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The wizard has one page, which holds the parsed items and the project choice; this class only
 * turns them into project changes.
 */
public class ImportComponents extends Wizard implements IImportWizard {
	///////////////////////////
	/////// Constants /////////
	///////////////////////////	
	@NonNull
	private static final String KWD_TRUE = "true"; //$NON-NLS-1$
	@NonNull
	private static final String KWD_COUNT = "Count"; //$NON-NLS-1$
	@NonNull
	private static final String KWD_BOOL_LIST_BEAN_CONFIG = "BoolList_BeanConfig"; //$NON-NLS-1$
	///////////////////////////
	////////// Fields /////////
	///////////////////////////
	protected IStructuredSelection initialSelection;
	/**
	 * Created in addPages; performFinish and performImport dereference it, so addPages must run
	 * first.
	 */
	protected ImportComponentsWizardPage selectedComponentsPage;

	/**
	 * Path of the file to import; when it is set before init, the selection is not searched for a
	 * template, and addPages copies it onto the page.
	 */
	public String inputFile;

	@NonNull
	public static final String TAG_IMPORT_EXPORT_PATH = "importExportComponentsPath"; //$NON-NLS-1$
	
	///////////////////////////
	///////// Methods /////////
	///////////////////////////
	/**
	 * Preserves the initial selection and, if no input file was set yet,
	 * takes it from a project template in the selection.
	 * 
	 * @param workbench the target workbench
	 * @param selection the current selection
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		
		// Can be set from outside using public property
		if ( inputFile == null ) {
			// but we can try to extract the name from selection
			if ( selection != null ) {
				Iterator<?> it = selection.iterator();
				Object selObj;
				// Only the first project template in the selection supplies the path; other
				// selected objects are passed over.
				while (it.hasNext()) {
					selObj = it.next();
					if ( selObj instanceof IPExProjectTemplate ) {
						
						// Set this file name
						inputFile = ( (IPExProjectTemplate)selObj ).getAbsolutePath();						
						break;	
					} 
				}
			}
		}
		// Kept for addPages, which derives the candidate projects from it.
		this.initialSelection = selection;
	}
	
	public void addPages() {
		IPEProject[] projects = Activator.getSelectedProjects(initialSelection);
		setWindowTitle(Messages.ImportComponents_WindowTitle);
		selectedComponentsPage = new ImportComponentsWizardPage(Messages.ExportComponents_SelectComponents,projects);
		// A preset or template path is handed to the page so it opens with that file.
		if ( inputFile != null ) {
			selectedComponentsPage.inputFile = inputFile;
		}
		addPage(selectedComponentsPage);
	}



	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@SuppressWarnings("restriction")
	@Override
	public boolean performFinish() {

		// The target project is a static field of the page class, shared by every wizard instance,
		// so whichever page last chose a project decides it.
		final IPEProject recentlySelectedPrj = ImportComponentsWizardPage.recentlySelectedProject;

		// Returning false keeps the wizard open when no project has been chosen.
		if ( recentlySelectedPrj == null ) return false;
		
		/* Save the recently used path */

		
		selectedComponentsPage.saveDefaultPath();

		////////////////////////////////////////////////////////////////////
		final IPEProject project = recentlySelectedPrj;

		final String prjName = project.getProjectName();

		// The import runs in a background job, so this method returns true before any change is
		// made.
		Job job = new Job(MessageFormat.format(Messages.ImportComponents_JobLabel, prjName)){
			// Set by canceling(), which may run on a thread other than the one running run(),
			// hence volatile.
			volatile boolean cancelThisJob = false;
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(getName(), 1);
				// Each item costs two ticks, plus four extra, so five items give 14 ticks. The old
				// format uses three ticks. Skipped items still call worked(2) to keep this total
				// consistent.
				SubMonitor subMonitor = SubMonitor.convert(monitor, selectedComponentsPage.isProjectOldFormat ? 3 : selectedComponentsPage.itemsList.size() * 2 + 4);
				// Start time for the elapsed-time message printed in the finally block.
				long timeStampStart = System.currentTimeMillis();
				try {
					project.waitForUpdated(false,15000);
					project.doPEoperation(UtilsText.format(Messages.ImportComponents_Description.toLowerCase()));
						
					// Opens a transaction named after the project; the finally block completes it
					// whatever happens below.
					project.transactionBegin(prjName);
					
					// Old-format exports carry a whole project file rather than separate items.
					if ( selectedComponentsPage.isProjectOldFormat ) { 
						String content = selectedComponentsPage.getOldProjectFileContent();
						
						if ( content != null && selectedComponentsPage.itemsList != null ) {
							// Only the first item decides how the old-format content is applied.
							ImportedObject obj = selectedComponentsPage.itemsList.get(0);
							if ( obj.mode == ImportedObject.MODE_PRJ_IMPORT ) {
								boolean err = false;
								String errMsg = "";
								subMonitor.setTaskName(Messages.ImportComponents_Description);
								try {
									// A false result from the command and a thrown exception both
									// count as failure, but only an exception supplies a message.
									err = ! ( (IProjectPECommands) project ).command("importProject", content, subMonitor.newChild(3));
								} catch ( Exception e ) {
									err = true;
									errMsg = e.getMessage();
								}
								if ( err ) {
									// A failure becomes an error marker on the Eclipse project
									// rather than an exception, so the job still returns OK.
									ExpertErrorManager.reportProblemAdvanced(Messages.ImportComponents_ErrorImport + errMsg, project.getEclipseProject().getProject(),
											IMarker.SEVERITY_ERROR, selectedComponentsPage.getRecentlySelectedProjectName(), null);
								}									
							} else {

								// Otherwise the project is closed, its project file overwritten
								// with the content and the project reopened; the file handle is
								// taken before closing so it can be written and reopened
								// afterwards.
								IFile projectFile = project.getProjectFile();
								
								subMonitor.setTaskName(Messages.ImportComponents_TaskNameClosingProject);
														
								ProjectManager.getDefault().closeProject((ProjectPE)project, 1);
								
								subMonitor.worked(1);
								
								subMonitor.setTaskName(Messages.ImportComponents_TaskNameImportingProject);								
								
								// getBytes() without an argument encodes with the platform default
								// charset.
								UtilsFile.writeProjectFile(projectFile,new ByteArrayInputStream(content.getBytes()), projectFile.getProject(), false);
								
								subMonitor.worked(2);
								
								ProjectManager.getDefault().getProject(projectFile,subMonitor);
								
								subMonitor.worked(3);
							}							
						}
					} else {
						assert project != null && subMonitor != null && recentlySelectedPrj != null;
						// Both arguments refer to the same project here, so their order does not
						// matter. The cancel flag is passed as its value at this moment; a later
						// cancel reaches addChanges through the monitor.
						IStatus status = addChanges (recentlySelectedPrj, project , selectedComponentsPage.itemsList, subMonitor, cancelThisJob);
						// Cancel returns early, but the finally block still completes the
						// transaction and checks the project.
						if ( status == Status.CANCEL_STATUS ) 
							return Status.CANCEL_STATUS;
					}
				}
				finally {				
					// Runs on success, cancel and exception alike, so the transaction opened above
					// is completed and the project rechecked.
					subMonitor.setTaskName(Messages.ImportComponents_TaskNameChecking);
					project.transactionCompleted();			
					project.checkProject();
					project.waitForUpdated(true,30000);
					// Timing is printed only when the debug level has the tested bit set.
					if ((PEDebug.getDebugLevel()&0x800L)>0) {
						long timeStampEnd = System.currentTimeMillis();
						System.out.println(MessageFormat.format(Messages.ImportComponents_DEBUG_ImportingTookTime,Long.toString(timeStampEnd-timeStampStart)));
					}
					subMonitor.done();
				}
				return Status.OK_STATUS;
			}
			@Override
			protected void canceling() {
				super.canceling();
				cancelThisJob = true;
			}
			@Override
			public boolean belongsTo(Object family) {
				// performImport polls the job manager for this family name, so the two strings
				// must match.
				return "Processor Expert Project Job".equals(family); //$NON-NLS-1$
			}
			
		};
		// As a user job its progress is shown to the user; SHORT priority schedules it ahead of
		// longer jobs.
		job.setUser(true);
		job.setPriority(Job.SHORT);
		job.schedule();
		
		///////////////////////////////////////////////////
		return true;
	}
	
	/**
	 * Applies the items to a project in three passes and returns OK when finished or when the list
	 * is null, or CANCEL_STATUS when cancellation is seen after an item. The passes must keep this
	 * order, because the configuration pass maps each original component ID to the newCompID
	 * recorded by the component pass. project receives content and supplies the file tree;
	 * recentlySelectedPrj receives new components and configurations.
	 */
	@Nullable
	public static IStatus addChanges (@NonNull final IPEProject project, @NonNull final IPEProject recentlySelectedPrj, 
									   @Nullable List<ImportedObject> itemsList,@NonNull final SubMonitor subMonitor, boolean cancelThisJob) {

		if ( itemsList == null ) return Status.OK_STATUS;
		
		IComponentRepositoryCenter repositoryCenter = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter();
		
		// First pass: components only, leaving configurations and files for later passes.
		for ( ImportedObject obj : itemsList ) {
			if ( !obj.isConfiguration && ! obj.isFile ) {

				// Ignored items still take their two ticks so the total set by the caller is
				// reached.
				if ( obj.mode == ImportedObject.MODE_IGNORE ) {
					subMonitor.worked(2);
					continue;
				}

				String description = Messages.ImportComponents_Description + obj.label;
				subMonitor.setTaskName(description);
				
				// Replace keeps the existing component and overwrites only its content, after the
				// XML root is renamed and marked as imported.
				if ( obj.mode == ImportedObject.MODE_REPLACE_SETTINGS ) {
					subMonitor.worked(1);
					obj.content.setName("PEObject"); //$NON-NLS-1$
					UtilsXML.writeElement(obj.content, "CompStateIsImportOrPaste", KWD_TRUE, 0); //$NON-NLS-1$
					project.setComponentContent(obj.comp, obj.content);										
				} else {
					// Disable-existing turns the old component off, then adds a new one exactly as
					// add-new-keep-existing does.
					if ( obj.mode == ImportedObject.MODE_ADD_NEW_DISABLE_EXISTING ) {
						obj.comp.setComponentEnabled(false);
					}

					// The component type is looked up by repository URL, type and UUID across all
					// repositories the center knows.
					IComponentReference componentReference = repositoryCenter.findAnyComponentRef(obj.repositoryUrl, obj.type, obj.componentUUID);
					
					// With no match the item is only logged; the continue bypasses the tick and
					// the cancel check at the end of this item.
					if ( componentReference == null ) {
						Logging.logConsole(MessageFormat.format(Messages.ImportComponents_Error_NoComponentInAnyRepository, obj.label, obj.type),
								"com.freescale.lorridor.ui.importexport.project"); //$NON-NLS-1$
						continue;
					} else {												
						Bean addedBean;
						if ( obj.isCpu ) {
							// The execInitChgScript attribute is passed as false for CPUs and
							// beans alike.
							addedBean = recentlySelectedPrj.addCpu(componentReference, new Attribute[] { new Attribute ( "execInitChgScript", "false") }); //$NON-NLS-1$ //$NON-NLS-2$
							// Disable the newly added CPU
							addedBean.setComponentEnabled (false);
						} else {
							addedBean = recentlySelectedPrj.addBean(componentReference, new Attribute[] { new Attribute ( "execInitChgScript", "false") }); //$NON-NLS-1$ //$NON-NLS-2$
						}
						subMonitor.worked(1);
						// If adding returned null, newCompID and comp keep their earlier values.
						if ( addedBean != null ) {

							// It's the first time, we know a new bean id, so we have to remember it for bean configuration;
							obj.content.setName("PEObject"); //$NON-NLS-1$
							UtilsXML.writeElement(obj.content, "CompStateIsImportOrPaste", KWD_TRUE, 0); //$NON-NLS-1$
							project.setComponentContent(addedBean, obj.content);

							// Recording the new ID lets the configuration pass enable or disable
							// this component in each imported configuration.
							obj.newCompID = addedBean.getCompID();
							obj.comp = addedBean;
						}
					}
				}
				subMonitor.worked(1);
				// Cancel is checked only between items, through either the flag passed in or the
				// monitor.
				if ( cancelThisJob || subMonitor.isCanceled() ) {
					return Status.CANCEL_STATUS;
				}
			}			
		}	

		boolean currentCompEnabled;

		Configuration currentConf;
		// Second pass: configurations.
		for ( ImportedObject obj : itemsList ) {
			if ( !obj.isConfiguration ) continue;

			if ( obj.mode == ImportedObject.MODE_IGNORE ) {
				subMonitor.worked(2);
				continue;
			}
			
			subMonitor.setTaskName(Messages.ImportComponents_TaskNameImporting + obj.label);
			// Keep-existing adds a fresh configuration; disable-existing first turns off the one
			// named like obj.comp and then adds one; any other mode reuses that existing
			// configuration.
			if ( obj.mode == ImportedObject.MODE_ADD_NEW_KEEP_EXISTING ) {
								
				currentConf = recentlySelectedPrj.addConfigurationAction();
				if ( obj.name != null ) {
					currentConf.setName(obj.name);
				}
			} else if ( obj.mode == ImportedObject.MODE_ADD_NEW_DISABLE_EXISTING ) {
				// Disable the existing configuration and add a new one
				currentConf = recentlySelectedPrj.getConfiguration(obj.comp.getName());
				currentConf.setComponentEnabled(false);
				currentConf = recentlySelectedPrj.addConfigurationAction();
				if ( obj.name != null ) {
					currentConf.setName(obj.name);
				}
			} else {
				currentConf = recentlySelectedPrj.getConfiguration(obj.comp.getName());
			}
			
			// The bean-config list holds a Count child followed by alternating ID and value
			// children.
			Element beanConfigs = obj.content.getChild(KWD_BOOL_LIST_BEAN_CONFIG);

			String countStr = beanConfigs.getChildText(KWD_COUNT); 
			int count;
			
			try {
				// An unreadable count becomes 0, so no enable states are applied.
				count = Integer.valueOf(countStr);
			} catch (Exception e1) {
				count = 0;
			}
			
			subMonitor.worked(1);

			int currentID;
			
			List<Element> list = beanConfigs.getChildren();
			int i;
			
			String IDStr;
			String valueStr;
			
			// Children are read in ID/value pairs after index 0: with count 3, i=1 reads children
			// 1 and 2 and i=2 reads children 3 and 4, so count-1 pairs are read.
			for ( i = 1; i < count; ++i ) {
				IDStr = list.get(1+2*(i-1)).getTextTrim();
				valueStr = list.get(i*2).getTextTrim();
				
				try {
					// A pair whose ID is not a number is skipped.
					currentID = Integer.valueOf (IDStr);
				} catch ( Exception e ) {
					continue;
				}
				
				// Any value other than exactly "true" disables the component in this
				// configuration.
				currentCompEnabled = KWD_TRUE.equals(valueStr);
				
				// Set current enabled state to currentConf

				for ( ImportedObject subObj : itemsList ) {
					if ( subObj.comp != null && subObj.compID == currentID) {
						currentConf.enableComponentInConfiguration(subObj.newCompID, currentCompEnabled, 1);
					}
				}
			}
			
			// Now we set the bean properties
			
			// detach ..configs
			beanConfigs.detach();
			// ..and write other changes
			obj.content.setName("PEObject"); //$NON-NLS-1$
			
			// The list was detached first so the configuration content is written without it; its
			// states were already applied above.
			project.setComponentContent(currentConf, obj.content);

			// The new or reused configuration ends up enabled whatever its previous state.
			currentConf.setComponentEnabled(true);
			
			subMonitor.worked(1);
			if ( cancelThisJob || subMonitor.isCanceled() ) {
				return Status.CANCEL_STATUS;
			}
		}			
		
		// Files are placed relative to the Eclipse project behind project's project file.
		final IProject eProject = project.getProjectFile().getProject();
		
		// Third pass: files.
		for ( ImportedObject obj : itemsList ) {
			if ( !obj.isFile ) continue;

			if ( obj.mode == ImportedObject.MODE_IGNORE ) {
				subMonitor.worked(2);
				continue;
			}
			subMonitor.worked(1);
			if ( obj.contentStream != null ) {

				ByteArrayInputStream input = obj.contentStream;

				// Rewinds the stream to its mark, the start unless a mark was set, so content read
				// earlier is written in full.
				input.reset();

				// Replace modes write into the project; any other mode opens the content in an
				// editor instead.
				if (obj.mode == ImportedObject.MODE_REPLACE_SETTINGS || obj.mode == ImportedObject.MODE_FILE_REPLACE ) {
					final IFile iFile = eProject.getFile(obj.name);
					
					// Writes only when the resolved path is inside the project and deeper than its
					// root; otherwise nothing is written and no message is given.
					if ( eProject.getFullPath().isPrefixOf(iFile.getFullPath())
							&& iFile.getFullPath().segmentCount() > eProject.getFullPath().segmentCount() ) {
						UtilsFile.writeProjectFile(iFile,input, eProject, false);								

						final IContainer parent = iFile.getParent();
						if ( parent != null ) {
							// The parent folder is refreshed through a UI job so the workspace
							// picks up the written file.
							UIJobHelper.runUIJob(new Runnable() {
								public void run() {
									try {
										parent.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
									} catch (CoreException e) {
										PEDebug.printStackTraceForDebug(e);
									}										
								}
							}, UtilsText.safeString(Messages.ImportComponents_Job_Refresh), false);		
						}
					}
				} else {
					// The editor title is "imported " followed by the item label.
					EditorHelper.openFileEditor("imported " + obj.label,input);															
				}
			}
			subMonitor.worked(1);
		}
								
		return Status.OK_STATUS;
	}
	
	// This method can be used instead of wizard
	public boolean performImport(final IPEProject selectedProject, final File importedFile ) {
		// Runs the wizard steps without showing the dialog: builds the page, sets file and
		// project, builds the item table and finishes. Returns false only when an argument is
		// null.
		if ( selectedProject != null && importedFile != null ) {
			addPages();
			selectedComponentsPage.setSelectedFile(importedFile);
			selectedComponentsPage.setSelecteProject(selectedProject);
			selectedComponentsPage.buildImportTable();
			// performFinish only schedules the job; the loop below waits for it.
			performFinish();
			// Wait until the project and Processor Expert jobs are finished
			// TODO change busy waiting !!!
			int cnt = 200;
			// Polls once a second for at most 200 seconds and stops early once neither job family
			// has a job; true is returned even when the wait runs out, and interrupts are
			// swallowed.
			while ( cnt > 0 ) {
				try {						
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				--cnt;
				Job[] jobs = Job.getJobManager().find("Processor Expert Project Job"); //$NON-NLS-1$
				if ( jobs.length == 0 ) {
					jobs = Job.getJobManager().find("Processor Expert Job"); //$NON-NLS-1$
					if ( jobs.length == 0 ) break;
				}
			}
			return true;
		} 
		return false;
	} // endof performImport
}
