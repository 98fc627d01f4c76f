package com.lorridor.ui.importexport.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.Bean;
import com.lorridor.core.Comp;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.ui.importexport.Fixtures;
import com.lorridor.ui.importexport.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class ImportComponentsTest {

	/** J2: the wizard lists the file's items with their modes; Finish adds components, configuration and files. */
	@Test
	public void importsComponentsConfigurationAndFilesIntoAnotherProject() throws Exception {
		File file = exportFromSample("importComponentsSource"); //$NON-NLS-1$
		IProject target = Fixtures.project("importComponentsTarget", Fixtures.EMPTY_PROJECT); //$NON-NLS-1$
		ImportComponents wizard = new ImportComponents();
		wizard.inputFile = file.getPath();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(target));
		WizardDialog dialog = open(wizard);
		try {
			ImportComponentsWizardPage page = (ImportComponentsWizardPage) dialog.getCurrentPage();
			assertEquals("[Cpu1:MK20DX128 " + Messages.ImportedObject_ReplaceSettings //$NON-NLS-1$
					+ ", Bit1:BitIO " + Messages.ImportedObject_AddNew + ", Debug " + Messages.ImportedObject_AddNew //$NON-NLS-1$ //$NON-NLS-2$
					+ ", file: Sources/main.c " + Messages.ImportedObject_AddNew + "]", rows(page)); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(page.getErrorMessage(), page.isPageComplete());
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		Fixtures.waitForJobs();
		IPEProject project = Fixtures.pe(target);
		Bean bit = find(project.getBeansCopy(), "Bit1"); //$NON-NLS-1$
		assertEquals("PTA", bit.findBySymbol("Pin").getText()); //$NON-NLS-1$ //$NON-NLS-2$
		String pe = Fixtures.read(target.getFile("importComponentsTarget.pe").getLocation().toFile().toPath()); //$NON-NLS-1$
		assertTrue(pe, pe.replaceAll("\\s", "").contains("<NodeName>Debug</NodeName>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(pe, pe.replaceAll("\\s", "").contains("<ID>" + bit.getCompID() + "</ID><Value>true</Value>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("int main(void) { return 0; }\n", text(target.getFile("Sources/main.c").getContents())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** J3: an old-format project file: "import all" adds its components, "replace" makes them the project. */
	@Test
	public void importsOldFormatProjectFile() throws Exception {
		IProject target = Fixtures.project("importOldFormat", Fixtures.EMPTY_PROJECT); //$NON-NLS-1$
		File file = new File(System.getProperty("java.io.tmpdir"), "old.pe"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(file.toPath(), oldFormatHeader() + "\r\n[Bit7:BitIO]\r\nIconName=bit.png\r\n[TI7:TimerInt]\r\n"); //$NON-NLS-1$
		for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
			ImportComponents wizard = new ImportComponents();
			wizard.inputFile = file.getPath();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(target));
			WizardDialog dialog = open(wizard);
			try {
				ImportComponentsWizardPage page = (ImportComponentsWizardPage) dialog.getCurrentPage();
				assertEquals(Messages.ImportComponentsWizardPage_MessageImportingOldPrjFormat, page.getMessage());
				assertEquals("[old.pe " + Messages.ImportedObject_ProjectImportAllComponents + ", Bit7:BitIO " //$NON-NLS-1$ //$NON-NLS-2$
						+ Messages.ImportedObject_AddNew + ", TI7:TimerInt " + Messages.ImportedObject_AddNew + "]", rows(page)); //$NON-NLS-1$ //$NON-NLS-2$
				page.itemsList.get(0).setModeIndex(modeIndex);
				assertTrue(wizard.performFinish());
			} finally {
				dialog.close();
			}
			Fixtures.waitForJobs();
			List<String> names = new ArrayList<>();
			for (Bean bean : Fixtures.pe(target).getBeansCopy()) {
				names.add(bean.getName());
			}
			assertEquals(modeIndex == 0 ? "[Cpu1, Bit7, TI7]" : "[Bit7, TI7]", names.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** J8: performImport imports without the wizard's controls; a missing project or file imports nothing. */
	@Test
	public void performImportImportsWithoutTheWizard() throws Exception {
		File file = exportFromSample("performImportSource"); //$NON-NLS-1$
		IProject target = Fixtures.project("performImportTarget", Fixtures.EMPTY_PROJECT); //$NON-NLS-1$
		assertFalse(new ImportComponents().performImport(null, file));
		assertFalse(new ImportComponents().performImport(Fixtures.pe(target), null));
		assertTrue(new ImportComponents().performImport(Fixtures.pe(target), file));
		Fixtures.waitForJobs();
		assertEquals("Output", find(Fixtures.pe(target).getBeansCopy(), "Bit1").findBySymbol("Dir").getText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(target.getFile("Sources/main.c").exists()); //$NON-NLS-1$
	}

	/** The page's errors: a missing file, a non-PE project, a frozen project, nothing to import, an unreadable file after a good one keep Finish disabled. */
	@Test
	public void pageRefusesWhatCannotBeImported() throws Exception {
		File file = exportFromSample("refusedSource"); //$NON-NLS-1$
		File nothing = new File(System.getProperty("java.io.tmpdir"), "nothing.pef"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(nothing.toPath(), "<PEComponents><Bean><Name>X1</Name><BeanType>NoSuchType</BeanType>" //$NON-NLS-1$
				+ "<Repository>user-repo</Repository><CompNumb>9</CompNumb></Bean></PEComponents>"); //$NON-NLS-1$
		File unreadable = new File(System.getProperty("java.io.tmpdir"), "unreadable.pef"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(unreadable.toPath(), "neither XML nor an old project file\n"); //$NON-NLS-1$
		String[][] cases = { { "refusedNotPE", null, file.getPath(), Messages.ImportComponentsWizardPage_ErrorSelectedProjectIsNotPE }, //$NON-NLS-1$
				{ "refusedFrozen", Fixtures.EMPTY_PROJECT.replace("<PEProject>", "<PEProject Frozen=\"true\">"), file.getPath(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						Messages.ImportComponentsWizardPage_Error_ProjectIsFrozen },
				{ "refusedNothing", Fixtures.EMPTY_PROJECT, nothing.getPath(), Messages.ImportComponentsWizardPage_ErrorNothingToImport }, //$NON-NLS-1$
				{ "refusedMissing", Fixtures.EMPTY_PROJECT, file.getPath() + ".missing", Messages.ImportComponentsWizardPage_NoValidInputFileSelected }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "refusedUnreadable", Fixtures.EMPTY_PROJECT, file.getPath() + File.pathSeparator + unreadable.getPath(), //$NON-NLS-1$
						Messages.ImportComponentsWizardPage_ErrorNothingToImport } };
		for (String[] c : cases) {
			IProject target = Fixtures.project(c[0], c[1]);
			ImportComponents wizard = new ImportComponents();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(target));
			WizardDialog dialog = open(wizard);
			try {
				ImportComponentsWizardPage page = (ImportComponentsWizardPage) dialog.getCurrentPage();
				if (c[1] == null) {
					// a project that is not a PE project is picked in the page's project table
					ImportComponentsWizardPage.recentlySelectedProject = null;
					selectRow(page.getComposite(), c[0]);
					page.checkProjectSelection();
				}
				for (String path : c[2].split(File.pathSeparator)) {
					page.getSelectedFile().setText(path);
				}
				assertEquals(c[0], c[3], page.getErrorMessage());
				assertFalse(c[0], page.isPageComplete());
			} finally {
				dialog.close();
			}
		}
	}

	/** Selects the row of that text in the tables under the control. */
	static void selectRow(org.eclipse.swt.widgets.Control control, String text) {
		if (control instanceof org.eclipse.swt.widgets.Table) {
			org.eclipse.swt.widgets.Table table = (org.eclipse.swt.widgets.Table) control;
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText().equals(text)) {
					table.setSelection(i);
				}
			}
		} else if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				selectRow(child, text);
			}
		}
	}

	/** Presses OK in the next dialog with that title. */
	static void confirmNextDialog(String title) {
		Display display = Display.getCurrent();
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				if (title.equals(shell.getText()) && shell.getDefaultButton() != null) {
					shell.getDefaultButton().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				}
			}
		});
	}

	/** A .pef file of the sample project's CPU, Bit1, configuration Debug and Sources/main.c. */
	static File exportFromSample(String name) throws Exception {
		IProject source = Fixtures.project(name, Fixtures.PROJECT);
		Fixtures.file(source, "Sources/main.c", "int main(void) { return 0; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IPEProject project = Fixtures.pe(source);
		File file = new File(System.getProperty("java.io.tmpdir"), name + ".pef"); //$NON-NLS-1$ //$NON-NLS-2$
		project.exportSelectedComponents(new Object[] { project.getActiveCpu(), find(project.getBeansCopy(), "Bit1"), //$NON-NLS-1$
				project.getConfiguration("Debug"), source.getFile("Sources/main.c") }, file.getPath(), "sample"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return file;
	}

	/**
	 * The header line of old-format project files: the page's own, found by offering the page each
	 * text of its class as a file's first line.
	 */
	static String oldFormatHeader() throws Exception {
		byte[] data;
		try (InputStream in = ImportComponentsWizardPage.class.getResourceAsStream("ImportComponentsWizardPage.class")) { //$NON-NLS-1$
			data = in.readAllBytes();
		}
		ImportComponentsWizardPage page = new ImportComponentsWizardPage("probe", new IPEProject[0]); //$NON-NLS-1$
		File probe = File.createTempFile("header", ".pe"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String candidate : new String(data, StandardCharsets.ISO_8859_1).split("[^\\x20-\\x7e]+")) { //$NON-NLS-1$
			if (!candidate.matches("[A-Z][a-z]+ [A-Z][a-z]+")) { //$NON-NLS-1$
				continue;
			}
			Files.writeString(probe.toPath(), candidate + "\r\n[A1:BitIO]\r\n"); //$NON-NLS-1$
			page.loadInputFile(probe.getPath());
			if (page.isProjectOldFormat) {
				return candidate;
			}
		}
		throw new AssertionError("no header"); //$NON-NLS-1$
	}

	static WizardDialog open(org.eclipse.jface.wizard.IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Each row of the import table as "label mode". */
	static String rows(ImportComponentsWizardPage page) {
		List<String> rows = new ArrayList<>();
		for (ImportedObject obj : page.itemsList) {
			rows.add(obj.label + " " + obj.getModeSting()); //$NON-NLS-1$
		}
		return rows.toString();
	}

	static <T extends Comp> T find(List<T> comps, String name) {
		for (T comp : comps) {
			if (comp.getName().equals(name)) {
				return comp;
			}
		}
		throw new AssertionError(name);
	}

	static String text(InputStream in) throws Exception {
		try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
