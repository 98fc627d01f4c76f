/* Stand-in for the IDE core (stubs/): a component type of a repository. */
package com.lorridor.core.repositories.internal;

import java.util.Objects;

import com.lorridor.core.BeanHeader;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * A component type of a repository, or an unsupported one (a type the repository doesn't hold).
 * References are equal when repository URL, type, UUID and support are equal.
 */
class ComponentReference implements IComponentReference {

	private final ComponentRepository repository;
	private final String type;
	private final String uuid;
	private final boolean cpu;
	private final boolean supported;
	private BeanHeader header;

	/**
	 * @param repository the repository
	 * @param type the type's name
	 * @param uuid the type's UUID, "" for none
	 * @param cpu whether the type is a CPU
	 * @param supported false for a reference without a header
	 */
	ComponentReference(@NonNull ComponentRepository repository, @NonNull String type, @NonNull String uuid,
			boolean cpu, boolean supported) {
		this.repository = repository;
		this.type = type;
		this.uuid = uuid;
		this.cpu = cpu;
		this.supported = supported;
	}

	/**
	 * @return the type's header, created on the first call; null for an unsupported reference
	 */
	@Override
	@Nullable
	public synchronized Object getComponentHeader() {
		if (supported && header == null) {
			header = new BeanHeader(this);
		}
		return header;
	}

	@Override
	public IComponentRepository getRepository() {
		return repository;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public boolean isCpu() {
		return cpu;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ComponentReference)) {
			return false;
		}
		ComponentReference other = (ComponentReference) obj;
		return supported == other.supported && repository.getURL().equals(other.repository.getURL())
				&& type.equals(other.type) && uuid.equals(other.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repository.getURL(), type, uuid, Boolean.valueOf(supported));
	}
}
