/* Stand-in for the IDE core (stubs/): a repository listed in repositories.xml. */
package com.lorridor.core.repositories.internal;

import java.util.ArrayList;
import java.util.List;

import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.utils.NonNull;

/**
 * A repository read from repositories.xml, with the component types it holds.
 */
class ComponentRepository implements IComponentRepository {

	private final String name;
	private final String url;
	private final String localPath;
	private final boolean readOnly;
	private final List<ComponentReference> components = new ArrayList<>();

	/**
	 * @param name the display name
	 * @param url the URL
	 * @param localPath the folder's absolute path, without a trailing separator
	 * @param readOnly whether nothing may be written into it
	 */
	ComponentRepository(@NonNull String name, @NonNull String url, @NonNull String localPath, boolean readOnly) {
		this.name = name;
		this.url = url;
		this.localPath = localPath;
		this.readOnly = readOnly;
	}

	/**
	 * @return the component types of the repository, in file order (filled while loading)
	 */
	@NonNull
	List<ComponentReference> getComponents() {
		return components;
	}

	@Override
	public String getLocalPath() {
		return localPath;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}
}
