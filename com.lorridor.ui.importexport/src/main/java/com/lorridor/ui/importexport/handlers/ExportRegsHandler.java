package com.lorridor.ui.importexport.handlers;

import com.lorridor.core.CPU;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectPE;
import com.lorridor.ui.importexport.registers.ExportRegs;
import com.lorridor.ui.importexport.registers.ExportRegsWizard;
import com.lorridor.ui.importexport.registers.ExportRegsWizardPage;
import com.lorridor.ui.projectpanel.helpers.ProjectSelectionHelper;
import com.lorridor.utils.Nullable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** This class implement treatment of command : Export Registers of Component. 
 * 
 *
 */
public class ExportRegsHandler extends AbstractHandler implements IObjectActionDelegate {
  
  /**
   * Elements from the last structured selection. Null when the selection was not structured; each
   * run of doCommandWizard then falls back to the CPUs of the project selected at that time.
   */
  Object[] selectionElement = null;
  
  /** Implement execution of command
   * 
   */
  public Object execute(ExecutionEvent event) throws ExecutionException {
    Command command = event.getCommand();
    String commandID = command.getId();
    
    // Determine which command is invoked
    if ("com.lorridor.ui.importexport.export.registersComponentsView".equals(commandID)) {
      doCommandWizard();
    } else {
      doCommandSaveAs(); 
    }
  
    return null;
  }
  
  @Override
  public void run(IAction action) {
    doCommandWizard();
}

@Override
public void selectionChanged(IAction action, ISelection selection) {
  if (selection instanceof IStructuredSelection) {
    // A structured selection replaces the stored elements. Any other kind clears them, so the
    // wizard falls back to the project's CPUs.
    selectionElement = ((IStructuredSelection) selection).toArray(); 
  } else {
    selectionElement = null;
  }
}

@Override
public void setActivePart(IAction action, IWorkbenchPart targetPart) {
}   

  /** Implementation of first command - Export Registers of Component. 
   *  Export of description of registers of component is done
   *  through the export wizard.
 */
  private void doCommandWizard() {
    IPEProject proj = ProjectSelectionHelper.getExpertPrjInSelectedProject();
    Object[] selEl = selectionElement; 
    // The CPU fallback is used only when nothing structured was selected and a project is found.
    if (selEl == null && proj != null) {
      selEl = proj.getCpus().toArray();    
    }
      
    // Nothing opens unless there are elements and the project is a ProjectPE. Other cases end
    // silently.
    if ((selEl != null) && (proj instanceof ProjectPE)) {
      IWorkbenchPart targetPart =
          PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();	
      final IWorkbenchPartSite site = targetPart.getSite();
      IWorkbenchWindow window = site.getWorkbenchWindow();
      WizardDialog wizardDialog = new WizardDialog(window.getShell(), new ExportRegsWizard(selEl));
      wizardDialog.open();
    }
  }
  
  /** Implementation of command - Export Registers of Component. 
   * In this implementation the wizard is not used, only the save as dialog.
   */
  private static void doCommandSaveAs() {
    IPEProject project = ProjectSelectionHelper.getExpertPrjInSelectedProject();
    IWorkbenchPart targetPart =
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();
    final IWorkbenchPartSite site = targetPart.getSite();
    IWorkbenchWindow window = site.getWorkbenchWindow();
    Shell shell = window.getShell();    
    // The save-as export needs a project, a shell and an active CPU. Without any of them nothing
    // happens.
    CPU cpu = (project != null) ? project.getActiveCpu() : null;
    
    if ((project != null) && (shell != null) && (cpu != null)) {
      
      String selectedFile = ExportRegsWizardPage.openSaveAsDialog(project, shell, null);

      String periphery = project.getHWProxy().getConfigRegsPeriphery();
      // A null file name from the dialog ends the command without exporting.
      if (selectedFile != null) {
        ExportRegs.exportComponent(project, cpu, periphery, selectedFile);
      }
    }
  }
  
  public @Nullable Object[] getSelection() {
    return selectionElement;
  }
}
