/* Stand-in for the IDE core (stubs/): the active CPU's peripherals and registers. */
package com.lorridor.core;

import com.lorridor.core.PEinterface.IPEProject;
import com.lorridor.core.db.IBunchOfRegisters;
import com.lorridor.core.db.ICPUPeripheral;
import com.lorridor.core.db.ICPURegister;
import com.lorridor.core.db.ICpuHWProxy;
import com.lorridor.utils.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Reads the Peripheral elements (Name, Id) of the active CPU and their Register elements (Name,
 * Address, Width, InitValue, Hint). A bean allocates a peripheral when one of its property values
 * is the peripheral's name.
 */
class CpuHWProxy implements ICpuHWProxy {

	private final ProjectPE project;

	CpuHWProxy(ProjectPE project) {
		this.project = project;
	}

	/** @return the active CPU's peripherals, as seen from the bean when one is given */
	private List<Peripheral> peripherals(@Nullable Bean bean) {
		List<Peripheral> peripherals = new ArrayList<>();
		CPU cpu = project.getActiveCpu();
		if (cpu != null) {
			for (Object child : cpu.element.getChildren("Peripheral")) { //$NON-NLS-1$
				peripherals.add(new Peripheral((Element) child, bean));
			}
		}
		return peripherals;
	}

	@Nullable
	private Peripheral find(@Nullable String name) {
		for (Peripheral peripheral : peripherals(null)) {
			if (peripheral.getName().equals(name)) {
				return peripheral;
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String getConfigRegsPeriphery() {
		for (Peripheral peripheral : peripherals(null)) {
			if ("CPU".equals(peripheral.getId())) { //$NON-NLS-1$
				return peripheral.getName();
			}
		}
		return null;
	}

	@Override
	@Nullable
	public ICPUPeripheral getPeripheryAllocatedByBean(Bean bean) {
		for (Peripheral peripheral : peripherals(bean)) {
			if (peripheral.allocatedByItems().length > 0) {
				return peripheral;
			}
		}
		return null;
	}

	@Override
	@Nullable
	public String[] getPeripheralsForInitialization() {
		if (project.getActiveCpu() == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (Peripheral peripheral : peripherals(null)) {
			names.add(peripheral.getName());
		}
		return names.toArray(new String[0]);
	}

	@Override
	@Nullable
	public List<String> getPeripheralRegisters(IPEProject pe, String name) {
		Peripheral peripheral = find(name);
		if (peripheral == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (ICPURegister register : peripheral.registers()) {
			names.add(register.getName());
		}
		return names;
	}

	@Override
	@Nullable
	public Collection<IBunchOfRegisters> getCompAndPripheralInitializationRegisters(IPEProject pe, Comp component,
			@Nullable String name) {
		Peripheral peripheral = find(name);
		if (peripheral == null || peripheral.registers().isEmpty()) {
			return null;
		}
		List<ICPURegister> registers = peripheral.registers();
		Collection<IBunchOfRegisters> bunches = new ArrayList<>();
		bunches.add(() -> registers);
		return bunches;
	}

	@Override
	@Nullable
	public String getPeripheryForComponent(Comp component) {
		if (component instanceof CPU) {
			return getConfigRegsPeriphery();
		}
		ICPUPeripheral peripheral = component instanceof Bean ? getPeripheryAllocatedByBean((Bean) component) : null;
		return peripheral == null ? null : peripheral.getName();
	}

	@Override
	public Collection<ICPUPeripheral> getPeripheries(int kind) {
		return new ArrayList<>(peripherals(null));
	}

	/** A Peripheral element; equal to any other for the same project and name. */
	private final class Peripheral implements ICPUPeripheral {

		private final Element element;

		@Nullable
		private final Bean bean;

		Peripheral(Element element, @Nullable Bean bean) {
			this.element = element;
			this.bean = bean;
		}

		@Override
		public String getName() {
			return element.getAttributeValue("Name"); //$NON-NLS-1$
		}

		@Override
		public String getId() {
			return element.getAttributeValue("Id"); //$NON-NLS-1$
		}

		@Override
		public IPEProject getProject() {
			return project;
		}

		@Override
		@Nullable
		public String[] allocatedByItems() {
			if (bean == null) {
				return null;
			}
			List<String> symbols = new ArrayList<>();
			Element properties = bean.element.getChild("Properties"); //$NON-NLS-1$
			if (properties != null) {
				for (Object child : properties.getChildren("Property")) { //$NON-NLS-1$
					if (getName().equals(((Element) child).getChildTextTrim("Value"))) { //$NON-NLS-1$
						symbols.add(((Element) child).getChildTextTrim("ItemSymbol")); //$NON-NLS-1$
					}
				}
			}
			return symbols.toArray(new String[0]);
		}

		List<ICPURegister> registers() {
			List<ICPURegister> registers = new ArrayList<>();
			for (Object child : element.getChildren("Register")) { //$NON-NLS-1$
				registers.add(new Register((Element) child));
			}
			return registers;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Peripheral && ((Peripheral) obj).getProject() == project
					&& getName().equals(((Peripheral) obj).getName());
		}

		@Override
		public int hashCode() {
			return getName().hashCode();
		}
	}

	/** A Register element. */
	private static final class Register implements ICPURegister {

		private final Element element;

		Register(Element element) {
			this.element = element;
		}

		@Override
		public String getName() {
			return element.getAttributeValue("Name"); //$NON-NLS-1$
		}

		@Override
		public Long getAddress() {
			return Long.decode(element.getAttributeValue("Address")); //$NON-NLS-1$
		}

		@Override
		public int getWidth() {
			return Integer.parseInt(element.getAttributeValue("Width")); //$NON-NLS-1$
		}

		@Override
		public Long getInitValue() {
			return Long.decode(element.getAttributeValue("InitValue")); //$NON-NLS-1$
		}

		@Override
		public String getHint() {
			return element.getAttributeValue("Hint", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
