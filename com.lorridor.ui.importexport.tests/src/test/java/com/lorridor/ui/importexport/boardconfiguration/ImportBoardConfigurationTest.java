/*
 * Tests the board-configuration import in three ways. The first exports four components of a
 * source project to a .peb file, imports that file into a second project through the wizard, then
 * parses the saved .pe file. The second hands finalMappingBoard six hand-built ImportedObject
 * entries that each differ from a match in one respect. The third moves the system directory and
 * the remembered folder step by step to walk the import page's default-folder fallbacks. Tests
 * that set the shared preference or static state undo it in a finally block.
 */
package com.lorridor.ui.importexport.boardconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.core.Bean;
import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.ui.importexport.Fixtures;
import com.lorridor.ui.importexport.project.ImportComponentsWizardPage;
import com.lorridor.ui.importexport.project.ImportedObject;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.wizard.WizardDialog;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ImportBoardConfigurationTest {

	/** J5: the component allocating the same peripheral with the same value gets the board's settings; the rest is added, with its inherited components and options. */
	@Test
	public void importsBoardMappingByAllocatedPeripheral() throws Exception {
		IPEProject source = Fixtures.pe(Fixtures.project("importBoardSource", Fixtures.PROJECT)); //$NON-NLS-1$
		List<Object> board = new ArrayList<>();
		// Keeps Cpu1, Bit1, TI1 and FRTOS1; matches needs the whole name to fit one alternative,
		// so AS1 is the one component left out of the board file.
		for (Bean bean : source.getBeansCopy()) {
			if (bean.getName().matches("Cpu1|Bit1|TI1|FRTOS1")) { //$NON-NLS-1$
				board.add(bean);
			}
		}
		File file = new File(System.getProperty("java.io.tmpdir"), "board.peb"); //$NON-NLS-1$ //$NON-NLS-2$
		source.exportSelectedComponents(board.toArray(), file.getPath(), "board"); //$NON-NLS-1$
		// The greedy (?s) pattern spans from the first <Bean> to the last </Bean>, so all four
		// components of PROJECT give way to one BitIO named Led, CompNumb 7, which allocates PTA
		// through Pin but has Dir=Input; the CPU and the Configuration stay.
		IProject target = Fixtures.project("importBoardTarget", Fixtures.PROJECT.replaceAll("(?s)<Bean>.*</Bean>", //$NON-NLS-1$ //$NON-NLS-2$
				"<Bean><Name>Led</Name><BeanType>BitIO</BeanType><Repository>user-repo</Repository><CompNumb>7</CompNumb><Properties>" //$NON-NLS-1$
						+ "<Property><ItemSymbol>Dir</ItemSymbol><Value>Input</Value></Property>" //$NON-NLS-1$
						+ "<Property><ItemSymbol>Pin</ItemSymbol><Value>PTA</Value></Property></Properties></Bean>")); //$NON-NLS-1$
		ImportBoardConfiguration wizard = new ImportBoardConfiguration();
		// The wizard is handed the board file directly, with no file dialog, and its page must be
		// complete right after opening.
		wizard.inputFile = file.getPath();
		WizardDialog dialog = ExportBoardConfigurationTest.open(wizard, target);
		try {
			assertTrue(dialog.getCurrentPage().isPageComplete());
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
			// The key is removed whether or not the import stored a folder under it, so later
			// default-folder tests start without one.
			PEConfiguration.getPreferenceStorage().remove(ExportBoardConfigurationTest.TAG);
		}
		// Waits for workspace jobs and the UI events they queue before the .pe file is parsed from
		// disk.
		Fixtures.waitForJobs();
		List<String> components = new ArrayList<>();
		Element root = new SAXBuilder().build(target.getFile("importBoardTarget.pe").getLocation().toFile()).getRootElement(); //$NON-NLS-1$
		for (Object child : root.getChildren()) {
			Element component = (Element) child;
			// Configuration is skipped because it carries NodeName rather than Name.
			if (!component.getName().equals("Configuration")) { //$NON-NLS-1$
				List<String> values = new ArrayList<>();
				for (Object property : component.getChild("Properties") == null ? List.of() : component.getChild("Properties").getChildren()) { //$NON-NLS-1$ //$NON-NLS-2$
					values.add(((Element) property).getChildText("ItemSymbol") + "=" + ((Element) property).getChildText("Value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				// Each entry reads name#CompNumb[symbol=value...] with markers for
				// InheritedComponents and Options; here Led keeps CompNumb 7 but takes the board's
				// name Bit1 and Dir=Output, while TI1 and FRTOS1 are added as 8 and 9.
				components.add(component.getChildText("Name") + "#" + component.getChildText("CompNumb") + values //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (component.getChild("InheritedComponents") == null ? "" : "+InheritedComponents") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (component.getChild("Options") == null ? "" : "+Options")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		assertEquals("[Cpu1#1[], Bit1#7[Dir=Output, Pin=PTA], TI1#8[Period=1ms]+InheritedComponents, FRTOS1#9[]+Options]", components.toString()); //$NON-NLS-1$
	}

	/** finalMappingBoard maps only a component of the same type and repository whose allocating item has the imported (trimmed) Value. */
	@Test
	public void finalMappingBoardNeedsTypeRepositoryAllocatingSymbolAndValue() throws Exception {
		IPEProject project = Fixtures.pe(Fixtures.project("mapBoard", Fixtures.PROJECT)); //$NON-NLS-1$
		String pin = "<Property><ItemSymbol>Pin</ItemSymbol><Value> PTA </Value></Property>"; //$NON-NLS-1$
		// Only the first case fits Bit1 on every count: BitIO, user-repo, and Pin whose value is
		// PTA once trimmed. The other cases each change one thing: the type, the repository, the
		// symbol (Dir), the value (FTM0), or they drop the Value.
		String[][] cases = { { "BitIO", "user-repo", pin }, { "TimerInt", "user-repo", pin }, { "BitIO", "library-repo", pin }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "BitIO", "user-repo", "<Property><ItemSymbol>Dir</ItemSymbol><Value>Output</Value></Property>" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{ "BitIO", "user-repo", pin.replace("PTA", "FTM0") }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{ "BitIO", "user-repo", "<Property><ItemSymbol>Pin</ItemSymbol></Property>" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArrayList<ImportedObject> items = new ArrayList<>();
		for (String[] c : cases) {
			ImportedObject obj = new ImportedObject();
			obj.type = c[0];
			obj.repositoryUrl = c[1];
			obj.content = new SAXBuilder().build(new StringReader("<Bean><Properties>" + c[2] + "</Properties></Bean>")).getRootElement(); //$NON-NLS-1$ //$NON-NLS-2$
			// All entries start at mode 1; a match shows as mode 3 with comp and newCompID set.
			obj.mode = 1;
			items.add(obj);
		}
		ImportBoardConfigurationWizardPage.finalMappingBoard(project, items);
		List<String> mapped = new ArrayList<>();
		for (ImportedObject obj : items) {
			mapped.add(obj.comp == null ? "mode " + obj.mode : obj.comp.getName() + "#" + obj.newCompID + " mode " + obj.mode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The matched entry takes the existing Bit1 and its CompNumb 2; every other entry keeps a
		// null comp and mode 1.
		assertEquals("[Bit1#2 mode 3, mode 1, mode 1, mode 1, mode 1, mode 1]", mapped.toString()); //$NON-NLS-1$
	}

	/** Import folder: the remembered one while it exists, else <system>/BoardConfigurations/<family>, else BoardConfigurations, else home. */
	@Test
	public void importDefaultFolder() throws Exception {
		IEclipsePreferences prefs = PEConfiguration.getPreferenceStorage();
		String systemDirectory = PEConfiguration.getSystemDirectory();
		// A fresh temp directory becomes the system directory through the system property, so each
		// fallback folder can be created one step at a time.
		File system = Files.createTempDirectory("system").toFile(); //$NON-NLS-1$
		File boards = new File(system, "BoardConfigurations"); //$NON-NLS-1$
		File family = new File(boards, "Kinetis"); //$NON-NLS-1$
		File remembered = Files.createTempDirectory("remembered").toFile(); //$NON-NLS-1$
		ImportBoardConfigurationWizardPage page = new ImportBoardConfigurationWizardPage("dir", new IPEProject[0]); //$NON-NLS-1$
		// The static project supplies the family Kinetis from PROJECT; it outlives the test and so
		// is cleared in finally.
		ImportComponentsWizardPage.recentlySelectedProject = Fixtures.pe(Fixtures.project("importBoardDir", Fixtures.PROJECT)); //$NON-NLS-1$
		try {
			System.setProperty("com.lorridor.systemDirectory", system.getPath()); //$NON-NLS-1$
			// With no remembered folder and no BoardConfigurations folder yet, the page falls back
			// to the user's home.
			assertEquals(System.getProperty("user.home"), page.getDefaultDir()); //$NON-NLS-1$
			assertTrue(boards.mkdir());
			assertEquals(boards.getPath(), page.getDefaultDir());
			assertTrue(family.mkdir());
			assertEquals(family.getPath(), page.getDefaultDir());
			prefs.put(ExportBoardConfigurationTest.TAG, remembered.getPath());
			assertEquals(remembered.getPath(), page.getDefaultDir());
			// Once the remembered folder is gone, the page skips it and returns the family folder
			// again.
			assertTrue(remembered.delete());
			assertEquals(family.getPath(), page.getDefaultDir());
		} finally {
			System.setProperty("com.lorridor.systemDirectory", systemDirectory); //$NON-NLS-1$
			prefs.remove(ExportBoardConfigurationTest.TAG);
			ImportComponentsWizardPage.recentlySelectedProject = null;
			// Reverse order lists children before their parents, so each directory is already
			// empty when its turn to be deleted comes.
			Files.walk(system.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
