package com.lorridor.ui.importexport.boardconfiguration;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.project.ImportComponents;
import com.lorridor.utils.NonNull;

/**
 * This class resolves import of components from peb into the current project
 * it is highly dependent to ImportComponents wizard
 * that's why it extends this class and just changes it's behavior if needed
 */
public class ImportBoardConfiguration extends ImportComponents {

    /**
     * The same preference key is used by the import and export pages, so both start in the last
     * board-configuration directory used by either one.
     */
    @NonNull
    public static final String TAG_IMPORT_EXPORT_BOARD_PATH = "importExportBoardConfigurationPath";  //$NON-NLS-1$

    /**
     * Add {@link WizardPage}s to this wizard.
     * It uses {@link ImportBoardConfigurationWizardPage} as a parent wizard page
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        // get project selection
        final IPEProject[] projects = Activator.getSelectedProjects(initialSelection);
        setWindowTitle(Messages.ImportBoardConfiguration_WindowTitle);
        selectedComponentsPage = new ImportBoardConfigurationWizardPage(Messages.ExportComponents_SelectComponents, projects);
        // A file chosen from a menu before the wizard opens is passed on, so the page starts with
        // that input already set.
        if (null != inputFile) {
            // this happens if file is selected (from menu)
            // so input file is set
            selectedComponentsPage.inputFile = inputFile;
        }
        addPage(selectedComponentsPage);
    }

}
