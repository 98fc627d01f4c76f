/* Stand-in for the IDE core (stubs/): XML helpers. */
package com.lorridor.core;

import org.jdom.Element;

/**
 * Writes child elements with text.
 */
public class UtilsXML {

	/**
	 * Sets the text of the named child, adding the child at the end when it is missing.
	 *
	 * @param parent the element
	 * @param name the child's name
	 * @param value the text
	 */
	public static void writeElement(Element parent, String name, String value) {
		writeElement(parent, name, value, parent.getContentSize());
	}

	/**
	 * Sets the text of the named child, inserting the child at the given index when it is missing.
	 *
	 * @param parent the element
	 * @param name the child's name
	 * @param value the text
	 * @param index where a new child goes among the parent's content
	 */
	public static void writeElement(Element parent, String name, String value, int index) {
		Element child = parent.getChild(name);
		if (child == null) {
			child = new Element(name);
			parent.addContent(Math.min(index, parent.getContentSize()), child);
		}
		child.setText(value);
	}
}
