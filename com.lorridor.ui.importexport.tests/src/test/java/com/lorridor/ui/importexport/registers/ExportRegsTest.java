/*
 * Tests the register export: the wizard page's checks, its component and peripheral views, and the
 * text table that ExportRegs writes. Each test builds a workspace project from fixture XML and
 * then does one of three things: runs the wizard command through the handler service, opens
 * ExportRegsWizard in a non-blocking dialog, or calls ExportRegs directly. It then reads the
 * written file. The helpers act as a user would: they set widget state and fire SWT Selection
 * events, because setting state alone notifies no listener. Between steps they poll until the
 * page's tree provider has refreshed, since the tree fills asynchronously.
 */
package com.lorridor.ui.importexport.registers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorridor.core.ProjectPE;
import com.lorridor.core.db.IBunchOfRegisters;
import com.lorridor.ui.importexport.Fixtures;
import com.lorridor.ui.importexport.Messages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Test;

public class ExportRegsTest {

	/** A CPU whose own peripheral holds 32- and 8-bit registers, FTM0 with two 16-bit ones, out of address order, and NVIC with names without a prefix. */
	private static final String REGS = "<PEProject><CPU><Name>Cpu1</Name><BeanType>MK20DX128</BeanType><Repository>user-repo</Repository>"
			+ "<CompNumb>1</CompNumb><Enabled>true</Enabled><Peripheral Name=\"CPU\" Id=\"CPU\">"
			+ "<Register Name=\"SIM_SCGC5\" Address=\"0x40048038\" Width=\"32\" InitValue=\"0x200\" Hint=\"Clock gating 5\"/>"
			+ "<Register Name=\"MCG_C1\" Address=\"0x40064000\" Width=\"8\" InitValue=\"0x4\" Hint=\"MCG control 1\"/>"
			+ "<Register Name=\"SIM_SOPT2\" Address=\"0x40048004\" Width=\"32\" InitValue=\"0x10000\" Hint=\"System options 2\"/></Peripheral>"
			+ "<Peripheral Name=\"FTM0\" Id=\"FTM\"><Register Name=\"FTM0_CNTIN\" Address=\"0x4003804C\" Width=\"16\" InitValue=\"0x0\" Hint=\"Counter initial value\"/>"
			+ "<Register Name=\"FTM0_MOD\" Address=\"0x40038008\" Width=\"16\" InitValue=\"0xFF\" Hint=\"Modulo\"/></Peripheral>"
			+ "<Peripheral Name=\"NVIC\" Id=\"NVIC\"><Register Name=\"NVICISER0\" Address=\"0xE000E100\" Width=\"32\" InitValue=\"0x8\" Hint=\"Set enable 0\"/>"
			+ "<Register Name=\"NVICIP12\" Address=\"0xE000E40C\" Width=\"8\" InitValue=\"0x80\" Hint=\"Priority 12\"/></Peripheral></CPU></PEProject>\n";

	/**
	 * Closing every editor after each test matters because the tests check
	 * getEditorReferences()[0] for the exported file's title, and an editor left open by an
	 * earlier test could take that slot; false closes without asking to save.
	 */
	@After
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	/** J6: the wizard command on the selected project pre-checks its CPU and its Documentation file, writes the checked components' registers and opens the file; run again on a fresh second project, it does the same for that one. */
	@Test
	public void wizardCommandExportsRegistersOfCheckedComponents() throws Throwable {
		File file = runWizardCommand(Fixtures.project("exportRegs", Fixtures.PROJECT));
		String text = Fixtures.read(file.toPath());
		// Cpu1 comes from the wizard's own pre-check and Bit1 from the check the runner makes, so
		// both are listed.
		assertTrue(text, text.contains("Exported_Project=exportRegs\r\nExported_Components=Cpu1, Bit1\r\nDate="));
		// The Date line changes each run, so the table is taken from the character after the CRLF
		// that ends it; the + 2 skips that CRLF.
		String table = text.substring(text.indexOf("\r\n", text.indexOf("Date=")) + 2);
		// Rows from the CPU's registers are split by name prefix (SIM, MCG), a blank line
		// separates groups, and an 8-bit value like MCG_C1 gets two hex digits where 32-bit ones
		// get eight; the trailing = is the table's closing rule.
		assertTrue(table, table.contains("SIM     SIM_SCGC5  0x40048038  0x00000200  Clock gating 5\r\n\r\n"
				+ "MCG     MCG_C1     0x40064000  0x04        MCG control 1\r\n\r\n"
				+ "PTA     PTA_PDOR   0x400FF000  0x00000001  Port data output\r\n="));
		// After Finish the file is opened in an editor, and its editor title is the file name.
		assertEquals(file.getName(), activePage().getEditorReferences()[0].getTitle());
		assertTrue(runWizardCommand(Fixtures.project("exportRegsNext", Fixtures.PROJECT)).isFile());
	}

