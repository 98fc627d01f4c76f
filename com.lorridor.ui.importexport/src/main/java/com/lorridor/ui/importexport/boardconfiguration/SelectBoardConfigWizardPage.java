package com.lorridor.ui.importexport.boardconfiguration;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.Comp;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.core.db.ICpuHWProxy;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.project.ProjectComponentsProvider;
import com.lorridor.ui.importexport.project.SelectComponentsWizardPage;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * The first and main page in components export wizard, which enables select components for exporting.
 */
public class SelectBoardConfigWizardPage extends SelectComponentsWizardPage {

    @Nullable
    private Comp componentToSelect;
    
    /**
     * Creates {@link SelectComponentsWizardPage}.
     * @param pageName name of the page
     * @param projects projects from which components are displayed
     */
    public SelectBoardConfigWizardPage(String pageName, IPEProject[] projects) {
        super(pageName, projects);
        setTitle(Messages.SelectBoardConfigWizardPage_Title);
        // Must be set before exportedFileName below, which appends it. Export file name:
        // "exportFile.peb".
        exportFileExtension =  ".peb"; //$NON-NLS-1$
        FINISH_EXPORT_TEXT = Messages.SelectBoardConfigWizardPage_ToolTipText;
        importExportTag = ImportBoardConfiguration.TAG_IMPORT_EXPORT_BOARD_PATH;
        exportedFileName = "exportFile" + exportFileExtension; //$NON-NLS-1$
    }

    /**
     * Creates {@link SelectComponentsWizardPage}.
     * In this mode, component preset by parameter is pre-selected in the tree 
     * @param pageName name of the page
     * @param projects projects from which components are displayed
     * @param componentsToSelect components pre-selected in the tree 
     */
    public SelectBoardConfigWizardPage(String pageName, IPEProject[] projects, @NonNull Comp componentsToSelect) {
        // Runs the plain constructor first, so the title, extension and preference tag are set for
        // both forms.
        this(pageName, projects);
        this.componentToSelect = componentsToSelect;
    }

    @Override
    protected ProjectComponentsProvider getProjectComponentsProvider(Runnable treeRefresher) {
        ProjectComponentsProvider provider = super.getProjectComponentsProvider(treeRefresher);
        // Configurations, disabled components and RTOS components are left out of the board export
        // tree.
        provider.allowConfigurtions = false;
        provider.allowDisabledComponents = false;
        provider.allowRTOs = false;
        // sources always entirely exported, 
        // so it is not possible to select just particular source files
        provider.allowSources = true;
        return provider;
    }

    /**
     * Sets checks for the CPU component and for components which have allocated periphery
     * (directly or through inherited components)
     * @param selectedProject selected project
     */
    @Override
    protected void setInitiallyCheckedComponents(IPEProject selectedProject) {
        if (null == selectedProject) {
            return;
        }
        final ArrayList<Bean> beans = selectedProject.getBeansCopy();
        final ICpuHWProxy hwProxy = selectedProject.getHWProxy();

        for (final Bean bean : beans) {
            // does the component allocate a periphery?
            ICPUPeripheral allocatedByBean = hwProxy.getPeripheryAllocatedByBean(bean);
            // The CPU component is always pre-checked. Other beans are checked if they, or one of
            // their inherited beans, hold a peripheral.
            boolean checked = (null != allocatedByBean) || bean instanceof CPU;
            if (!checked) {
                Collection<Bean> inheritedBeans = bean.getInheritedBeans();
                for (final Bean inhr : inheritedBeans) {
                    allocatedByBean = hwProxy.getPeripheryAllocatedByBean(inhr);
                    checked |= (null != allocatedByBean);
                    // Stops at the first inherited bean that holds a peripheral.
                    if (checked) break;
                }
            }
            if (null == componentToSelect) {
                componentsTreeView.setChecked(bean, checked);
            } else {
                assert componentToSelect != null;
                // With a preset component, every other bean is unchecked. The preset one is
                // checked only if it meets the periphery or CPU rule above.
                componentsTreeView.setChecked(bean, checked && componentToSelect.getID().equals(bean.getID()));
            }
        }
    }


    /**
     * Tries to suggest some useful default dir
     * It favorites last used dir. Than repo dir under CPU specific directory
     * If no CPU family is specified it goes for "BoardConfigurations" directory directly under repo dir
     * 
     * If even no repository exists it returns user.home system property
     * @return default export directory
     */
    @Override
    protected String getDefaultDir() {
        final String defaultPath = System.getProperty("user.home"); //$NON-NLS-1$
        // uses preference memento to obtain information from the past
        final IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
        String exportPath = prefs.get(importExportTag, null);
        // The remembered directory wins only if it still exists as a directory. Otherwise the
        // repository path is tried.
        if (null != exportPath) {
            final File dir = new File(exportPath);
            if (dir.exists() && dir.isDirectory()) {
                return exportPath;
            }
        }
        CPU cpu = null;
        if (null != recentlySelectedProject) {
            cpu = recentlySelectedProject.getActiveCpu();
        }

        // use the directory of the first non-read-only repository
        if (!nonReadOnlyReps.isEmpty()) {
            String repPath = nonReadOnlyReps.get(0).getLocalPath();
            if (null != repPath) {
                String repBoardCfgPath = null;
                // With assertions disabled, a null CPU still works: the CPU-family part of the
                // path is simply left out.
                assert cpu != null;
                String suffix = cpu != null && !UtilsText.isEmpty(cpu.getCpuFamily())
                        ? "BoardConfigurations" + File.separator + cpu.getCpuFamily() 
                        : "BoardConfigurations";
                repBoardCfgPath = repPath + File.separator+ suffix;
                // The directory is created here, so asking for the default directory can create
                // folders inside the repository.
                UtilsFile.forceDirectories(new File(repBoardCfgPath));
                exportPath = repBoardCfgPath;
                return exportPath;
            }
        }
        // last chance is to use home dir
        return defaultPath;
    }

    @Override
    protected void setContextHelp(Composite parent) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(
          parent, "com.freescale.lorridor.ui.importexport.project.export_board"); //$NON-NLS-1$      
    }

}
