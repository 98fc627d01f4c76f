/* Stand-in for the IDE core (stubs/): the repositories listed in <system dir>/repositories.xml. */
package com.lorridor.core.repositories.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

import com.lorridor.configuration.PEConfiguration;
import com.lorridor.configuration.debug.PEDebug;
import com.lorridor.configuration.repositories.ComponentRepositoriesConfiguration;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.core.repositories.IComponentRepositoryCenter;
import com.lorridor.debug.Logging;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

/**
 * Reads the repositories and their component types from {@code <system dir>/repositories.xml},
 * again whenever the system directory or the file changes. An unset system directory or a missing
 * file gives no repositories. The references of a component stay the same instances until the
 * file changes.
 */
public class ComponentRepositoryCenter implements IComponentRepositoryCenter {

	private static final ComponentRepositoryCenter DEFAULT = new ComponentRepositoryCenter();

	private static final String FILE_NAME = "repositories.xml"; //$NON-NLS-1$
	private static final String LOG_SOURCE = "com.lorridor.core"; //$NON-NLS-1$

	private String loadedDirectory;
	private long loadedModified;
	private long loadedLength;
	private List<ComponentRepository> repositories = Collections.emptyList();

	/**
	 * @return the repository center
	 */
	@NonNull
	public static ComponentRepositoryCenter getDefault() {
		return DEFAULT;
	}

	@Override
	public Collection<IComponentRepository> getRepositories() {
		return new ArrayList<>(current());
	}

	@Override
	@Nullable
	public IComponentRepository findRepositoryByUrl(@Nullable String url) {
		return find(current(), url);
	}

