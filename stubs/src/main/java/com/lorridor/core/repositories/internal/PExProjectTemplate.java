/* Stand-in for the IDE core (stubs/): a project template (an export file). */
package com.lorridor.core.repositories.internal;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import com.lorridor.core.repositories.IPExProjectTemplate;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * A project template file.
 */
public class PExProjectTemplate implements IPExProjectTemplate {

	private final String path;

	/**
	 * @param path the template file's path
	 */
	public PExProjectTemplate(@NonNull String path) {
		this.path = path;
	}

	@Override
	public String getAbsolutePath() {
		return new File(path).getAbsolutePath();
	}

	/**
	 * @param path an export file's path
	 * @return the text of the root's Description child, or null when the file is missing, is not
	 *         XML or has no Description
	 */
	@Nullable
	public static String getDescriptionFromFile(@Nullable String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			Element description = newSafeBuilder().build(new File(path)).getRootElement().getChild("Description"); //$NON-NLS-1$
			return (description == null) ? null : description.getText();
		} catch (JDOMException | IOException e) {
			return null;
		}
	}

	/**
	 * @return a non-validating SAX builder that reads no external entities and no external DTDs
	 */
	@NonNull
	static SAXBuilder newSafeBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// The builder sets external-general-entities from this flag, overriding setFeature.
		builder.setExpandEntities(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		return builder;
	}
}