	/** Runs the wizard command on the project as the user does: expects its CPU checked and its Documentation file, checks Bit1 and finishes; returns that file. */
	private static File runWizardCommand(IProject project) throws Throwable {
		// The command acts on the Project Explorer's selection, so the project must be selected
		// there before the command runs.
		select(project);
		// The page is expected to propose this path by default: the project's Documentation folder
		// plus the project name and _ConfigRegs.txt.
		File file = project.getLocation().append("Documentation/" + project.getName() + "_ConfigRegs.txt").toFile();
		List<Object> seen = new ArrayList<>();
		// A lambda cannot assign a local, so a one-element array carries a failure out of the UI
		// runnable so it can be rethrown once the command returns.
		Throwable[] failure = new Throwable[1];
		Display display = Display.getCurrent();
		// executeCommand opens the wizard modally and does not return until it closes, so the
		// user's steps must run from a timer inside that dialog's event loop; the runnable finds
		// the dialog by the WizardDialog stored as its shell's data.
		Runnable user = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage() instanceof ExportRegsWizardPage) {
					WizardDialog dialog = (WizardDialog) shell.getData();
					try {
						ExportRegsWizardPage page = (ExportRegsWizardPage) dialog.getCurrentPage();
						waitForTree(page);
						Tree tree = page.componentsTreeView.getTree();
						seen.add(item(tree, "Cpu1:MK20DX128VLH5").getChecked());
						seen.add(page.getSelectedFile());
						click(tree, item(tree, "Bit1:BitIO"), true);
						Button finish = button(shell, IDialogConstants.FINISH_ID);
						seen.add(finish.isEnabled());
						finish.notifyListeners(SWT.Selection, new Event());
					} catch (Throwable t) {
						failure[0] = t;
						// Closing the dialog on failure lets the blocked executeCommand return, so
						// the failure can be rethrown instead of the test hanging.
						dialog.close();
					}
				}
			}
		};
		// Scheduled before the command is run, because once executeCommand opens the dialog this
		// thread cannot schedule anything until it closes.
		display.timerExec(500, user);
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.lorridor.ui.importexport.export.registersComponentsView", null);
		// A delay of -1 cancels the timer if it has not yet fired, so a runnable left pending
		// cannot act on a later test's dialogs.
		display.timerExec(-1, user);
		if (failure[0] != null) {
			throw failure[0];
		}
		Fixtures.waitForJobs();
		// Three observations in order: Cpu1 was pre-checked, the proposed file equals the
		// Documentation path, and Finish was enabled after Bit1 was checked.
		assertEquals("[true, " + file + ", true]", seen.toString());
		return file;
	}

	/** J7: the Save As export of the configuration peripheral writes the CPU peripheral's registers and opens the file. */
	@Test
	public void saveAsExportWritesConfigurationPeripheralRegisters() throws Exception {
		ProjectPE project = Fixtures.pe(Fixtures.project("exportCpuRegs", Fixtures.PROJECT));
		File file = new File(System.getProperty("java.io.tmpdir"), "exportCpuRegs_ConfigRegs.txt");
		// Deleting first ensures that what is read was written by this export, not by an earlier
		// run.
		Files.deleteIfExists(file.toPath());
		ExportRegs.exportComponent(project, project.getActiveCpu(), project.getHWProxy().getConfigRegsPeriphery(), file.getPath());
		Fixtures.waitForJobs();
		String text = Fixtures.read(file.toPath());
		// Exporting a peripheral names it under Exported_Peripherals rather than listing
		// components.
		assertTrue(text, text.contains("Exported_Peripherals=CPU\r\n"));
		assertTrue(text, text.contains("SIM     SIM_SCGC5  0x40048038  0x00000200  Clock gating 5\r\n\r\n"
				+ "MCG     MCG_C1     0x40064000  0x04        MCG control 1\r\n="));
		// PTA_PDOR belongs to the PTA peripheral, not the CPU's configuration registers, so it
		// must not appear.
		assertFalse(text, text.contains("PTA_PDOR"));
		assertEquals(file.getName(), activePage().getEditorReferences()[0].getTitle());
	}

	/** formatRegs: rows sorted by address, grouped by device (CPU registers by prefix, a peripheral's next register in its group), columns as wide as the longest entry, values padded to the register width. */
	@Test
	public void formatRegsSortsGroupsAndPadsTheTable() throws Exception {
		ProjectPE project = Fixtures.pe(Fixtures.project("formatRegs", REGS));
		// The registers of the three peripherals are gathered into one collection so that the
		// sorting and grouping across all of them are tested at once.
		Collection<IBunchOfRegisters> bunches = project.getHWProxy().getCompAndPripheralInitializationRegisters(project, project.getActiveCpu(), "CPU");
		bunches.addAll(project.getHWProxy().getCompAndPripheralInitializationRegisters(project, project.getActiveCpu(), "FTM0"));
		bunches.addAll(project.getHWProxy().getCompAndPripheralInitializationRegisters(project, project.getActiveCpu(), "NVIC"));
		String text = text(ExportRegs.formatRegs(project, bunches, new ArrayList<>(Arrays.asList("CPU", "FTM0", "NVIC"))));
		// Each column is as wide as its longest entry plus two spaces: Device 6+2=8, Register
		// FTM0_CNTIN 10+2=12, Address and Value 10+2=12 each, Description "Counter initial value"
		// 21+2=23, so the rule is 67 characters.
		String line = "=".repeat(8 + 12 + 12 + 12 + 23);
		// Sorting by address puts FTM0_MOD (0x40038008) before FTM0_CNTIN (0x4003804C). The CPU
		// registers split into SIM and MCG groups by prefix, while the NVIC registers, which have
		// no underscore prefix, stay together under their peripheral. Values are padded to 4
		// digits for 16-bit, 2 for 8-bit and 8 for 32-bit registers.
		assertEquals(line + "\r\n"
				+ "Device  Register    Address     Value       Description\r\n" + line + "\r\n"
				+ "FTM0    FTM0_MOD    0x40038008  0x00FF      Modulo\r\n"
				+ "FTM0    FTM0_CNTIN  0x4003804C  0x0000      Counter initial value\r\n\r\n"
				+ "SIM     SIM_SOPT2   0x40048004  0x00010000  System options 2\r\n"
				+ "SIM     SIM_SCGC5   0x40048038  0x00000200  Clock gating 5\r\n\r\n"
				+ "MCG     MCG_C1      0x40064000  0x04        MCG control 1\r\n\r\n"
				+ "NVIC    NVICISER0   0xE000E100  0x00000008  Set enable 0\r\n"
				+ "NVIC    NVICIP12    0xE000E40C  0x80        Priority 12\r\n" + line,
				text.substring(text.indexOf("\r\n", text.indexOf("Date=")) + 2));
	}

	/** formatRegs: the header names the exported components or peripherals, without registers the file says so instead of a table, and registers that no peripheral of the project lists are grouped by their prefix. */
	@Test
	public void formatRegsHeaderAndNoRegistersNotice() throws Exception {
		ProjectPE project = Fixtures.pe(Fixtures.project("formatRegsHeader", Fixtures.PROJECT));
		String components = text(ExportRegs.formatRegs(project, project.getHWProxy().getCompAndPripheralInitializationRegisters(project,
				project.getActiveCpu(), "PTA"), new ArrayList<>(project.getBeansCopy().subList(0, 2))));
		assertTrue(components, components.contains("Exported_Project=formatRegsHeader\r\nExported_Components=Cpu1, Bit1\r\nDate="));
		assertTrue(components, components.contains("PTA_PDOR") && !components.contains("No registers"));
		// Null bunches stand for no registers at all, which yields the notice in place of a table.
		String none = text(ExportRegs.formatRegs(project, null, new ArrayList<>(Arrays.asList("FTM0", "PTA"))));
		assertTrue(none, none.contains("Exported_Peripherals=FTM0, PTA\r\n"));
		// The Date line has the form yyyy-MM-dd, HH:mm:ss, followed by a blank line and the notice
		// framed by two = rules.
		assertTrue(none, none.matches("(?s).*\r\nDate=\\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d:\\d\\d\r\n\r\n=+\r\n No registers to export\r\n=+\r\n"));
		// With every Register element stripped, no peripheral of this project lists PTA_PDOR; the
		// registers come from the other project, and the test shows they are still grouped under
		// their name prefix PTA.
		ProjectPE bare = Fixtures.pe(Fixtures.project("formatRegsBare", Fixtures.PROJECT.replaceAll("<Register [^>]*/>", "")));
		String unlisted = text(ExportRegs.formatRegs(bare, project.getHWProxy().getCompAndPripheralInitializationRegisters(project,
				project.getActiveCpu(), "PTA"), new ArrayList<>(Arrays.asList("PTA"))));
		assertTrue(unlisted, unlisted.contains("PTA     PTA_PDOR  0x400FF000  0x00000001  Port data output\r\n="));
	}

	/** The page's OK check (file name without .txt, nothing checked, no CPU), the peripherals view (listed by name, checks kept across switches, exported on Finish) and the output file of a project without a Documentation folder. */
	@Test
	public void pageChecksFileAndCheckedItemsAndExportsPeripherals() throws Exception {
		IProject project = Fixtures.project("exportRegsPage", Fixtures.PROJECT);
		File regs = new File(System.getProperty("java.io.tmpdir"), "regs.txt");
		Files.deleteIfExists(regs.toPath());
		WizardDialog dialog = open(project, Fixtures.pe(project).getCpus().toArray());
		try {
			ExportRegsWizardPage page = (ExportRegsWizardPage) dialog.getCurrentPage();
			Tree tree = page.componentsTreeView.getTree();
			// A name not ending in .txt is rejected and keeps the page incomplete.
			page.selectedFile.setText(regs.getPath() + ".csv");
			assertState(page, Messages.ExportRegsWizardPage_SelectFileToExport);
			page.selectedFile.setText(regs.getPath());
			assertState(page, null);
			// Unchecking the pre-checked CPU leaves nothing checked in the components view.
			click(tree, item(tree, "Cpu1:MK20DX128VLH5"), false);
			assertState(page, Messages.ExportRegsWizardPage_NoComponentsSelected);
			click(tree, item(tree, "Bit1:BitIO"), true);
			assertState(page, null);
			show(page, Messages.ExportRegsWizardPage_Peripherals);
			// The peripherals view lists the peripherals by name under its first top-level group.
			assertEquals("[FTM0, PTA]", Arrays.toString(Arrays.stream(tree.getItem(0).getItems()).map(TreeItem::getText).toArray()));
			// The peripherals view has checks of its own, so the Bit1 check does not complete the
			// page here.
			assertState(page, Messages.ExportRegsWizardPage_NoPeripheralsSelected);
			click(tree, item(tree, "PTA"), true);
			assertState(page, null);
			show(page, Messages.ExportRegsWizardPage_Components);
			// Switching views keeps each view's checks: Bit1 stays checked and Cpu1 stays
			// unchecked.
			assertTrue(item(tree, "Bit1:BitIO").getChecked() && !item(tree, "Cpu1:MK20DX128VLH5").getChecked());
			show(page, Messages.ExportRegsWizardPage_Peripherals);
			assertTrue(item(tree, "PTA").getChecked());
			// Finish while the peripherals view is shown exports the checked peripherals, so the
			// header reads Exported_Peripherals.
			button(dialog.getShell(), IDialogConstants.FINISH_ID).notifyListeners(SWT.Selection, new Event());
			Fixtures.waitForJobs();
			String text = Fixtures.read(regs.toPath());
			assertTrue(text, text.contains("Exported_Peripherals=PTA\r\nDate=") && text.contains("PTA     PTA_PDOR  0x400FF000  0x00000001  Port data output\r\n="));
		} finally {
			dialog.close();
		}
		// (?s) lets .* span line breaks, removing the whole CPU element.
		IProject noCpu = Fixtures.project("exportRegsNoCpu", Fixtures.PROJECT.replaceAll("(?s)<CPU>.*</CPU>", ""));
		Fixtures.pe(noCpu);
		// Deleting Documentation forces the page to fall back to its default folder; true forces
		// the delete.
		noCpu.getFolder("Documentation").delete(true, null);
		dialog = open(noCpu, new Object[0]);
		try {
			ExportRegsWizardPage page = (ExportRegsWizardPage) dialog.getCurrentPage();
			// without a Documentation folder the output file goes to the page's default folder
			assertEquals(new File(page.getDefaultDir(), "exportRegsNoCpu_ConfigRegs.txt").getPath(), page.getSelectedFile());
			click(page.componentsTreeView.getTree(), item(page.componentsTreeView.getTree(), "Bit1:BitIO"), true);
			// Checking a component without any CPU in the project gives the no-processor error.
			assertEquals(Messages.ExportRegsWizardPage_NoProcessorSelected, page.getErrorMessage());
		} finally {
			dialog.close();
		}
	}

	/** Selects the project in the Project Explorer. */
	private static void select(IProject project) throws Exception {
		ISetSelectionTarget explorer = (ISetSelectionTarget) activePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		// Retried until the explorer reports the project as selected, since the view's tree may
		// not yet hold the project when it is first shown.
		Fixtures.waitUntil(() -> {
			explorer.selectReveal(new StructuredSelection(project));
			return project.equals(((StructuredSelection) activePage().getSelection(IPageLayout.ID_PROJECT_EXPLORER)).getFirstElement());
		});
	}

	/** Opens the wizard as ExportRegsHandler does, on the project selected in the Project Explorer, and waits for its tree. */
	private static WizardDialog open(IProject project, Object[] selection) throws Exception {
		select(project);
		// A non-blocking open lets the test keep driving the page while the dialog stays open.
		WizardDialog dialog = new WizardDialog(activePage().getWorkbenchWindow().getShell(), new ExportRegsWizard(selection));
		dialog.setBlockOnOpen(false);
		dialog.open();
		waitForTree((ExportRegsWizardPage) dialog.getCurrentPage());
		return dialog;
	}

	private static void waitForTree(ExportRegsWizardPage page) {
		// A null provider means there is nothing to wait for; otherwise the tree is filled only
		// once the provider reports it has refreshed.
		Fixtures.waitUntil(() -> page.projectProvider == null || page.projectProvider.isRefreshed());
	}

	/** Switches the page's combo to that view, as the user does. */
	private static void show(ExportRegsWizardPage page, String view) {
		Combo combo = page.selectedCompOrPrph;
		combo.select(combo.indexOf(view));
		// Combo.select fires no listener, so the Selection event is sent by hand for the page to
		// switch its tree.
		combo.notifyListeners(SWT.Selection, new Event());
		waitForTree(page);
	}

	private static void assertState(ExportRegsWizardPage page, String error) {
		assertEquals(error, page.getErrorMessage());
		// The page is complete exactly when it shows no error.
		assertEquals(error == null, page.isPageComplete());
	}

	private static TreeItem item(Tree tree, String text) {
		// Only second-level items are searched, the items under each top-level group; a missing
		// item fails the test.
		for (TreeItem group : tree.getItems()) {
			for (TreeItem item : group.getItems()) {
				if (item.getText().equals(text)) {
					return item;
				}
			}
		}
		throw new AssertionError(text);
	}

	/** Checks or unchecks a tree item as a user's click does. */
	private static void click(Tree tree, TreeItem item, boolean checked) {
		// setChecked fires no event; the Selection event with SWT.CHECK detail and the item is
		// what the page's check listener reacts to.
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, event);
	}

	private static Button button(Composite parent, int id) {
		for (Control child : parent.getChildren()) {
			// Dialog buttons carry their IDialogConstants id as an Integer in their widget data;
			// the search is depth-first and returns null when no button matches.
			if (child instanceof Button && Integer.valueOf(id).equals(child.getData())) {
				return (Button) child;
			}
			Button button = child instanceof Composite ? button((Composite) child, id) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private static IWorkbenchPage activePage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static String text(InputStream in) throws Exception {
		// Decodes with the platform's default charset.
		return new String(in.readAllBytes());
	}
}
