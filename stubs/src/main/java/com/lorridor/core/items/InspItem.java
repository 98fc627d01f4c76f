/* Stand-in for the IDE core (stubs/): one property of a component. */
package com.lorridor.core.items;

import org.jdom.Element;

/**
 * A component's property, read from its Property element (ItemSymbol, Value).
 */
public class InspItem {

	private final Element property;

	/**
	 * @param property the Property element
	 */
	public InspItem(Element property) {
		this.property = property;
	}

	/**
	 * @return the property's value as text
	 */
	public String getText() {
		return property.getChildTextTrim("Value"); //$NON-NLS-1$
	}
}
