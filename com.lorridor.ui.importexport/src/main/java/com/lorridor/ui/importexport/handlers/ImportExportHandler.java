/*
 * Maps the invoked command id to one of four wizards (board configuration export or import,
 * component export or import), initializes it with the project selected in the navigator of the
 * active part's site, and opens it in a dialog on that window's shell. An unrecognized id shows an
 * error dialog and opens no wizard.
 */
package com.lorridor.ui.importexport.handlers;

import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.importexport.boardconfiguration.ExportBoardConfiguration;
import com.lorridor.ui.importexport.boardconfiguration.ImportBoardConfiguration;
import com.lorridor.ui.importexport.project.ExportComponents;
import com.lorridor.ui.importexport.project.ImportComponents;
import com.lorridor.ui.projectpanel.helpers.ProjectSelectionHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class ImportExportHandler extends AbstractHandler {
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    String id = event.getCommand().getId();
    // Stays null for an unknown id, so the dialog block below is skipped after the error message.
    Wizard wizard = null;
    if ("com.lorridor.ui.importexport.export.board".equals(id)) {
      wizard = new ExportBoardConfiguration(); 
    } else if ("com.lorridor.ui.importexport.import.board".equals(id)) {
      wizard = new ImportBoardConfiguration();    
    } else if ("com.lorridor.ui.importexport.export.components".equals(id)) {
      wizard = new ExportComponents();
    } else if ("com.lorridor.ui.importexport.import.components".equals(id)) {
      wizard = new ImportComponents();    
    } else {
      // This should never happen - error in definition of commands when this does
      MessageDialog.openError(null, Messages.ImportExportHandler_ErrorLabelUnknownCommand,
          Messages.ImportExportHandler_ErrorUnknownCommandID + id);
    }

    if (wizard != null) {
      // The active part's site supplies both the window for the dialog's shell and the navigator
      // selection.
      IWorkbenchPart targetPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();	
      final IWorkbenchPartSite site = targetPart.getSite();
      IWorkbenchWindow window = site.getWorkbenchWindow();
      // With no selected project, the wizard gets an empty selection rather than null; the cast on
      // the next line requires every chosen wizard to also be an IWorkbenchWizard.
      IProject proj = ProjectSelectionHelper.getSelectedProjectInNavigator(site);
      ((IWorkbenchWizard) wizard).init(window.getWorkbench(), (proj != null) ? new StructuredSelection(proj) : new StructuredSelection());

      WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
      dialog.open();
    }
    
    // Always returns null; the command result carries nothing back.
    return null;
  }
}
