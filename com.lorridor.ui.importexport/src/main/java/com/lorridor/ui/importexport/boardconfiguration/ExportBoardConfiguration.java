package com.lorridor.ui.importexport.boardconfiguration;

import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.core.Comp;
import com.lorridor.core.PEApi;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.project.ExportComponents;
import com.lorridor.utils.Nullable;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This wizard exports selected components into a file
 */
public class ExportBoardConfiguration extends Wizard implements IExportWizard {

	/** initial selection for this wizard*/
	private IStructuredSelection initialSelection;

    /**
     * Main page for this wizard, where components are selected
     */
    private SelectBoardConfigWizardPage selectedComponentsPage;
    
    /**
     * Set at most once, from the first Comp in the workbench selection. When it is set, the page
     * pre-checks only that component.
     */
    @Nullable
    private Comp componentsToSelect;
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection newSelection) {
        initialSelection = newSelection;
        // is this invoked by right-click on component in project browser?
        if(componentsToSelect == null && newSelection != null) {
            Object selObj;
            for (Iterator<?> iterator = newSelection.iterator(); iterator.hasNext();) {
                selObj = iterator.next();
                if(selObj instanceof Comp) {
                    componentsToSelect = (Comp)selObj;
                    // Only the first Comp is used. Any further selected components are ignored.
                    break;
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages() {
        // get currently selected projects - always one
        final IPEProject[] projects = Activator.getSelectedProjects(initialSelection);
    	setWindowTitle(Messages.ExportBoardConfiguration_WindowTitle);
    	if (null == componentsToSelect) {
	        // main page
	        selectedComponentsPage = new SelectBoardConfigWizardPage(Messages.ExportBoardConfiguration_SelectComponentsLabel, projects);
    	} else {
    	    // The assert only tells nullness analysis that the field is non-null in this branch.
    	    assert componentsToSelect != null; // simplifies if below, FB
	        selectedComponentsPage = new SelectBoardConfigWizardPage(Messages.ExportBoardConfiguration_SelectComponentsLabel, projects, componentsToSelect); 
    	}
        addPage(selectedComponentsPage);
    }
    
    /**
     * This method is called when 'Finish' button is pressed in the wizard. 
     * export selected components in file
     * */
    public boolean performFinish() {
        // With no project chosen, the wizard closes without exporting anything.
        if (null != selectedComponentsPage.recentlySelectedProject) {
            // Returning false keeps the wizard open and writes nothing.
            if(ExportComponents.isOverwritingWarningDisplay(selectedComponentsPage.getSelectedFile()))
                return false;
            String filePath = selectedComponentsPage.getSelectedFile();
            // do export
            selectedComponentsPage.recentlySelectedProject.exportSelectedComponents(selectedComponentsPage.getCheckedElements(), 
            	filePath, selectedComponentsPage.descriptionText);
            // The path is remembered only after the export call returns.
            selectedComponentsPage.saveDefaultPath();
            // check if exported component is added to any non-read-only repository
            final Collection<IComponentRepository> reps = selectedComponentsPage.getNonReadOnlyReps();
            for (Iterator<IComponentRepository> iterator = reps.iterator(); iterator.hasNext();) {
                IComponentRepository r = iterator.next();
                // Plain string prefix test on the path. Only the first matching repository is
                // notified, because of the break below.
                if (filePath.startsWith(r.getLocalPath())) {                  
                    // component is added to specific repository
                    PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().fireComponentChangeEvent(r, 
                    	ComponentRepositoriesConfiguration.RepositoryChangeType.SINGLE_PROJECT_SETTINGS_ADDED, filePath);
                    break;
                }
            }
        }
        return true;
    }

}
