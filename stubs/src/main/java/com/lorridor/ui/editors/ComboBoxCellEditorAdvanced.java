/* Stand-in for the IDE core (stubs/): a combo box cell editor with a tooltip. */
package com.lorridor.ui.editors;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * A {@link ComboBoxCellEditor} whose control can show a tooltip.
 */
public class ComboBoxCellEditorAdvanced extends ComboBoxCellEditor {

	/**
	 * @param parent the parent control
	 * @param items the choices
	 * @param toolTip the control's tooltip, or null for none
	 * @param style the SWT style of the combo
	 */
	public ComboBoxCellEditorAdvanced(@NonNull Composite parent, @NonNull String[] items, @Nullable String toolTip,
			int style) {
		super(parent, items, style);
		if (toolTip != null) {
			getControl().setToolTipText(toolTip);
		}
	}
}
