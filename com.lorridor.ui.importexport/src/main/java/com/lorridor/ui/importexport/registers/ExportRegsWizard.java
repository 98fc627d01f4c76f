/*
 * Wizard that exports initialization registers of chosen components and CPU peripherals to a file.
 * init stores the workbench selection, addPages uses it to find the selected projects and builds
 * one page from them, and performFinish reads the page's checked elements, chosen file and
 * recently selected project. The export itself runs in a background job, which gathers register
 * bunches from the project's hardware proxy, formats them through ExportRegs and writes the
 * result.
 */
package com.lorridor.ui.importexport.registers;

import com.lorridor.core.CPU;
import com.lorridor.core.Comp;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectPE;
import com.lorridor.core.db.IBunchOfRegisters;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

/**
 * Dialog wizard for choosing data to export.
 * 
 */
public class ExportRegsWizard extends Wizard
{
  
  /** Initial selection in the selection area. Can be <code>null</code>. */
  @Nullable private IStructuredSelection initialSelection;
  /** Initial selection of the components/CPU. Can be <code>null</code>. */
  @Nullable private Object[] componentSelection;
  
  /** Wizard page, configured in the method {@link #addPages()} */
  ExportRegsWizardPage exportRegsPage;
  
  /**
   * Constructor.
   * @param componentSelection Initial selection of the components/CPU to be configured
   */
  public ExportRegsWizard(@NonNull Object[] componentSelection)
  {
    this.componentSelection = componentSelection;
  }
  
  public void init(@Nullable IWorkbench workbench, @NonNull IStructuredSelection selection)
  {
    this.initialSelection = selection;
  }
  
  @Override public void addPages()
  {
    // A null result means no project could be found from the selection, so the wizard gets neither
    // a title nor a page.
    IPEProject[] projects = Activator.getSelectedProjects(initialSelection);
    if (projects == null)
      return;
    setWindowTitle(Messages.ExportRegs_WindowTitle);
    assert Messages.ExportRegs_SelectComponents != null;
    exportRegsPage = new ExportRegsWizardPage(Messages.ExportRegs_SelectComponents, projects, componentSelection);

    addPage(exportRegsPage);
  }
  
  @Override public boolean performFinish()
  {
    final Object[] checkedElements = exportRegsPage.getCheckedElements();
    final String selectedFile = exportRegsPage.getSelectedFile();
    // Returning false keeps the wizard open when nothing is checked, no file is chosen or no
    // project has been picked on the page.
    if(checkedElements == null || selectedFile == null || exportRegsPage.recentlySelectedProject == null)
      return false;
    
    // The job reads the page fields when it runs, after the wizard has closed, so checkedElements
    // and selectedFile are captured as final locals.
    Job job = new Job(Messages.ExportRegsHandler_JobTitle)
    {
      
      @Override protected IStatus run(IProgressMonitor monitor)
      {
        IStatus status = Status.CANCEL_STATUS;
        
        // Projects that are not ProjectPE export nothing and end with CANCEL_STATUS.
        if(!(exportRegsPage.recentlySelectedProject instanceof ProjectPE))
          return status;
        
        InputStream fileContent = null;
        // One work unit per checked element, and every branch below calls worked(1) once per
        // element, including skipped ones, so the progress bar always reaches its total.
        monitor.beginTask(exportRegsPage.recentlySelectedProject.getProjectName(), checkedElements.length);
        Collection<IBunchOfRegisters> bunch = null, tmpBunch;
        Collection<Object> exportedCompsOrPrphs = new ArrayList<>();
        for (Object element : checkedElements)
        {
          if(element instanceof Comp || element instanceof ICPUPeripheral)
          {
            if(element instanceof Comp)
            {
              Comp component = (Comp) element;
              // Elements that belong to a different project than the one chosen on the page are
              // skipped without adding anything.
              if(component.getProject() == null || component.getProject() != exportRegsPage.recentlySelectedProject)
              {
                monitor.worked(1);
                continue;
              }
              IPEProject project = component.getProject();
              if(project != null) {
                // The first component's result becomes the accumulator itself. Later results are
                // appended to it with addAll.
                if(bunch == null)
                  bunch = project.getHWProxy().getCompAndPripheralInitializationRegisters(project, component, project.getHWProxy().getPeripheryForComponent(component));
                else {
                  tmpBunch = project.getHWProxy().getCompAndPripheralInitializationRegisters(project, component, project.getHWProxy().getPeripheryForComponent(component));
                  if(tmpBunch != null)
                    bunch.addAll(tmpBunch);
                }
              }
              exportedCompsOrPrphs.add(component);
              monitor.worked(1);
            }
            
            if(element instanceof ICPUPeripheral)
            {
              ICPUPeripheral peripheral = (ICPUPeripheral) element;
              if(peripheral.getProject() == null || peripheral.getProject() != exportRegsPage.recentlySelectedProject)
              {
                monitor.worked(1);
                continue;
              }
              IPEProject project = exportRegsPage.recentlySelectedProject;
              if(project != null) {
                CPU activeCpu = project.getActiveCpu();
                if(activeCpu != null) {
                  if(bunch == null)
                    bunch = new ArrayList<>();
                  tmpBunch = project.getHWProxy().getCompAndPripheralInitializationRegisters(project, activeCpu, peripheral.getName());
                  // Only the first bunch of the returned collection is kept for a peripheral.
                  if(tmpBunch != null && !tmpBunch.isEmpty())
                    bunch.add((IBunchOfRegisters)tmpBunch.toArray()[0]);
                }
              }
              // Components are recorded as objects, but peripherals are recorded by name, so
              // exportedCompsOrPrphs holds mixed types.
              exportedCompsOrPrphs.add(peripheral.getName());
              monitor.worked(1);
            }
          } else
          {
            monitor.worked(1);
          }
        }
        
        if(exportRegsPage.recentlySelectedProject != null) {
          // bunch is still null here if no checked element matched the project.
          fileContent = ExportRegs.formatRegs(exportRegsPage.recentlySelectedProject, bunch, exportedCompsOrPrphs);
          if(fileContent != null)
          {
            // OK_STATUS is set only when the write succeeds. A failure to close the stream turns
            // it back into CANCEL_STATUS.
            if(ExportRegs.toFile(selectedFile, fileContent))
              status = Status.OK_STATUS;
            try
            {
              fileContent.close();
            } catch (IOException e)
            {
              e.printStackTrace();
              status = Status.CANCEL_STATUS;
            }
          }
        }
        return status;
      }
    };
    
    // Takes a modify rule on the workspace root, so the job does not run at the same time as other
    // jobs holding conflicting workspace rules.
    job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(ResourcesPlugin.getWorkspace().getRoot()));
    job.setUser(true);
    job.schedule();

    // Returns true at once, so the wizard closes while the export is still running.
    return true;
  }
  
}
