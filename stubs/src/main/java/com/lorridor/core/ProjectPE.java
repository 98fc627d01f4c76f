/* Stand-in for the IDE core (stubs/): a project, its model read from its *.pe file. */
package com.lorridor.core;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.db.ICpuHWProxy;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.files.UtilsFile;
import com.lorridor.utils.text.UtilsText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A project: the CPU, Bean and Configuration elements under the root of its *.pe file. A project
 * file that isn't XML is the old text format: its [Name:Type] sections load as components of
 * those types.
 */
public class ProjectPE extends IPEProject implements IProjectPECommands {

	@NonNull
	private final IFile file;

	@NonNull
	private final Document document;

	/** The file's modification stamp when it was read or last written. */
	long stamp;

	/** Set when the project is closed: it no longer writes its file. */
	boolean closed;

	private ProjectPE(@NonNull IFile file, @NonNull Document document) {
		this.file = file;
		this.document = document;
		projectPath = file.getProject().getLocation().toOSString() + File.separator;
	}

	/**
	 * @return the project read from the file, or null when it can't be read
	 */
	@Nullable
	static ProjectPE load(@NonNull IFile file) {
		try (InputStream in = file.getContents(true)) {
			byte[] data = in.readAllBytes();
			ProjectPE project;
			if (new String(data, StandardCharsets.UTF_8).trim().startsWith("<")) { //$NON-NLS-1$
				project = new ProjectPE(file, newBuilder().build(new ByteArrayInputStream(data)));
			} else {
				project = new ProjectPE(file, new Document(new Element("PEProject"))); //$NON-NLS-1$
				project.importProject(new String(data, StandardCharsets.UTF_8));
			}
			project.stamp = file.getModificationStamp();
			project.createDocumentationDir();
			return project;
		} catch (CoreException | IOException | JDOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Creates the project's Documentation folder, which the IDE core's projects always have. */
	private void createDocumentationDir() {
		IFolder folder = file.getProject().getFolder(getDocumentationDir());
		try {
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/** @return a parser that reads nothing but the given file */
	@NonNull
	static SAXBuilder newBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		return builder;
	}

	private Element root() {
		return document.getRootElement();
	}

	@Override
	public String getProjectName() {
		return file.getProject().getName();
	}

	@Override
	public IProject getEclipseProject() {
		return file.getProject();
	}

	@Override
	public IFile getProjectFile() {
		return file;
	}

	@Override
	public String getDocumentationDir() {
		return "Documentation"; //$NON-NLS-1$
	}

	@Override
	public List<Bean> getBeans() {
		return getBeansCopy();
	}

	@Override
	public ArrayList<Bean> getBeansCopy() {
		ArrayList<Bean> beans = new ArrayList<>();
		for (Object child : root().getChildren()) {
			Element element = (Element) child;
			if ("CPU".equals(element.getName())) { //$NON-NLS-1$
				beans.add(new CPU(this, element));
			} else if ("Bean".equals(element.getName())) { //$NON-NLS-1$
				beans.add(new Bean(this, element));
			}
		}
		return beans;
	}

	@Override
	public List<CPU> getCpus() {
		List<CPU> cpus = new ArrayList<>();
		for (Bean bean : getBeansCopy()) {
			if (bean instanceof CPU) {
				cpus.add((CPU) bean);
			}
		}
		return cpus;
	}

	@Override
	@Nullable
	public CPU getActiveCpu() {
		for (CPU cpu : getCpus()) {
			if (cpu.isComponentEnabled()) {
				return cpu;
			}
		}
		return null;
	}

	@Override
	public List<Configuration> getConfigurations() {
		List<Configuration> configurations = new ArrayList<>();
		for (Object child : root().getChildren("Configuration")) { //$NON-NLS-1$
			configurations.add(new Configuration(this, (Element) child));
		}
		return configurations;
	}

	@Override
	@Nullable
	public Configuration getConfiguration(String name) {
		for (Configuration configuration : getConfigurations()) {
			if (configuration.getName().equals(name)) {
				return configuration;
			}
		}
		return null;
	}

	@Override
	public ICpuHWProxy getHWProxy() {
		return new CpuHWProxy(this);
	}

	@Override
	public List<IPExProjectExtender> getProjectExtenders() {
		return Collections.emptyList();
	}

	@Override
	public boolean isCodeGenerationFrozen() {
		return "true".equals(root().getAttributeValue("Frozen")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Bean addBean(IComponentReference reference, Attribute[] attributes) {
		return addComponent(false, reference.getType(), reference, attributes);
	}

	@Override
	public Bean addCpu(IComponentReference reference, Attribute[] attributes) {
		return addComponent(true, reference.getType(), reference, attributes);
	}

	private Bean addComponent(boolean cpu, String type, @Nullable IComponentReference reference, Attribute[] attributes) {
		Element element = new Element(cpu ? "CPU" : "Bean"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Attribute attribute : attributes) {
			element.setAttribute((Attribute) attribute.clone());
		}
		UtilsXML.writeElement(element, "Name", freeName(type)); //$NON-NLS-1$
		UtilsXML.writeElement(element, "BeanType", type); //$NON-NLS-1$
		UtilsXML.writeElement(element, "ComponentUUID", reference == null ? "" : reference.getUUID()); //$NON-NLS-1$ //$NON-NLS-2$
		UtilsXML.writeElement(element, "Repository", reference == null ? "" : reference.getRepository().getURL()); //$NON-NLS-1$ //$NON-NLS-2$
		UtilsXML.writeElement(element, "CompNumb", Integer.toString(nextNumber())); //$NON-NLS-1$
		UtilsXML.writeElement(element, "Enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		root().addContent(element);
		return cpu ? new CPU(this, element) : new Bean(this, element);
	}

	@Override
	public Configuration addConfigurationAction() {
		Element element = new Element("Configuration"); //$NON-NLS-1$
		UtilsXML.writeElement(element, "NodeName", freeName("Configuration")); //$NON-NLS-1$ //$NON-NLS-2$
		UtilsXML.writeElement(element, "CompNumb", Integer.toString(nextNumber())); //$NON-NLS-1$
		UtilsXML.writeElement(element, "Enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		root().addContent(element);
		return new Configuration(this, element);
	}

	private boolean isNameFree(String name) {
		for (Comp comp : getComponentsAndConfigurations()) {
			if (name.equals(comp.getName())) {
				return false;
			}
		}
		return true;
	}

	private String freeName(String base) {
		int i = 1;
		while (!isNameFree(base + i)) {
			i++;
		}
		return base + i;
	}

	private int nextNumber() {
		int max = 0;
		for (Comp comp : getComponentsAndConfigurations()) {
			max = Math.max(max, comp.getCompID());
		}
		return max + 1;
	}

	private List<Comp> getComponentsAndConfigurations() {
		List<Comp> comps = new ArrayList<>(getBeansCopy());
		comps.addAll(getConfigurations());
		return comps;
	}

	@Override
	public void setComponentContent(Comp comp, Element content) {
		Element properties = content.getChild("Properties"); //$NON-NLS-1$
		if (properties != null) {
			for (Object child : properties.getChildren("Property")) { //$NON-NLS-1$
				Element property = (Element) child;
				Element existing = comp.findProperty(property.getChildTextTrim("ItemSymbol")); //$NON-NLS-1$
				if (existing != null) {
					UtilsXML.writeElement(existing, "Value", UtilsText.safeString(property.getChildText("Value"))); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					if (comp.element.getChild("Properties") == null) { //$NON-NLS-1$
						comp.element.addContent(new Element("Properties")); //$NON-NLS-1$
					}
					comp.element.getChild("Properties").addContent((Element) property.clone()); //$NON-NLS-1$
				}
			}
		}
		for (String part : new String[] { "InheritedComponents", "Options" }) { //$NON-NLS-1$ //$NON-NLS-2$
			comp.element.removeChild(part);
			if (content.getChild(part) != null) {
				comp.element.addContent((Element) content.getChild(part).clone());
			}
		}
		String name = content.getChildTextTrim(comp instanceof Configuration ? "NodeName" : "Name"); //$NON-NLS-1$ //$NON-NLS-2$
		if (name != null && !name.equals(comp.getName()) && isNameFree(name)) {
			comp.setName(name);
		}
	}

	@Override
	public void exportSelectedComponents(Object[] elements, String fileName, String description) {
		Element export = new Element("PEComponents"); //$NON-NLS-1$
		UtilsXML.writeElement(export, "Description", UtilsText.safeString(description)); //$NON-NLS-1$
		try {
			for (Object element : elements) {
				if (element instanceof Comp) {
					export.addContent((Element) ((Comp) element).element.clone());
				} else if (element instanceof IFile) {
					export.addContent(sourceElement((IFile) element));
				}
			}
			File exportFile = new File(fileName);
			exportFile.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(exportFile)) {
				newOutputter().output(new Document(export), out);
			}
		} catch (CoreException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return a Source element: the file's project-relative Name and its Content, as text, or as
	 *         Base64 with Binary="true" when it isn't UTF-8 text that XML can hold
	 */
	private static Element sourceElement(IFile file) throws CoreException, IOException {
		byte[] data;
		try (InputStream in = file.getContents(true)) {
			data = in.readAllBytes();
		}
		Element source = new Element("Source"); //$NON-NLS-1$
		UtilsXML.writeElement(source, "Name", file.getProjectRelativePath().toString()); //$NON-NLS-1$
		Element content = new Element("Content"); //$NON-NLS-1$
		try {
			content.setText(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString());
		} catch (CharacterCodingException | IllegalDataException e) {
			content.setAttribute("Binary", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			content.setText(Base64.getMimeEncoder().encodeToString(data));
		}
		source.addContent(content);
		return source;
	}

	/** @return an outputter that indents elements and keeps texts as they are */
	private static XMLOutputter newOutputter() {
		return new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.TRIM_FULL_WHITE));
	}

	@Override
	public void waitForUpdated(boolean afterChange, int timeoutMillis) {
		// the model is always current
	}

	@Override
	public void doPEoperation(String name) {
		// no history to name
	}

	@Override
	public void transactionBegin(String name) {
		// changes are written when the transaction completes
	}

	@Override
	public synchronized void transactionCompleted() {
		if (closed) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			newOutputter().output(document, out);
			UtilsFile.writeProjectFile(file, new ByteArrayInputStream(out.toByteArray()), file.getProject(), true);
			stamp = file.getModificationStamp();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkProject() {
		// the stand-in has no rules to check
	}

	/**
	 * The one command is "importProject": it adds a component for each [Name:Type] section of
	 * old-format project text, named Name when that name is free.
	 */
	@Override
	public boolean command(String command, String argument, IProgressMonitor monitor) {
		return "importProject".equals(command) && importProject(argument); //$NON-NLS-1$
	}

	private boolean importProject(String text) {
		boolean added = false;
		for (String line : text.split("\r?\n")) { //$NON-NLS-1$
			line = line.trim();
			int colon = line.indexOf(':');
			if (line.startsWith("[") && line.endsWith("]") && colon > 1) { //$NON-NLS-1$ //$NON-NLS-2$
				String name = line.substring(1, colon);
				String type = line.substring(colon + 1, line.length() - 1);
				IComponentReference reference = PEApi.getPEApplicationNonNull().getComponentRepositoryCenter()
						.findAnyComponentRef(null, type, null);
				Bean bean = addComponent("CPU".equalsIgnoreCase(type) || (reference != null && reference.isCpu()), //$NON-NLS-1$
						type, reference, new Attribute[0]);
				if (isNameFree(name)) {
					bean.setName(name);
				}
				added = true;
			}
		}
		return added;
	}
}