	@Override
	@Nullable
	public IComponentReference findAnyComponentRef(@Nullable String url, @NonNull String type, @Nullable String uuid) {
		List<ComponentRepository> all = current();
		ComponentRepository preferred = find(all, url);
		if (preferred != null) {
			for (ComponentReference reference : preferred.getComponents()) {
				if (matches(reference, type, uuid)) {
					return reference;
				}
			}
		}
		for (ComponentRepository repository : all) {
			if (repository != preferred) {
				for (ComponentReference reference : repository.getComponents()) {
					if (matches(reference, type, uuid)) {
						return reference;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Collection<IComponentReference> findComponentReferences(@Nullable String url, @Nullable String version,
			@NonNull String type, @Nullable String uuid, int kind) {
		List<ComponentRepository> all = current();
		ComponentRepository named = find(all, url);
		List<ComponentRepository> searched = (named != null) ? Collections.singletonList(named) : all;
		List<IComponentReference> result = new ArrayList<>();
		for (ComponentRepository repository : searched) {
			for (ComponentReference reference : repository.getComponents()) {
				boolean kindMatches = (kind == 1) ? reference.isCpu() : (kind != 2 || !reference.isCpu());
				if (kindMatches && matches(reference, type, uuid)) {
					result.add(reference);
				}
			}
		}
		return result;
	}

	/**
	 * The stand-in has no listeners: the event is only logged.
	 */
	@Override
	public void fireComponentChangeEvent(@NonNull IComponentRepository repository,
			@NonNull ComponentRepositoriesConfiguration.RepositoryChangeType type, @Nullable String path) {
		Logging.logConsole(UtilsText.format("Component repository {0} changed ({1}): {2}", //$NON-NLS-1$
				repository.getURL(), type, UtilsText.safeString(path)), LOG_SOURCE);
	}

	/**
	 * Creates a reference without a header; a URL no repository has gets a detached read-only
	 * repository of that URL with no folder.
	 *
	 * @param url the repository's URL
	 * @param type the type's name
	 * @param uuid the type's UUID
	 * @param isCpu whether the type is a CPU
	 * @return the reference
	 */
	@NonNull
	public IComponentReference createUnsupportedReference(@Nullable String url, @Nullable String type,
			@Nullable String uuid, boolean isCpu) {
		ComponentRepository repository = find(current(), url);
		if (repository == null) {
			String safeUrl = UtilsText.safeString(url);
			repository = new ComponentRepository(safeUrl, safeUrl, "", true); //$NON-NLS-1$
		}
		return new ComponentReference(repository, UtilsText.safeString(type), UtilsText.safeString(uuid), isCpu, false);
	}

	/**
	 * @return the repositories of the current file, reading it again when it or the system
	 *         directory changed
	 */
	@NonNull
	private synchronized List<ComponentRepository> current() {
		String directory = PEConfiguration.getSystemDirectory();
		File file = directory.isEmpty() ? null : new File(directory, FILE_NAME);
		long modified = (file == null) ? 0 : file.lastModified();
		long length = (file == null) ? 0 : file.length();
		if (!directory.equals(loadedDirectory) || modified != loadedModified || length != loadedLength) {
			repositories = load(directory, file);
			loadedDirectory = directory;
			loadedModified = modified;
			loadedLength = length;
		}
		return repositories;
	}

	/**
	 * @param directory the system directory
	 * @param file repositories.xml, or null
	 * @return the repositories the file lists; none when it is missing or can't be read. A
	 *         Repository without a URL or a Path, and a Component without a Type, are skipped.
	 */
	@NonNull
	private static List<ComponentRepository> load(@NonNull String directory, @Nullable File file) {
		if (file == null || !file.isFile()) {
			return Collections.emptyList();
		}
		Element root;
		try {
			root = PExProjectTemplate.newSafeBuilder().build(file).getRootElement();
		} catch (JDOMException | IOException e) {
			System.err.println("Cannot read " + file + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			PEDebug.printStackTraceForDebug(e);
			return Collections.emptyList();
		}
		List<ComponentRepository> result = new ArrayList<>();
		for (Object repositoryChild : root.getChildren("Repository")) { //$NON-NLS-1$
			Element repositoryElement = (Element) repositoryChild;
			String url = repositoryElement.getAttributeValue("URL"); //$NON-NLS-1$
			String path = repositoryElement.getAttributeValue("Path"); //$NON-NLS-1$
			if (UtilsText.isEmpty(url) || UtilsText.isEmpty(path)) {
				continue;
			}
			File folder = new File(path);
			if (!folder.isAbsolute()) {
				folder = new File(directory, path);
			}
			String name = repositoryElement.getAttributeValue("Name", url); //$NON-NLS-1$
			boolean readOnly = Boolean.parseBoolean(repositoryElement.getAttributeValue("ReadOnly")); //$NON-NLS-1$
			ComponentRepository repository = new ComponentRepository(name, url,
					folder.getAbsoluteFile().toPath().normalize().toString(), readOnly);
			for (Object componentChild : repositoryElement.getChildren("Component")) { //$NON-NLS-1$
				Element componentElement = (Element) componentChild;
				String type = componentElement.getAttributeValue("Type"); //$NON-NLS-1$
				if (UtilsText.isEmpty(type)) {
					continue;
				}
				String uuid = UtilsText.safeString(componentElement.getAttributeValue("UUID")); //$NON-NLS-1$
				boolean cpu = Boolean.parseBoolean(componentElement.getAttributeValue("CPU")); //$NON-NLS-1$
				repository.getComponents().add(new ComponentReference(repository, type, uuid, cpu, true));
			}
			result.add(repository);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * @return the first repository with the URL, or null
	 */
	@Nullable
	private static ComponentRepository find(@NonNull List<ComponentRepository> all, @Nullable String url) {
		if (url != null) {
			for (ComponentRepository repository : all) {
				if (repository.getURL().equals(url)) {
					return repository;
				}
			}
		}
		return null;
	}

	/**
	 * @return true when the type names are equal, and the UUIDs too when both are non-empty
	 */
	private static boolean matches(@NonNull ComponentReference reference, @Nullable String type,
			@Nullable String uuid) {
		return reference.getType().equals(type)
				&& (UtilsText.isEmpty(uuid) || reference.getUUID().isEmpty() || reference.getUUID().equals(uuid));
	}
}
