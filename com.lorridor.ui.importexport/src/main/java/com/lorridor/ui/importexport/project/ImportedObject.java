/*
 * Holds one row of the import table: a component, file or project from the imported data, the
 * existing item it maps onto, and the chosen import mode. The mode is an int whose meaning depends
 * on the row kind (isProject, isFile). The methods translate it to and from the localized labels
 * and the combo index of the mode editor. getAllModes lists the labels in index order,
 * getModeIndex and setModeIndex convert between index and mode, and getModeSting and
 * setMode(String) convert between mode and label.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.core.BeanHeader;
import com.lorridor.core.Comp;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

import java.io.ByteArrayInputStream;

import org.jdom.Element;

public class ImportedObject {

	/**
	 * Component modes use 0 to 3, file modes use 0 to 2 by reusing 1 and 2, and project modes use
	 * 4 and 5; for components and files the mode equals the combo index.
	 */
	public static final int MODE_IGNORE = 0;

	public static final int MODE_ADD_NEW_KEEP_EXISTING = 1;
	public static final int MODE_FILE_REPLACE = 1;

	public static final int MODE_ADD_NEW_DISABLE_EXISTING = 2;
	public static final int MODE_FILE_OPEN = 2;
	
	public static final int MODE_REPLACE_SETTINGS = 3;
	
	public static final int MODE_PRJ_IMPORT = 4;
	public static final int MODE_PRJ_REPLACE = 5;

	/**
	 * Labels for each mode, read once; setMode(String) compares a chosen label with these to find
	 * the mode.
	 */
	private final static @NonNull String IGNORE = UtilsText
			.safeString(Messages.ImportedObject_Ignore);
	private final static @NonNull String IGNORE_SAME = UtilsText
			.safeString(Messages.ImportedObject_IgnoreSame);
	private final static @NonNull String ADD_NEW = UtilsText
			.safeString(Messages.ImportedObject_AddNew);
	private final static @NonNull String ADD_NEW_KEEP_EXISTING = UtilsText
			.safeString(Messages.ImportedObject_AddNewKeepExisting);
	private final static @NonNull String ADD_NEW_DISABLE_EXISTING = UtilsText
			.safeString(Messages.ImportedObject_AddNewDisableExisting);	
	private final static @NonNull String REPLACE_SETTINGS = UtilsText
			.safeString(Messages.ImportedObject_ReplaceSettings);
	private final static @NonNull String REPLACE = UtilsText
			.safeString(Messages.ImportedObject_FileReplace);
	private final static @NonNull String FILE_OPEN_ONLY = UtilsText
			.safeString(Messages.ImportedObject_FileOpenOnly);	
	private final static @NonNull String PROJECT_IMPORT_ALL = UtilsText
			.safeString(Messages.ImportedObject_ProjectImportAllComponents);
	private final static @NonNull String PROJECT_REPLACE = UtilsText
			.safeString(Messages.ImportedObject_ProjectReplaceExistingProject);

	public Element content;
	public String label;
	public @NonNull String type = ""; // configuration
	public String name;
	public @NonNull String componentUUID = "";
	@NonNull
	public String repositoryUrl = "";
	public int compID = -1;
	public int newCompID = -1;
	public Comp comp; // existing comp
	public int mode;
	public boolean include;
	/**
	 * Null marks a component the import cannot handle, and the table then shows a warning for it.
	 */
	public @Nullable BeanHeader header;
	public boolean isCpu;
	public boolean isConfiguration;
	public boolean isProject = false;
	public boolean isOld = false;
	public boolean isFile = false;
	public boolean isExistingFile = false;
	public boolean isBinaryFile = false;
	public boolean isSameContent = false;
	public @Nullable ByteArrayInputStream contentStream = null; // binary files
	
	public String getModeSting() {
		switch (mode) {
		case ImportedObject.MODE_IGNORE:
			// Files whose content equals the existing one show the same-content variant of the
			// ignore label.
			return isSameContent == true ? IGNORE_SAME : IGNORE;
		// Value 1 means replace or add new for files, depending on whether the file exists; for
		// components it means add new, shown as keep existing only when there is an existing comp.
		case ImportedObject.MODE_ADD_NEW_KEEP_EXISTING:
			if (isFile) {
				return isExistingFile ? REPLACE : ADD_NEW;				
			} else {
				return comp == null ? ADD_NEW : ADD_NEW_KEEP_EXISTING;
			}
		// Value 2 means open only for files and add new with disable existing for components.
		case ImportedObject.MODE_FILE_OPEN:			
			if (isFile) {
				return FILE_OPEN_ONLY;				
			} else {
				return ADD_NEW_DISABLE_EXISTING;
			}
		case ImportedObject.MODE_REPLACE_SETTINGS:
			return REPLACE_SETTINGS;
		case ImportedObject.MODE_PRJ_IMPORT:
			return PROJECT_IMPORT_ALL;
		case ImportedObject.MODE_PRJ_REPLACE:
			return PROJECT_REPLACE;
		default:
			return IGNORE;

		}
	}

	public String[] getAllModes() {
		if (isProject == false) {
			if (isFile) { //files
				if (isExistingFile) {
					// The array order is the combo index: for files, Ignore=0, Replace or Add
					// new=1, Open only=2, which equal the file mode values.
					return new String[] { isSameContent == true ? IGNORE_SAME : IGNORE,
							REPLACE, FILE_OPEN_ONLY };

				} else {
					return new String[] { isSameContent == true ? IGNORE_SAME : IGNORE,							
						ADD_NEW, FILE_OPEN_ONLY };
				}

			} else { //components
				if (comp == null) {
					// Without an existing comp, only ignore or add new can be chosen; index 1 is
					// MODE_ADD_NEW_KEEP_EXISTING, whose label then reads add new.
					return new String[] { IGNORE, ADD_NEW };
				} else {
					return new String[] { IGNORE, ADD_NEW_KEEP_EXISTING,
							ADD_NEW_DISABLE_EXISTING, REPLACE_SETTINGS};
				}
			}
		} else {
			// Project indexes 0 and 1 map to modes 4 and 5.
			return new String[] { PROJECT_IMPORT_ALL, PROJECT_REPLACE };
		}
	}

	public void setMode(final String value) {
		// Maps a label back to its mode; ADD_NEW gives 1, which for files is MODE_FILE_REPLACE. An
		// unknown label trips the assertion only when assertions are enabled; otherwise the mode
		// stays as it was.
		if (REPLACE_SETTINGS.equals(value)) {
			mode = ImportedObject.MODE_REPLACE_SETTINGS;
		} else if (REPLACE.equals(value)) {
			mode = ImportedObject.MODE_FILE_REPLACE;
		} else if (IGNORE.equals(value)) {
			mode = ImportedObject.MODE_IGNORE;
		} else if (IGNORE_SAME.equals(value)) {
			mode = ImportedObject.MODE_IGNORE;
		} else if (ADD_NEW.equals(value) || ADD_NEW_KEEP_EXISTING.equals(value)) {
			mode = ImportedObject.MODE_ADD_NEW_KEEP_EXISTING;			
		} else if (ADD_NEW_DISABLE_EXISTING.equals(value)) {
			mode = ImportedObject.MODE_ADD_NEW_DISABLE_EXISTING;
		} else if (PROJECT_IMPORT_ALL.equals(value)) {
			mode = ImportedObject.MODE_PRJ_IMPORT;
		} else if (PROJECT_REPLACE.equals(value)) {
			mode = ImportedObject.MODE_PRJ_REPLACE;
		} else if (FILE_OPEN_ONLY.equals(value)) {
			mode = ImportedObject.MODE_FILE_OPEN;
		}
		else {
			assert false : Messages.ImportedObject_Assert_InvalidModeString;
		}
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	public int getModeIndex() {
		// Component and file modes are their own index, and project modes are shifted down by
		// MODE_PRJ_IMPORT, so MODE_PRJ_REPLACE (5) gives 1; any other value gives 0.
		if (mode == MODE_IGNORE 
				|| mode == MODE_ADD_NEW_KEEP_EXISTING 
				|| mode == MODE_ADD_NEW_DISABLE_EXISTING
				|| mode == MODE_REPLACE_SETTINGS) {
			return mode;
		} else if (mode == MODE_PRJ_IMPORT || mode == MODE_PRJ_REPLACE) {
			return mode - MODE_PRJ_IMPORT;
		} else {
			return 0;
		}
	}

	public void setModeIndex(final Integer value) {
		// This is the inverse of getModeIndex: non-project rows store the index as the mode, and
		// projects add MODE_PRJ_IMPORT, so index 1 gives 5.
		if (isProject == false) {
			setMode(value.intValue());
		} else {
			setMode(value.intValue() + MODE_PRJ_IMPORT);
		}
	}

}
