/* Stand-in for the IDE core (stubs/): project helpers. */
package com.lorridor.core.utils;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

import com.lorridor.utils.NonNull;

/**
 * Helpers for project file elements.
 */
public class UtilsProject {

	/** The alias standing for the repository an imported file comes from. */
	private static final String CURRENT_REPOSITORY_ALIAS = "{current-repository}"; //$NON-NLS-1$

	/**
	 * Replaces the alias "{current-repository}" by the repository URL in the texts and attribute
	 * values of the element and of all its descendants.
	 *
	 * @param element the element
	 * @param repositoryUrl the URL
	 */
	public static void findAndReplaceCurrentAliasByRepository(@NonNull Element element, @NonNull String repositoryUrl) {
		for (Object attribute : element.getAttributes()) {
			Attribute a = (Attribute) attribute;
			if (a.getValue().contains(CURRENT_REPOSITORY_ALIAS)) {
				a.setValue(a.getValue().replace(CURRENT_REPOSITORY_ALIAS, repositoryUrl));
			}
		}
		for (Object content : element.getContent()) {
			if (content instanceof Text) {
				Text text = (Text) content;
				if (text.getText().contains(CURRENT_REPOSITORY_ALIAS)) {
					text.setText(text.getText().replace(CURRENT_REPOSITORY_ALIAS, repositoryUrl));
				}
			} else if (content instanceof Element) {
				findAndReplaceCurrentAliasByRepository((Element) content, repositoryUrl);
			}
		}
	}
}
