/* Stand-in for the IDE core (stubs/): what callers see of a project. */
package com.lorridor.core.PEinterface;

import com.lorridor.core.Bean;
import com.lorridor.core.CPU;
import com.lorridor.core.Comp;
import com.lorridor.core.Configuration;
import com.lorridor.core.IPExProjectExtender;
import com.lorridor.core.db.ICpuHWProxy;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.utils.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A project with components, configurations and an active CPU; ProjectPE implements it.
 */
public abstract class IPEProject {

	/** The project's location, with a trailing separator. */
	public String projectPath;

	/** @return the project's name */
	public abstract String getProjectName();

	/** @return the Eclipse project */
	public abstract IProject getEclipseProject();

	/** @return the project file (*.pe) */
	public abstract IFile getProjectFile();

	/** @return the folder for documentation, relative to projectPath */
	public abstract String getDocumentationDir();

	/** @return the components, CPUs included, in file order */
	public abstract List<Bean> getBeans();

	/** @return a new list of the components, CPUs included, in file order */
	public abstract ArrayList<Bean> getBeansCopy();

	/** @return the CPUs */
	public abstract List<CPU> getCpus();

	/** @return the first enabled CPU, or null */
	@Nullable
	public abstract CPU getActiveCpu();

	/** @return the configurations */
	public abstract List<Configuration> getConfigurations();

	/** @return the configuration of that name, or null */
	@Nullable
	public abstract Configuration getConfiguration(String name);

	/** @return the hardware of the active CPU */
	public abstract ICpuHWProxy getHWProxy();

	/** @return the project's extensions */
	public abstract List<IPExProjectExtender> getProjectExtenders();

	/** @return true when the project file's root has Frozen="true" */
	public abstract boolean isCodeGenerationFrozen();

	/** Adds a component of the referenced type, with a new number and a free name. */
	public abstract Bean addBean(IComponentReference reference, Attribute[] attributes);

	/** Adds a CPU of the referenced type, with a new number and a free name. */
	public abstract Bean addCpu(IComponentReference reference, Attribute[] attributes);

	/** @return a new configuration with a new number and a free name */
	public abstract Configuration addConfigurationAction();

	/**
	 * Applies the properties of the element, its inherited components and options, and its name
	 * when no other element has it.
	 */
	public abstract void setComponentContent(Comp comp, Element content);

	/** Writes the checked components, CPUs, configurations and files to an export file. */
	public abstract void exportSelectedComponents(Object[] elements, String file, String description);

	/** Returns at once: the stand-in's model is always up to date. */
	public abstract void waitForUpdated(boolean afterChange, int timeoutMillis);

	/** Names the operation that follows; the stand-in keeps no history. */
	public abstract void doPEoperation(String name);

	/** Starts a change; the stand-in writes the model when it completes. */
	public abstract void transactionBegin(String name);

	/** Writes the model back to the project file. */
	public abstract void transactionCompleted();

	/** Checks the project; the stand-in has no rules to check. */
	public abstract void checkProject();
}
