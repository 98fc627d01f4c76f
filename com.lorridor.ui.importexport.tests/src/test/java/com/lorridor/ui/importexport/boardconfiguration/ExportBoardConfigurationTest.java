package com.lorridor.ui.importexport.boardconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.ui.importexport.Fixtures;
import com.lorridor.ui.importexport.Messages;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ExportBoardConfigurationTest {

	static final String TAG = ImportBoardConfiguration.TAG_IMPORT_EXPORT_BOARD_PATH;

	/** J4: the CPU and the allocating components come pre-checked; Finish writes them and the board description to the offered .peb. */
	@Test
	public void exportsPreCheckedComponentsToBoardFile() throws Exception {
		IProject project = Fixtures.project("exportBoard", Fixtures.PROJECT); //$NON-NLS-1$
		Fixtures.file(project, "Sources/main.c", "int main(void) { return 0; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		ExportBoardConfiguration wizard = new ExportBoardConfiguration();
		WizardDialog dialog = open(wizard, project);
		try {
			SelectBoardConfigWizardPage page = (SelectBoardConfigWizardPage) dialog.getCurrentPage();
			assertEquals("[Processors[Cpu1:MK20DX128VLH5*], Components[Bit1:BitIO*, TI1:TimerInt*, FRTOS1:FreeRTOS], " //$NON-NLS-1$
					+ "Sources[Sources, exportBoard.pe]]", tree(page)); //$NON-NLS-1$
			File file = new File(page.getSelectedFile());
			assertEquals(new File(PEConfiguration.getSystemDirectory(), "User/BoardConfigurations/Kinetis/exportFile.peb"), file); //$NON-NLS-1$
			Files.deleteIfExists(file.toPath());
			assertTrue(page.getErrorMessage(), page.isPageComplete());
			assertTrue(wizard.performFinish());
			Element root = new SAXBuilder().build(file).getRootElement();
			List<String> names = new ArrayList<>();
			for (Object child : root.getChildren()) {
				names.add(((Element) child).getName() + ":" + ((Element) child).getChildText("Name")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			assertEquals("[Description:null, CPU:Cpu1, Bean:Bit1, Bean:TI1]", names.toString()); //$NON-NLS-1$
			assertEquals(MessageFormat.format(Messages.ExportBoardConfiguration_Description, "MK20DX128"), root.getChildText("Description")); //$NON-NLS-1$ //$NON-NLS-2$
			Files.delete(file.toPath());
		} finally {
			dialog.close();
			PEConfiguration.getPreferenceStorage().remove(TAG);
		}
	}

	/** Pre-check: an allocation through a later inherited component counts, and an allocating OS component (shown with the components) counts wherever it stands; a preset component alone is checked, and only if it allocates. */
	@Test
	public void preChecksPresetOrAllocatingComponents() throws Exception {
		IProject project = Fixtures.project("preCheckBoard", Fixtures.PROJECT.replace("<InheritedComponents>", //$NON-NLS-1$
				"<InheritedComponents><Bean><Name>IO1</Name><BeanType>Unit</BeanType></Bean>")); //$NON-NLS-1$
		List<String> checked = new ArrayList<>();
		for (String preset : new String[] { null, "Bit1", "FRTOS1" }) { //$NON-NLS-1$ //$NON-NLS-2$
			Object selected = project;
			for (Bean bean : Fixtures.pe(project).getBeansCopy()) {
				selected = bean.getName().equals(preset) ? bean : selected;
			}
			checked.add(checkedBeans(selected));
		}
		assertEquals("[[Cpu1, Bit1, TI1], [Bit1], []]", checked.toString()); //$NON-NLS-1$
		IProject osFirst = Fixtures.project("preCheckBoardOs", Fixtures.PROJECT.replace("<Bean><Name>Bit1", //$NON-NLS-1$ //$NON-NLS-2$
				"<Bean><Name>OS1</Name><BeanType>FreeRTOS</BeanType><Repository>user-repo</Repository><CompNumb>7</CompNumb><Properties><Property>" //$NON-NLS-1$
						+ "<ItemSymbol>Tick</ItemSymbol><Value>FTM0</Value></Property></Properties><Options OperatingSystemId=\"FreeRTOS\"/></Bean><Bean><Name>Bit1")); //$NON-NLS-1$
		assertEquals("[Cpu1, OS1, Bit1, TI1]", checkedBeans(osFirst)); //$NON-NLS-1$
	}

	/** Opens the board export on the selection and lists the names of the checked components. */
	private static String checkedBeans(Object selected) {
		WizardDialog dialog = open(new ExportBoardConfiguration(), selected);
		try {
			List<String> names = new ArrayList<>();
			for (Object element : ((SelectBoardConfigWizardPage) dialog.getCurrentPage()).getCheckedElements()) {
				if (element instanceof Bean) {
					names.add(((Bean) element).getName());
				}
			}
			return names.toString();
		} finally {
			dialog.close();
		}
	}

	/** Export folder: the remembered one while it exists, else the writable repository's BoardConfigurations/<family> (created), or BoardConfigurations. */
	@Test
	public void exportDefaultFolder() throws Exception {
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		SelectBoardConfigWizardPage page = new SelectBoardConfigWizardPage("dir", new IPEProject[0]); //$NON-NLS-1$
		File boards = new File(page.getNonReadOnlyReps().iterator().next().getLocalPath(), "BoardConfigurations"); //$NON-NLS-1$
		File family = new File(boards, "DirTest"); //$NON-NLS-1$
		File remembered = Files.createTempDirectory("remembered").toFile(); //$NON-NLS-1$
		try {
			page.recentlySelectedProject = Fixtures.pe(Fixtures.project("exportBoardDir", //$NON-NLS-1$
					Fixtures.PROJECT.replace("<Family>Kinetis", "<Family>DirTest"))); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.put(TAG, remembered.getPath());
			assertEquals(remembered.getPath(), page.getDefaultDir());
			assertFalse(family.exists());
			assertTrue(remembered.delete());
			assertEquals(family.getPath(), page.getDefaultDir());
			assertTrue(family.isDirectory());
			page.recentlySelectedProject = Fixtures.pe(Fixtures.project("exportBoardNoFamily", //$NON-NLS-1$
					Fixtures.PROJECT.replace("<Family>Kinetis</Family>", ""))); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(boards.getPath(), page.getDefaultDir());
		} finally {
			prefs.remove(TAG);
			family.delete();
		}
	}

	/** Opens the wizard, initialised with the selection, in a dialog that doesn't block; waits for its tree when it has one. */
	static WizardDialog open(IWizard wizard, Object selected) {
		((IWorkbenchWizard) wizard).init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Tree tree = find(dialog.getCurrentPage().getControl());
		if (tree != null) {
			Fixtures.waitUntil(tree::getEnabled);
		}
		return dialog;
	}

	/** Each group of the page's tree with its items, the checked ones marked with *. */
	static String tree(SelectBoardConfigWizardPage page) {
		List<String> groups = new ArrayList<>();
		for (TreeItem group : find(page.getControl()).getItems()) {
			List<String> items = new ArrayList<>();
			for (TreeItem item : group.getItems()) {
				items.add(item.getText() + (item.getChecked() ? "*" : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			groups.add(group.getText() + items);
		}
		return groups.toString();
	}

	private static Tree find(Control control) {
		if (control instanceof Tree) {
			return (Tree) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Tree tree = find(child);
				if (tree != null) {
					return tree;
				}
			}
		}
		return null;
	}
}
