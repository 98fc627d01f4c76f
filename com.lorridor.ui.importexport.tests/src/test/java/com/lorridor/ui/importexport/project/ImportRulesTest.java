package com.lorridor.ui.importexport.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.ProjectPE;
import com.lorridor.ui.importexport.Fixtures;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ImportRulesTest {

	private static final byte[] BINARY = new byte[100];

	static {
		for (int i = 0; i < BINARY.length; i++) {
			BINARY[i] = (byte) (i * 7);
		}
	}

	/** getImportedList: CPU, Bean, Configuration, Source items; unknown type dropped with an unknown repository, ignored with a known one, CPU property label, alias; one shared image per component type. */
	@Test
	public void importedListBuildsOneItemPerKnownElement() throws Exception {
		ArrayList<ImportedObject> items = items("<PEComponents>" //$NON-NLS-1$
				+ "<CPU><Name>Cpu1</Name><BeanType>MK20DX128</BeanType><Repository>user-repo</Repository><CompNumb>1</CompNumb></CPU>" //$NON-NLS-1$
				+ bean("Bit1", "BitIO", "user-repo", 2, "<Properties><Property><ItemSymbol>CPU</ItemSymbol><Value>MK20DX128VLH5</Value></Property></Properties>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("Lost1", "Gadget", "nowhere-repo", 3, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("Gadget1", "Gadget", "library-repo", 4, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("TI1", "TimerInt", "{current-repository}", 5, "<Properties><Property><ItemSymbol>CPU</ItemSymbol><Value></Value></Property>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ "<Property><ItemSymbol>Lib</ItemSymbol><Value>{current-repository}/lib</Value></Property></Properties>") //$NON-NLS-1$
				+ "<Configuration><NodeName>Debug</NodeName><CompNumb>6</CompNumb></Configuration>" //$NON-NLS-1$
				+ "<Source><Name>Sources/a.c</Name><Content>int a;</Content></Source>" //$NON-NLS-1$
				+ "<Source><Name>Sources/b.bin</Name><Content Binary=\"true\">" + Base64.getMimeEncoder().encodeToString(BINARY) + "</Content></Source>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "</PEComponents>", "user-repo"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> seen = new ArrayList<>();
		for (ImportedObject obj : items) {
			seen.add(obj.label + "/" + obj.mode + "/" + obj.compID + "/" + obj.repositoryUrl + "/" + (obj.header != null) + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ (obj.isCpu ? "cpu" : "") + (obj.isConfiguration ? "conf" : "") + (obj.isFile ? "file" : "") + (obj.isBinaryFile ? "bin" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		}
		assertEquals("[Cpu1:MK20DX128/1/1/user-repo/true/cpu, Bit1:MK20DX128VLH5/1/2/user-repo/true/, Gadget1:Gadget/0/4/library-repo/false/, " //$NON-NLS-1$
				+ "TI1:TimerInt/1/5/user-repo/true/, Debug/1/6//false/conf, Sources/a.c/2/-1//false/file, Sources/b.bin/2/-1//false/filebin]", //$NON-NLS-1$
				seen.toString());
		assertEquals("user-repo/lib", ((Element) items.get(3).content.getChild("Properties").getChildren().get(1)).getChildText("Value")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("int a;", new String(items.get(5).contentStream.readAllBytes())); //$NON-NLS-1$
		assertArrayEquals(BINARY, items.get(6).contentStream.readAllBytes());
		// column 0 shows a component's image as one image, not a new one per paint
		ImportMapContentProvider provider = new ImportMapContentProvider();
		assertNotNull(provider.getColumnImage(items.get(1), 0));
		assertSame(provider.getColumnImage(items.get(1), 0), provider.getColumnImage(items.get(1), 0));
	}

	/** finalMapping: components by number first, then by name, same repository only; configurations by number or name; files missing, existing, same. */
	@Test
	public void finalMappingMatchesProjectComponentsConfigurationsAndFiles() throws Exception {
		IProject project = Fixtures.project("importRulesMapping", Fixtures.PROJECT.replace("</PEProject>", //$NON-NLS-1$ //$NON-NLS-2$
				bean("Bit2", "BitIO", "user-repo", 7, "") + "</PEProject>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Fixtures.file(project, "Sources/main.c", "int main(void) { return 0; }"); //$NON-NLS-1$ //$NON-NLS-2$
		Fixtures.file(project, "Sources/same.c", "int same;"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList<ImportedObject> items = items("<PEComponents>" //$NON-NLS-1$
				+ bean("Bit2", "BitIO", "user-repo", 2, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("TI1", "TimerInt", "user-repo", 99, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("Bit1", "BitIO", "library-repo", 2, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "<Configuration><NodeName>Release</NodeName><CompNumb>6</CompNumb></Configuration>" //$NON-NLS-1$
				+ "<Configuration><NodeName>Debug</NodeName><CompNumb>42</CompNumb></Configuration>" //$NON-NLS-1$
				+ "<Configuration><NodeName>Other</NodeName><CompNumb>43</CompNumb></Configuration>" //$NON-NLS-1$
				+ "<Source><Name>Sources/new.c</Name><Content>int x;</Content></Source>" //$NON-NLS-1$
				+ "<Source><Name>Sources/main.c</Name><Content>int main(void) { return 1; }</Content></Source>" //$NON-NLS-1$
				+ "<Source><Name>Sources/same.c</Name><Content>int same;</Content></Source>" //$NON-NLS-1$
				+ "</PEComponents>", null); //$NON-NLS-1$
		ImportComponentsWizardPage.finalMapping(Fixtures.pe(project), items, false);
		List<String> seen = new ArrayList<>();
		for (ImportedObject obj : items) {
			seen.add(obj.label + "/" + obj.mode + "/" + (obj.comp == null ? "-" : obj.comp.getName() + "#" + obj.newCompID) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ (obj.isFile ? "/" + obj.isExistingFile + "/" + obj.isSameContent : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		assertEquals("[Bit2:BitIO/3/Bit1#2, TI1:TimerInt/3/TI1#3, Bit1:BitIO/1/-, Release/3/Debug#6, Debug/3/Debug#6, Other/1/-, " //$NON-NLS-1$
				+ "file: Sources/new.c/1/-/false/false, file: Sources/main.c/2/-/true/false, file: Sources/same.c/0/-/true/true]", //$NON-NLS-1$
				seen.toString());
	}

	/** ImportedObject: each kind's modes; each label maps back to its mode, its index and its shown label. */
	@Test
	public void modesAndLabelsMapBothWays() throws Exception {
		IProject project = Fixtures.project("importRulesModes", Fixtures.PROJECT); //$NON-NLS-1$
		ImportedObject added = new ImportedObject();
		ImportedObject matched = new ImportedObject();
		matched.comp = Fixtures.pe(project).getBeansCopy().get(1);
		ImportedObject newFile = new ImportedObject();
		newFile.isFile = true;
		ImportedObject existingFile = new ImportedObject();
		existingFile.isFile = existingFile.isExistingFile = true;
		ImportedObject sameFile = new ImportedObject();
		sameFile.isFile = sameFile.isExistingFile = sameFile.isSameContent = true;
		ImportedObject projectItem = new ImportedObject();
		projectItem.isProject = true;
		ImportedObject[] kinds = { added, matched, newFile, existingFile, sameFile, projectItem };
		List<String> seen = new ArrayList<>();
		for (ImportedObject obj : kinds) {
			String[] labels = obj.getAllModes();
			List<String> modes = new ArrayList<>();
			for (int i = 0; i < labels.length; i++) {
				obj.setMode(labels[i]);
				modes.add(labels[i] + "=" + obj.mode); //$NON-NLS-1$
				assertEquals(labels[i], obj.getModeSting());
				assertEquals(labels[i], i, obj.getModeIndex());
				obj.setMode(-1);
				obj.setModeIndex(Integer.valueOf(i));
				assertEquals(labels[i], obj.getModeSting());
			}
			seen.add(modes.toString());
		}
		assertEquals("[[Ignore=0, Add new=1], [Ignore=0, Add new, keep existing=1, Add new, disable existing=2, Replace settings=3], " //$NON-NLS-1$
				+ "[Ignore=0, Add new=1, Open only=2], [Ignore=0, Replace=1, Open only=2], [Ignore (same content)=0, Replace=1, Open only=2], " //$NON-NLS-1$
				+ "[Import all components=4, Replace existing project=5]]", seen.toString()); //$NON-NLS-1$
	}

	/** addChanges: an imported configuration records its enabled states under the new numbers of the components added with it. */
	@Test
	public void addChangesMapsConfigurationStatesToNewNumbers() throws Exception {
		IProject project = Fixtures.project("importRulesConfiguration", Fixtures.EMPTY_PROJECT); //$NON-NLS-1$
		ProjectPE pe = Fixtures.pe(project);
		ArrayList<ImportedObject> items = items("<PEComponents>" //$NON-NLS-1$
				+ bean("Bit1", "BitIO", "user-repo", 12, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("TI1", "TimerInt", "user-repo", 13, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("G1", "Gadget", "user-repo", 14, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ bean("FRTOS1", "FreeRTOS", "user-repo", 15, "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "<Configuration><NodeName>Debug</NodeName><CompNumb>16</CompNumb><BoolList_BeanConfig><Count>5</Count>" //$NON-NLS-1$
				+ "<ID>12</ID><Value>true</Value><ID>13</ID><Value>false</Value><ID>14</ID><Value>true</Value><ID>15</ID><Value>yes</Value>" //$NON-NLS-1$
				+ "</BoolList_BeanConfig></Configuration></PEComponents>", null); //$NON-NLS-1$
		ImportComponentsWizardPage.finalMapping(pe, items, false);
		ImportComponents.addChanges(pe, pe, items, SubMonitor.convert(new NullProgressMonitor()), false);
		pe.transactionCompleted();

		Element root = new SAXBuilder().build(project.getFile("importRulesConfiguration.pe").getLocation().toFile()).getRootElement(); //$NON-NLS-1$
		List<String> seen = new ArrayList<>();
		for (Object child : root.getChildren()) {
			Element element = (Element) child;
			seen.add(element.getChildText(element.getName().equals("Configuration") ? "NodeName" : "Name") + "#" + element.getChildText("CompNumb")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		assertEquals("[Cpu1#1, Bit1#2, TI1#3, FRTOS1#4, Debug#5]", seen.toString()); //$NON-NLS-1$
		List<String> states = new ArrayList<>();
		for (Object child : root.getChild("Configuration").getChild("BoolList_BeanConfig").getChildren()) { //$NON-NLS-1$ //$NON-NLS-2$
			states.add(((Element) child).getText());
		}
		assertEquals("[4, 2, true, 3, false, 4, false]", states.toString()); //$NON-NLS-1$
	}

	/** A Bean element (extra: more children). */
	private static String bean(String name, String type, String repository, int number, String extra) {
		return "<Bean><Name>" + name + "</Name><BeanType>" + type + "</BeanType><Repository>" + repository //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "</Repository><CompNumb>" + number + "</CompNumb>" + extra + "</Bean>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The page's items for that export file text. */
	private static ArrayList<ImportedObject> items(String xml, String currentRepositoryUrl) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		return new ImportComponentsWizardPage("p", new IPEProject[0]).getImportedList(root, "target", currentRepositoryUrl); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
