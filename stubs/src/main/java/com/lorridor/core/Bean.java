/* Stand-in for the IDE core (stubs/): a component of a project. */
package com.lorridor.core;

import com.lorridor.core.items.InspItem;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.core.repositories.IComponentRepository;
import com.lorridor.utils.Nullable;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * A component: its type comes from a repository, its settings are Properties/Property
 * (ItemSymbol, Value), its options are the attributes of Options, and the components it inherits
 * are the Bean elements under InheritedComponents.
 */
public class Bean extends Comp {

	Bean(ProjectPE project, Element element) {
		super(project, element, "Name"); //$NON-NLS-1$
		IComponentReference reference = getComponentReference();
		header = reference == null ? null : (BeanHeader) reference.getComponentHeader();
	}

	/** @return the component's type in its repository, or in any; null when none holds it */
	@Nullable
	public IComponentReference getComponentReference() {
		return PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().findAnyComponentRef(
				element.getChildTextTrim("Repository"), getType(), element.getChildTextTrim("ComponentUUID")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the repository named by the component's Repository URL, or null */
	@Nullable
	public IComponentRepository getComponentRepository() {
		return PEApi.getPEApplicationNonNull().getComponentRepositoryCenter().findRepositoryByUrl(
				element.getChildTextTrim("Repository")); //$NON-NLS-1$
	}

	/** @return the option's value, or null when the component doesn't have it */
	@Nullable
	public String getOptionsEntryString(String option) {
		Element options = element.getChild("Options"); //$NON-NLS-1$
		return options == null ? null : options.getAttributeValue(option);
	}

	/** @return the components this one inherits */
	public Collection<Bean> getInheritedBeans() {
		Collection<Bean> result = new ArrayList<>();
		Element inherited = element.getChild("InheritedComponents"); //$NON-NLS-1$
		if (inherited != null) {
			for (Object child : inherited.getChildren("Bean")) { //$NON-NLS-1$
				result.add(new Bean(project, (Element) child));
			}
		}
		return result;
	}

	/** @return the property with that symbol, or null */
	@Nullable
	public InspItem findBySymbol(String symbol) {
		Element property = findProperty(symbol);
		return property == null ? null : new InspItem(property);
	}
}
