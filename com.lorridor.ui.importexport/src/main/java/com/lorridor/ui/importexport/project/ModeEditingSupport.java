/*
 * Lets the mode column of the import table be edited with a combo box that lists the row's
 * getAllModes labels. The editor's value is the combo index from getModeIndex. A chosen index is
 * written back through setModeIndex, then the row is redrawn and the wizard page's checkOKstatus
 * is called.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.ui.editors.ComboBoxCellEditorAdvanced;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Table;

class ModeEditingSupport extends EditingSupport {

	private Table table;
	private ImportComponentsWizardPage importComponentsWizardPage;

	public ModeEditingSupport(final ColumnViewer viewer, final Table table, final ImportComponentsWizardPage importComponentsWizardPage) {
		 super(viewer);
		 this.table = table;
		 this.importComponentsWizardPage = importComponentsWizardPage;
	}

	@Override
	protected boolean canEdit(final Object element) {
	  if(element instanceof ImportedObject) {
	    // With an old-format project, only the project row itself can be edited.
	    if (((ImportedObject) element).isProject == false && importComponentsWizardPage.isProjectOldFormat == true) {
	    	return false;
	    } else {
	    	return true;
	    }
	  } else {
		  return false;
	  }
	}

	@Override
	protected CellEditor getCellEditor(final Object element) {
		ComboBoxCellEditorAdvanced comboBoxCellEditor = null;
		if (element instanceof ImportedObject) {
		  // A new editor is built for each edit, filled with the labels for this row's kind and
		  // preset to its current index.
		  comboBoxCellEditor = new ComboBoxCellEditorAdvanced(table, ((ImportedObject) element).getAllModes(), null, 4);
		  comboBoxCellEditor.setValue(getValue(element));
		  return comboBoxCellEditor;
	  } else {
		  return null;
	  }
	}

	@Override
	protected Object getValue(final Object element) {
		if (element instanceof ImportedObject) {
			return new Integer(((ImportedObject) element).getModeIndex());
		} else {
			return null;
		}
	}

	@Override
	protected void setValue(final Object element, final Object value) {
	    if(element instanceof ImportedObject) {
	       ((ImportedObject) element).setModeIndex((Integer) value);
	    }
	    // Refreshes the whole row, so its text, icon and colors are recomputed for the new mode.
	    this.getViewer().update(element, null);
	    // Called after the row is refreshed, so the page sees the new mode.
	    importComponentsWizardPage.checkOKstatus();
	}
}
