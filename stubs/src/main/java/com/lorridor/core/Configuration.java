/* Stand-in for the IDE core (stubs/): a configuration of a project. */
package com.lorridor.core;

import org.jdom.Element;

/**
 * A configuration: its name is NodeName, and BoolList_BeanConfig holds the enabled state of
 * components in it as Count, then ID/Value pairs. Count is one more than the number of pairs, as
 * the import reads it.
 */
public class Configuration extends Comp {

	Configuration(ProjectPE project, Element element) {
		super(project, element, "NodeName"); //$NON-NLS-1$
	}

	@Override
	public String getType() {
		return "Configuration"; //$NON-NLS-1$
	}

	/**
	 * Records a component's enabled state in this configuration.
	 *
	 * @param compID the component's number
	 * @param enabled the state
	 * @param undoLevel not used: the stand-in keeps no undo history
	 */
	public void enableComponentInConfiguration(int compID, boolean enabled, int undoLevel) {
		Element list = element.getChild("BoolList_BeanConfig"); //$NON-NLS-1$
		if (list == null) {
			list = new Element("BoolList_BeanConfig"); //$NON-NLS-1$
			element.addContent(list);
		}
		if (list.getChild("Count") == null) { //$NON-NLS-1$
			UtilsXML.writeElement(list, "Count", "1", 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		java.util.List<?> children = list.getChildren();
		for (int i = 1; i + 1 < children.size(); i += 2) {
			if (((Element) children.get(i)).getTextTrim().equals(Integer.toString(compID))) {
				((Element) children.get(i + 1)).setText(Boolean.toString(enabled));
				return;
			}
		}
		list.addContent(new Element("ID").setText(Integer.toString(compID))); //$NON-NLS-1$
		list.addContent(new Element("Value").setText(Boolean.toString(enabled))); //$NON-NLS-1$
		list.getChild("Count").setText(Integer.toString(list.getChildren().size() / 2 + 1)); //$NON-NLS-1$
	}
}
