/* Stand-in for the IDE core (stubs/): a processor component. */
package com.lorridor.core;

import org.jdom.Element;

/**
 * A processor: a component with a Family, a Variant and Peripheral elements.
 */
public class CPU extends Bean {

	CPU(ProjectPE project, Element element) {
		super(project, element);
	}

	/** @return the variant, e.g. the package of the chip */
	public String getCpuVariant() {
		return element.getChildTextTrim("Variant"); //$NON-NLS-1$
	}

	/** @return the family */
	public String getCpuFamily() {
		return element.getChildTextTrim("Family"); //$NON-NLS-1$
	}
}
