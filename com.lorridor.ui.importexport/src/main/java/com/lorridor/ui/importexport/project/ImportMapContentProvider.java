/*
 * Supplies and draws the rows of a three-column import table, where each row is an ImportedObject
 * from the list given to setItems and returned by getElements. Column 0 shows the imported item's
 * label and an icon for its kind. Column 1 shows the chosen import mode as text and icon, and
 * column 2 shows the existing component, project or file the item maps onto. getForeground grays
 * ignored, old or disabled entries, and the tooltip lists the modes a row offers. update fills
 * each ViewerCell by calling the text, image and color methods with the cell's column index.
 */
package com.lorridor.ui.importexport.project;

import com.lorridor.core.Bean;
import com.lorridor.core.BeanHeader;
import com.lorridor.core.CPU;
import com.lorridor.core.Configuration;
import com.lorridor.core.SharedPEImages;
import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.ui.importexport.Activator;
import com.lorridor.ui.importexport.Messages;
import com.lorridor.ui.swt.UtilsImage;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;
import com.lorridor.utils.text.UtilsText;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ImportMapContentProvider extends ColumnLabelProvider
		implements IStructuredContentProvider, ITableLabelProvider, ITableColorProvider {

	/**
	 * Prefix of the text for unknown elements or columns; for example, column 3 gives "?? 3".
	 */
	private final static @NonNull String STRING_UNDEF = "?? ";

	/**
	 * Set by setItems and read by getElements on each call; the list reference is kept, not
	 * copied, so later changes to the list show in the next getElements result.
	 */
	private ArrayList<ImportedObject> importedItems;

	/**
	 * Mode icons of column 1, taken from the workbench's shared images; IMAGE_WARN also marks
	 * unsupported components in column 0 and in the tooltip.
	 */
	private final static @Nullable Image IMAGE_APPLY = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_TOOL_FORWARD);
	private final static @Nullable Image IMAGE_ADD_NEW = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_TOOL_NEW_WIZARD);
	private final static @Nullable Image IMAGE_IGNORE = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_TOOL_DELETE_DISABLED);
	private final static @Nullable Image IMAGE_WARN = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
	private final static @Nullable Image IMAGE_OPEN = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_OBJ_FOLDER);
	/**
	 * Public icon for project rows, created once from the plug-in's own icon file.
	 */
	public final static @Nullable Image ICON_PE = Activator.getImageDescriptor("icons/pe.gif").createImage();

	/**
	 * Foreground for ignored, old or disabled entries; getBackground never sets a color, so
	 * backgrounds stay at the table default.
	 */
	private final static @NonNull Color COLOR_GRAY = new Color(null, 128, 128, 128);

	/** The bordered bean images of column 0, built once per image descriptor and shared like ICON_PE. */
	private final static @NonNull HashMap<ImageDescriptor, Image> BEAN_IMAGES = new HashMap<>();

	@Override
	public void dispose() {
		// intentionally empty
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// intentionally empty
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// Before setItems is called there is no list, and null is returned.
		if (importedItems != null) {
			return importedItems.toArray();
		} else {
			return null;
		}
	}

	@Override
	public void addListener(final ILabelProviderListener listener) {
		// intentionally empty
	}

	@Override
	public boolean isLabelProperty(final Object element, final String property) {
		return false;
	}

	@Override
	public void removeListener(final ILabelProviderListener listener) {
		// intentionally empty
	}

	@Override
	public Image getColumnImage(final Object element, final int columnIndex) {
		if (element instanceof ImportedObject) {
			final ImportedObject obj = (ImportedObject) element;
			// Column 0 shows the kind of item; the "Configuration" type is tested first, then
			// project, then file, then bean header, and a component without a header gets the
			// warning icon.
			if (columnIndex == 0) {
				if ("Configuration".equals(obj.type)) {
					return SharedPEImages.getPEImage("configuration.gif");
				} else if (obj.isProject) {
					return ICON_PE;
				} else if (obj.isFile) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
				} else if (obj.header != null) {
					ImageDescriptor desc = null;
					final BeanHeader header = obj.header;
					// Without a component reference there is no descriptor, and the cell gets no
					// image.
					if (header != null && header.componentReference != null) {
						desc = SharedPEImages.getBeanImageDescriptor(header.componentReference);
					}
					if (desc != null) {
						// The bean image is drawn as a bottom-left overlay on a blank image of the
						// same size, then bordered for the table. It is built once per descriptor;
						// the images it is built from are disposed at once.
						Image bordered = BEAN_IMAGES.get(desc);
						if (bordered != null) {
							return bordered;
						}
						final Image image = desc.createImage();
						final Image newImg = new Image(PlatformUI.getWorkbench().getDisplay(), image.getImageData().width,
								image.getImageData().height);
						image.dispose();
						final DecorationOverlayIcon decoratedImage = new DecorationOverlayIcon(newImg, desc,
								IDecoration.BOTTOM_LEFT);
						bordered = UtilsImage.addBorderForTable(decoratedImage.createImage());
						newImg.dispose();
						BEAN_IMAGES.put(desc, bordered);
						return bordered;
					} else {
						return null;
					}
				} else {
					return IMAGE_WARN;
				}
			} else if (columnIndex == 1) {
				// Mode values overlap (1 and 2 mean other modes for files than for components), so
				// file rows and other rows use separate switches.
				if (obj.isFile == false) {
					switch (obj.mode) {
					case ImportedObject.MODE_IGNORE:
						return IMAGE_IGNORE;
					case ImportedObject.MODE_ADD_NEW_KEEP_EXISTING:
						if (obj.isFile) {
							return IMAGE_OPEN;
						} else {
							return IMAGE_ADD_NEW;
						}
					case ImportedObject.MODE_ADD_NEW_DISABLE_EXISTING:
						if (obj.isFile && obj.isExistingFile) {
							return IMAGE_APPLY;
						}
						return IMAGE_ADD_NEW;
					case ImportedObject.MODE_REPLACE_SETTINGS:
						return IMAGE_APPLY;
					case ImportedObject.MODE_PRJ_IMPORT:
						return IMAGE_ADD_NEW;
					// Replacing an existing project is shown with the warning icon.
					case ImportedObject.MODE_PRJ_REPLACE:
						return IMAGE_WARN;
					default:
						return IMAGE_IGNORE;
					}
				} else {
					switch (obj.mode) {
					// For a file, value 1 means replace when the file exists and add new
					// otherwise, matching the text from getModeSting.
					case ImportedObject.MODE_FILE_REPLACE:
						if (obj.isExistingFile) {
							return IMAGE_APPLY;
						} else {
							return IMAGE_ADD_NEW;
						}
					case ImportedObject.MODE_FILE_OPEN:
						return IMAGE_OPEN;
					case ImportedObject.MODE_IGNORE:
						return IMAGE_IGNORE;
					default:
						return IMAGE_IGNORE;
					}
				}
			} else if (columnIndex == 2) {
				// Column 2 shows the import target, either the existing component or the file;
				// rows with neither get no image.
				if (obj.comp != null) {
					if (obj.comp instanceof Configuration) {
						return SharedPEImages.getPEImage("configuration.gif");
					} else {
						final BeanHeader header = obj.comp.header;
						if (header != null) {
							final IComponentReference componentReference = obj.comp.header
									.getComponentReference();
							if (componentReference != null) {
								final Image image = SharedPEImages.getBeanImage(componentReference);
								// The border is added on every call here; unlike column 0, no
								// cache is used.
								return UtilsImage.addBorderForTable(image);
							}
						}
					}
				} else if (obj.isFile) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
				}
			}
		}
		return null;
	}

	@Override
	public String getColumnText(final Object element, final int columnIndex) {

		if (element instanceof ImportedObject) {
			final ImportedObject obj = (ImportedObject) element;
			if (columnIndex == 0) {
				return obj.label;
			} else if (columnIndex == 1) {
				// The mode text is one of the labels that the mode combo box offers for this row.
				return obj.getModeSting();
			} else if (columnIndex == 2) {
				if (obj.comp != null) {
					// CPUs show name:variant and fall back to the type when the variant is empty;
					// for example, a CPU named Cpu with no variant and type X gives "Cpu:X".
					if (obj.comp instanceof CPU) {
						String variant = ((CPU) obj.comp).getCpuVariant();
						if (UtilsText.isEmpty(variant)) {
							variant = obj.comp.getType();
						}
						return obj.comp.getName() + ":" + variant;
					} else if (obj.comp instanceof Bean) {
						return obj.comp.getName() + ":" + obj.comp.getType();
					} else {
						return obj.comp.getName();
					}
				} else if (obj.isProject) {
					return obj.name;
				} else if (obj.isFile) {
					return obj.name;
				} else {
					return "";
				}
			}
		}
		// Reached for elements that are not ImportedObject and for any column past 2.
		return STRING_UNDEF + String.valueOf(columnIndex);
	}

	/**
	 * Stores the list that getElements returns; the list is not copied.
	 */
	public void setItems(final ArrayList<ImportedObject> itemsList) {
		this.importedItems = itemsList;
	}

	@Override
	public Color getForeground(final Object element, final int columnIndex) {
		if (element instanceof ImportedObject) {
			final ImportedObject obj = (ImportedObject) element;
			if (columnIndex == 0) {
				// Column 0 is grayed only when the row is ignored.
				if (obj.mode == ImportedObject.MODE_IGNORE) {
					return COLOR_GRAY;
				}
			} else if (columnIndex == 1) {
				// The mode column is grayed for old rows that are not projects.
				if (obj.isOld && obj.isProject == false) {
					return COLOR_GRAY;
				}
			} else if (columnIndex == 2) {
				// MODE_FILE_OPEN shares value 2 with MODE_ADD_NEW_DISABLE_EXISTING, so this also
				// grays the target of a component that is set to be disabled; an existing
				// component that is already disabled is grayed below.
				if (obj.mode == ImportedObject.MODE_FILE_OPEN) {
					return COLOR_GRAY;
				}
				if (obj.comp != null) {
					if (obj.comp.isComponentEnabled() == false) {
						return COLOR_GRAY;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Color getBackground(final Object element, final int columnIndex) {
		return null;
	}

	@Override
	public String getToolTipText(final Object element) {
		if (element instanceof ImportedObject) {
			final ImportedObject obj = (ImportedObject) element;
			String hint = "";
			// The hint lists the labels of getAllModes in the same order, each followed by its
			// explanation.
			if (obj.isProject == false) {
				if (obj.isFile == false) {
					/*
					 * obj == Component
					 */
					hint = Messages.ImportMapContentProvider_ToolTipOptionsForComponents;
					hint += Messages.ImportedObject_Ignore
							+ Messages.ImportMapContentProvider_ToolTipIgnoreComponent;
					if (obj.comp == null) {
						hint += Messages.ImportedObject_AddNew
								+ Messages.ImportMapContentProvider_ToolTipAddNewComponent;
					} else {
						hint += Messages.ImportedObject_AddNewKeepExisting
								+ Messages.ImportMapContentProvider_ToolTipAddNewKeepExisting;
						hint += Messages.ImportedObject_AddNewDisableExisting
								+ Messages.ImportMapContentProvider_ToolTipAddNewDisableExisting;
						hint += Messages.ImportedObject_ReplaceSettings
								+ Messages.ImportMapContentProvider_ToolTipReplaceSettings;
					}
					// Components without a bean header that are not configurations get a warning
					// appended; getToolTipImage shows the warning icon for the same rows.
					if (obj.header == null && obj.isConfiguration == false) {
						hint += Messages.ImportedObject_FileOpenOnly
								+ Messages.ImportMapContentProvider_ToolTipWarningUnsupportedComponent;
					}
				} else {
					/*
					 * obj == File
					 */
					hint = Messages.ImportMapContentProvider_ToolTipOptionsForFiles;
					// The ignore label notes when the imported content equals the existing file.
					if (obj.isSameContent == true) {
						hint += Messages.ImportedObject_IgnoreSame;
					} else {
						hint += Messages.ImportedObject_Ignore;
					}
					hint += Messages.ImportMapContentProvider_ToolTipIgnoreFile;
					if (obj.isExistingFile == true) {
						hint += Messages.ImportedObject_FileReplace
								+ Messages.ImportMapContentProvider_ToolTipFileReplace;
					} else {
						hint += Messages.ImportedObject_AddNew
								+ Messages.ImportMapContentProvider_ToolTipFileAddNew;
					}
					hint += Messages.ImportedObject_FileOpenOnly
							+ Messages.ImportMapContentProvider_ToolTipFileOpenInEditor;
				}
			} else {
				/*
				 * obj == Project
				 */
				hint = Messages.ImportMapContentProvider_ToolTipOptionsForProjects;
				hint += Messages.ImportedObject_ProjectImportAllComponents
						+ Messages.ImportMapContentProvider_ToolTipProjectImportAllComponents;
				hint += Messages.ImportedObject_ProjectReplaceExistingProject
						+ Messages.ImportMapContentProvider_ToolTipProjectReplaceExistingProject;
			}
			return hint;
		}
		// Other elements get the default tooltip of ColumnLabelProvider.
		return super.getToolTipText(element);
	}

	@Override
	public Image getToolTipImage(final Object element) {
		if (element instanceof ImportedObject) {
			final ImportedObject obj = (ImportedObject) element;
			// This is the same condition that appends the warning to the tooltip text.
			if (obj.isProject == false && obj.isFile == false && obj.header == null
					&& obj.isConfiguration == false) {
				return IMAGE_WARN;
			}
		}
		return super.getToolTipImage(element);
	}

	@Override
	public boolean useNativeToolTip(final Object object) {
		return super.useNativeToolTip(object);
	}

	@Override
	public void update(final ViewerCell cell) {
		// Text, image and the gray of getForeground are set here.
		final Object element = cell.getElement();
		final int index = cell.getColumnIndex();
		// The ITableLabelProvider and ITableColorProvider methods of this class are reused with
		// the cell's column index.
		cell.setText(getColumnText(element, index));
		cell.setImage(getColumnImage(element, index));
		cell.setForeground(getForeground(element, index));
	}

}
