package com.lorridor.ui.importexport.boardconfiguration;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.core.db.ICpuHWProxy;
import com.lorridor.core.items.InspItem;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.project.ImportComponentsWizardPage;
import com.lorridor.ui.importexport.project.ImportedObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.PlatformUI;
import org.jdom.Element;

/**
 * Components selection page for components import wizard
 */
public class ImportBoardConfigurationWizardPage extends ImportComponentsWizardPage {

    /**
     * Creates components selection main page 
     * @param pageName page title
     * @param projects all available projects
     */
    public ImportBoardConfigurationWizardPage(String pageName, IPEProject[] projects) 
    {
        super(pageName, projects);
        setTitle(Messages.ImportBoardConfigurationWizardPage_Title);
        // Restricts the file dialog to board configuration files.
        importFileExtensions = new String[]{"*.peb"};
        // Makes the last-directory memory separate from the plain component import.
        importExportTag = ImportBoardConfiguration.TAG_IMPORT_EXPORT_BOARD_PATH;
    }

    @Override
    protected void completeMapping(IPEProject recentProject, ArrayList<ImportedObject> importedItems) {
        // Board matching runs first, so the inherited mapping sees objects already tied to a bean.
        finalMappingBoard(recentProject, importedItems);
        super.completeMapping(recentProject, importedItems);
    }
    
    /**
     * final mapping of board configuration
     * 
     * simply compare symbol-value pairs specific for allocating periphery
     * if they match map the imported object to the existing component
     */
    public static void finalMappingBoard(final IPEProject project, final ArrayList<ImportedObject> importedItems) {
        if (null == importedItems) return;
        // Waits for the project to finish updating, with a limit of 10000, so beans and peripheral
        // allocations are current.
        project.waitForUpdated(false, 10000);   
        final ICpuHWProxy hwProxy = project.getHWProxy();
        for (final ImportedObject obj : importedItems) {
            // The label makes each "continue loop" skip to the next bean. The "break loop" further
            // down ends the scan at the first matching bean.
            loop:
            for (final Bean bean : project.getBeansCopy()) {
                if (!obj.type.equals(bean.getType())) {
                    continue loop;
                }
                final IComponentRepository componentRepository = bean.getComponentRepository();
                // A bean without a repository still gets a non-null string to compare. An imported
                // object whose repositoryUrl is null never matches.
                String compRepoUrl = ""; //$NON-NLS-1$
                if (null != componentRepository) {
                    compRepoUrl = componentRepository.getURL();
                }
                if (!compRepoUrl.equals(obj.repositoryUrl)) {
                    continue loop;
                }
                final ICPUPeripheral allocatedByBean = hwProxy.getPeripheryAllocatedByBean(bean);
                if (null == allocatedByBean) {
                    continue loop;
                }
                // Only the symbols of items that allocated this bean's peripheral count for
                // matching.
                final String[] allocatedByItems = allocatedByBean.allocatedByItems();
                if (null == allocatedByItems) {
                    continue loop;
                }
                final List<String> symbols = Arrays.asList(allocatedByItems);
                final Element properties = obj.content.getChild("Properties");
                if (null != properties) {
                    for (final Object kid : properties.getChildren()) {
                        if (!(kid instanceof Element)) {
                            // unexpected content
                            continue;
                        }
                        final Element property = (Element) kid;
                        final String symbol = property.getChildTextTrim("ItemSymbol");
                        final String value = property.getChildTextTrim("Value");
                        // A property without a Value is skipped. The trimmed imported value must
                        // equal the bean item's text exactly.
                        if (null != value && symbols.contains(symbol)) {
                            final InspItem item = bean.findBySymbol(symbol);
                            if (null != item && value.equals(item.getText())) {
                                obj.comp = bean;
                                obj.mode = ImportedObject.MODE_REPLACE_SETTINGS;
                                obj.newCompID = bean.getCompID();
                                break loop;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries to suggest some useful default dir
     * It favorites last used dir. Than system dir under CPU specific directory
     * If no CPU family is specified it goes for "BoardConfigurations" directory directly under system dir
     * If even that directory does not exist it returns user.home system property 
     * @return default import directory 
     */
    @Override
    protected String getDefaultDir() {
        // Order of preference: the remembered directory, then BoardConfigurations plus the CPU
        // family, then BoardConfigurations, then the home directory. Each directory must already
        // exist.
        final String defaultPath = System.getProperty("user.home"); //$NON-NLS-1$
        // uses preference memento to obtain information from the past
        final IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        String importPath = prefs.get(importExportTag, null);
        // A remembered path that no longer exists or is a file is ignored.
        if (null != importPath) {
            File dir = new File(importPath);
            if (dir.exists() && dir.isDirectory()) {
                return importPath;
            }
        }
        importPath = defaultPath;
        if (null != recentlySelectedProject) {
            CPU cpu = recentlySelectedProject.getActiveCpu();
            if (null != cpu) {
                // get CPU family of currently selected CPU
                String targetCPUfamily = cpu.getCpuFamily();
                importPath = PEConfiguration.getSystemDirectory()+File.separator+"BoardConfigurations"+File.separator+targetCPUfamily;
                File dir = new File(importPath);
                if (dir.exists() && dir.isDirectory()) {
                    return importPath;
                }
            }
        }
        importPath = PEConfiguration.getSystemDirectory()+File.separator+"BoardConfigurations";
        File dir = new File(importPath);
        if (dir.exists() && dir.isDirectory()) {
            return importPath;
        }
        return defaultPath;
    }

    /**
     * Invoked on this page construction
     * Sets context help for this wizard page
     */
    @Override
    protected void setContextHelp() {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
          getControl(), "com.freescale.lorridor.ui.importexport.project.import_board"); //$NON-NLS-1$ 
    }

}
