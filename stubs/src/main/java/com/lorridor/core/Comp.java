/* Stand-in for the IDE core (stubs/): an element of a project's model. */
package com.lorridor.core;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

import org.jdom.Element;

/**
 * A component or configuration of a project, read from and written to its element in the
 * project file. Two objects for the same element are equal.
 */
public abstract class Comp {

	/** The header of the component's type; null for configurations and unknown types. */
	@Nullable
	public BeanHeader header;

	/** The element in the project file. */
	@NonNull
	final Element element;

	@NonNull
	final ProjectPE project;

	/** The child that holds the name: Name, or NodeName for a configuration. */
	@NonNull
	private final String nameTag;

	Comp(@NonNull ProjectPE project, @NonNull Element element, @NonNull String nameTag) {
		this.project = project;
		this.element = element;
		this.nameTag = nameTag;
	}

	/** @return the name */
	public String getName() {
		return element.getChildTextTrim(nameTag);
	}

	/** @param name the new name */
	public void setName(String name) {
		UtilsXML.writeElement(element, nameTag, name);
	}

	/** @return the type (BeanType) */
	public String getType() {
		return element.getChildTextTrim("BeanType"); //$NON-NLS-1$
	}

	/** @return the name, as the project shows it */
	public String getLabel() {
		return getName();
	}

	/** @return the number of the component in its project (CompNumb), or -1 */
	public int getCompID() {
		String number = element.getChildTextTrim("CompNumb"); //$NON-NLS-1$
		return number == null ? -1 : Integer.parseInt(number);
	}

	/** @return an id unique in the workspace: the project's name and the component's number */
	public String getID() {
		return project.getProjectName() + '#' + getCompID();
	}

	/** @return the project */
	public IPEProject getProject() {
		return project;
	}

	/** @return false only when Enabled is "false" */
	public boolean isComponentEnabled() {
		return !"false".equals(element.getChildTextTrim("Enabled")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @param enabled the new state */
	public void setComponentEnabled(boolean enabled) {
		UtilsXML.writeElement(element, "Enabled", Boolean.toString(enabled)); //$NON-NLS-1$
	}

	@Nullable
	Element findProperty(String symbol) {
		Element properties = element.getChild("Properties"); //$NON-NLS-1$
		if (properties != null) {
			for (Object child : properties.getChildren("Property")) { //$NON-NLS-1$
				if (symbol.equals(((Element) child).getChildTextTrim("ItemSymbol"))) { //$NON-NLS-1$
					return (Element) child;
				}
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Comp && ((Comp) obj).element == element;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(element);
	}
}
