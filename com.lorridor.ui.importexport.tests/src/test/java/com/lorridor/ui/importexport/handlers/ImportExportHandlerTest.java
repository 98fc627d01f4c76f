/*
 * Runs the import/export command handler with a command id that nothing defines, then checks that
 * the error dialog names the id and that no other shell stays open.
 */
package com.lorridor.ui.importexport.handlers;

import static org.junit.Assert.assertTrue;

import com.lorridor.ui.importexport.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Test;

public class ImportExportHandlerTest {

	/** J9: an unknown command id shows the error dialog naming it, and opens no wizard. */
	@Test
	public void unknownCommandShowsErrorNamingIt() throws Exception {
		String id = "com.lorridor.ui.importexport.no.such.command"; //$NON-NLS-1$
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		// getCommand returns a handle even for an undefined id, which gives the handler an event
		// whose id it does not know.
		ExecutionEvent event = new ExecutionEvent(commands.getCommand(id), Collections.emptyMap(), null, null);
		List<String> seen = new ArrayList<>();
		Display display = Display.getCurrent();
		// Queued before execute so that it fires inside the event loop execute runs while its
		// error dialog is up; it reads that dialog's labels and closes it so that execute can
		// return.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				if (Messages.ImportExportHandler_ErrorLabelUnknownCommand.equals(shell.getText())) {
					collectLabels(shell, seen);
					shell.close();
				}
			}
		});
		new ImportExportHandler().execute(event);
		assertTrue(seen.toString(), seen.contains(Messages.ImportExportHandler_ErrorUnknownCommandID + id));
		// Any visible shell other than the workbench window would be a wizard or dialog the
		// handler left open.
		for (Shell shell : display.getShells()) {
			assertTrue(shell.getText(), !shell.isVisible() || shell == PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		}
	}

	/**
	 * Walks composites depth-first, gathering label texts in child order.
	 */
	private static void collectLabels(Control control, List<String> texts) {
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		} else if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				collectLabels(child, texts);
			}
		}
	}
}
