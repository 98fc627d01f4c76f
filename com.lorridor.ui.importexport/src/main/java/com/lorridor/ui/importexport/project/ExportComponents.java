/*
 * A one-page export wizard that lets the user check components of the projects found in the
 * initial selection and write them to a file. init must run before addPages: it stores the
 * selection and picks the first Comp in it, and addPages builds the page from both. performFinish
 * asks before overwriting an existing file, exports the checked elements through the project
 * chosen on the page, saves the default path, and notifies the first writable repository whose
 * local path contains the file.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.core.Comp;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.utils.Nullable;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * ExportComponents is a wizard. Its role is to export selected components
 * to the file.
 *
 */

public class ExportComponents extends Wizard implements IExportWizard {

	/**
	 * Stored by init and read by addPages to find the projects offered on the page.
	 */
	private IStructuredSelection initialSelection;
	
	private SelectComponentsWizardPage selectedComponentsPage;

	/**
	 * First Comp found in the initial selection; null makes the page open with no preselected
	 * component.
	 */
	@Nullable
  private Comp componentsToSelect;
	
	public ExportComponents() {
		super();
	}

	
	public void init(IWorkbench workbench, IStructuredSelection selection) {	
		this.initialSelection = selection;
		
		// Keeps an already set component and takes only the first Comp; for a selection [project,
		// compA, compB] the result is compA.
		if (componentsToSelect == null && selection != null) {
			for (Iterator<?> it =  selection.iterator(); it.hasNext(); ) {
				Object selObj = it.next();
				if (selObj instanceof Comp) {
					componentsToSelect = (Comp) selObj;
					break;
				}
			}
		}
	}
	
	public void addPages()  {		
		IPEProject[] projects = Activator.getSelectedProjects(initialSelection);
		setWindowTitle(Messages.ExportComponents_WindowTitle);
		
		if (this.componentsToSelect == null) {
		  selectedComponentsPage = new SelectComponentsWizardPage(Messages.ExportComponents_SelectComponents, projects);
		} else {
		  // Restates the branch condition so the nullable field is accepted as non-null by the
		  // page constructor.
		  assert componentsToSelect != null;
		  selectedComponentsPage = new SelectComponentsWizardPage(Messages.ExportComponents_SelectComponents , projects, componentsToSelect);
		}
		addPage(selectedComponentsPage);	
	}
	

	public boolean performFinish() {	
		// With no project chosen on the page, nothing is exported, yet returning true still closes
		// the wizard.
		if (selectedComponentsPage.recentlySelectedProject != null) { // only if selected component if not none
		  // Returning false keeps the wizard open so the user can pick another file.
		  if (isOverwritingWarningDisplay(selectedComponentsPage.getSelectedFile())) {
		    return false;
		  }
	
		  String filePath = selectedComponentsPage.getSelectedFile();
		  selectedComponentsPage.recentlySelectedProject.exportSelectedComponents(selectedComponentsPage.getCheckedElements(), selectedComponentsPage.getSelectedFile(),
		                                                                          selectedComponentsPage.descriptionText);
		  selectedComponentsPage.saveDefaultPath();
		  
		  // Update views
		  for (IComponentRepository r : selectedComponentsPage.getNonReadOnlyReps()) {
		    if (filePath.startsWith(r.getLocalPath())) {
		      PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().fireComponentChangeEvent(r, ComponentRepositoriesConfiguration.RepositoryChangeType.SINGLE_PROJECT_SETTINGS_ADDED, filePath);
		      break;
		    }
		  }
		}		
		return true;
	}


  /**
   * Returns true only when the path names an existing regular file and the user declines the
   * confirmation; a null path, a missing file, a directory or an accepted overwrite all give
   * false.
   */
  public static boolean isOverwritingWarningDisplay(@Nullable String selectedFile) {
    if (selectedFile != null) {
      File file = new File(selectedFile);
      if (file.isFile()) {
        if (!MessageDialog.openConfirm(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.ExportComponents_overwritingFileHeader, 
                                       Messages.ExportComponents_overwritingFileMsg)) {       
          return true;  
        }
      }        
    }
    return false;
  }
}
