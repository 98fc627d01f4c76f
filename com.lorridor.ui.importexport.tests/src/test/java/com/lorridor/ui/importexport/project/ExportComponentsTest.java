package com.lorridor.ui.importexport.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.ui.importexport.Fixtures;
import com.lorridor.ui.importexport.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ExportComponentsTest {

	/** J1: the checked components, configuration and files land in the .pef file with the description. */
	@Test
	public void exportsCheckedComponentsConfigurationAndFiles() throws Exception {
		IProject project = Fixtures.project("exportComponents", Fixtures.PROJECT); //$NON-NLS-1$
		Fixtures.file(project, "Sources/main.c", "int main(void) { return 0; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		project.getFile("Sources/blob.bin").create(new ByteArrayInputStream(new byte[] { 0, 1, 2, (byte) 0xFF }), true, null); //$NON-NLS-1$
		ExportComponents wizard = new ExportComponents();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = ImportComponentsTest.open(wizard);
		try {
			SelectComponentsWizardPage page = (SelectComponentsWizardPage) dialog.getCurrentPage();
			Fixtures.waitUntil(() -> page.projectProvider != null && page.projectProvider.isRefreshed());
			Tree tree = page.componentsTree;
			List<String> groups = new ArrayList<>();
			for (TreeItem group : tree.getItems()) {
				groups.add(group.getText());
			}
			assertEquals("[Configurations, Operating System, Processors, Components, Sources]", groups.toString()); //$NON-NLS-1$
			// the user checks the Configurations group and unchecks TI1
			click(tree, tree.getItem(0), true);
			for (TreeItem item : tree.getItem(3).getItems()) {
				if (item.getText().startsWith("TI1")) { //$NON-NLS-1$
					click(tree, item, false);
				}
			}
			click(tree, tree.getItem(4), true);
			assertTrue(tree.getItem(0).getItems()[0].getChecked());
			File target = new File(System.getProperty("java.io.tmpdir"), "exported.pef"); //$NON-NLS-1$ //$NON-NLS-2$
			Files.deleteIfExists(target.toPath());
			page.selectedRepository.setText(target.getPath());
			assertTrue(page.getErrorMessage(), page.isPageComplete());
			assertTrue(wizard.performFinish());

			Element root = new SAXBuilder().build(target).getRootElement();
			List<String> names = new ArrayList<>();
			for (Object child : root.getChildren()) {
				Element element = (Element) child;
				names.add(element.getName() + ":" + element.getChildText(element.getName().equals("Configuration") ? "NodeName" : "Name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			assertEquals("[Description:null, Configuration:Debug, Bean:FRTOS1, CPU:Cpu1, Bean:Bit1, Source:Sources/blob.bin, Source:Sources/main.c, " //$NON-NLS-1$
					+ "Source:exportComponents.pe]", //$NON-NLS-1$
					names.toString());
			assertTrue(root.getChildText("Description").contains("MK20DX128")); //$NON-NLS-1$ //$NON-NLS-2$
			Element blob = (Element) root.getChildren("Source").get(0); //$NON-NLS-1$
			assertEquals("true", blob.getChild("Content").getAttributeValue("Binary")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			dialog.close();
		}
	}

	/**
	 * The page's rules: the combo offers the writable repository's Templates folder; nothing checked,
	 * that folder itself or a name without .pef keeps Finish disabled; an existing file is kept when the user cancels;
	 * the folder is remembered.
	 */
	@Test
	public void pageRefusesBadOutputAndAsksBeforeOverwriting() throws Exception {
		IProject project = Fixtures.project("exportRules", Fixtures.PROJECT); //$NON-NLS-1$
		ExportComponents wizard = new ExportComponents();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog dialog = ImportComponentsTest.open(wizard);
		try {
			SelectComponentsWizardPage page = (SelectComponentsWizardPage) dialog.getCurrentPage();
			Fixtures.waitUntil(() -> page.projectProvider != null && page.projectProvider.isRefreshed());
			String templates = new File(System.getProperty("com.lorridor.systemDirectory"), "User/Templates").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(templates + File.separator + "exportFile.pef", page.selectedRepository.getItem(0)); //$NON-NLS-1$
			assertTrue(new File(templates).isDirectory());
			Tree tree = page.componentsTree;
			for (TreeItem group : tree.getItems()) {
				click(tree, group, false);
			}
			assertEquals(Messages.SelectComponentsWizardPage_NoComponentsSelected, page.getErrorMessage());
			assertFalse(page.isPageComplete());
			click(tree, tree.getItem(0), true);
			page.selectedRepository.setText(templates);
			assertFalse(page.isPageComplete());
			// a path that holds the repository's folder elsewhere than at its start is no repository path
			page.selectedRepository.setText(File.separator + "elsewhere" + templates + File.separator + "a.pef"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(templates + File.separator + "exportFile.pef", page.selectedRepository.getItem(0)); //$NON-NLS-1$
			File target = File.createTempFile("existing", ".pef"); //$NON-NLS-1$ //$NON-NLS-2$
			page.selectedRepository.setText(target.getPath() + ".txt"); //$NON-NLS-1$
			assertFalse(page.isPageComplete());
			page.selectedRepository.setText(target.getPath());
			assertTrue(page.isPageComplete());
			Display display = Display.getCurrent();
			display.timerExec(300, () -> {
				for (Shell shell : display.getShells()) {
					if (Messages.ExportComponents_overwritingFileHeader.equals(shell.getText())) {
						shell.close();
					}
				}
			});
			assertFalse(wizard.performFinish());
			assertEquals(0, target.length());
			ImportComponentsTest.confirmNextDialog(Messages.ExportComponents_overwritingFileHeader);
			assertTrue(wizard.performFinish());
			assertTrue(target.length() > 0);
			assertEquals(target.getParent(), PEConfiguration.getPreferenceStorage().get("importExportComponentsPath", null)); //$NON-NLS-1$
		} finally {
			dialog.close();
		}
	}

	/**
	 * The components tree: a build whose input is cleared before it runs enables the tree again; a
	 * build that ends after its tree is disposed leaves the tree alone.
	 */
	@Test
	public void treeBuildEndsCleanlyWhenInputClearedOrTreeDisposed() throws Exception {
		ProjectComponentsProvider provider = new ProjectComponentsProvider(() -> { });
		Shell shell = new Shell();
		CheckboxTreeViewer viewer = new CheckboxTreeViewer(shell);
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(provider);
		Object cleared = Fixtures.pe(Fixtures.project("treeCleared", Fixtures.PROJECT)); //$NON-NLS-1$
		Job.getJobManager().suspend();
		try {
			viewer.setInput(cleared);
			viewer.setInput(null);
		} finally {
			Job.getJobManager().resume();
		}
		Fixtures.waitForJobs();
		assertTrue(viewer.getTree().getEnabled());
		List<String> ended = new CopyOnWriteArrayList<>();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				ended.add(event.getJob().getName() + "=" + event.getResult().getSeverity()); //$NON-NLS-1$
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			viewer.setInput(Fixtures.pe(Fixtures.project("treeDisposed", Fixtures.PROJECT))); //$NON-NLS-1$
			// the build's refresh waits for the UI thread, which disposes the tree first
			long end = System.currentTimeMillis() + 30000;
			while (!ended.contains("Export: Build Tree=0") && System.currentTimeMillis() < end) { //$NON-NLS-1$
				Thread.sleep(10);
			}
			shell.dispose();
			Fixtures.waitForJobs();
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		assertTrue(ended.toString(), ended.contains("Export: Refresh Tree=0")); //$NON-NLS-1$
	}

	/** Checks or unchecks a tree item as a user's click does. */
	static void click(Tree tree, TreeItem item, boolean checked) {
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, event);
	}
}
