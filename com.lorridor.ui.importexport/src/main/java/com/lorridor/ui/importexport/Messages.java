/*
 * Holds the user-facing strings of the import and export wizards as public static fields, filled
 * from a properties bundle when the class is first loaded. The static initializer at the end
 * passes the bundle name and this class to NLS.initializeMessages, which assigns each field the
 * bundle entry whose key equals the field name. Callers simply read a field, for example
 * Messages.ExportComponents_WindowTitle. No instances or call order are involved beyond class
 * loading.
 */
package com.lorridor.ui.importexport;

import com.lorridor.utils.NonNull;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages set the fields by reflection, so each field name doubles
 * as its bundle key. Renaming a field without renaming the matching key means that field no longer
 * receives its translated text.
 */
public class Messages extends NLS {

  /**
   * The base name resolves to the messages properties files in the com.lorridor.ui.importexport
   * package, including any locale-specific variants. Moving or renaming those files without
   * updating this constant leaves every field below without its text.
   */
  @NonNull
  private static final String BUNDLE_NAME =
      "com.lorridor.ui.importexport.messages"; //$NON-NLS-1$

  /**
   * The constructor is private because the class is used only through its static fields.
   */
  private Messages() {
    // Do not instantiate
  }

/**
 * Each field must stay public, static and non-final so that NLS can assign it. It holds null until
 * the static initializer at the bottom of the class has run.
 */
public static String SelectBoardConfigWizardPage_ToolTipText;

public static String SelectBoardConfigWizardPage_Title;

public static String SelectComponentsWizardPage_Browse;

public static String SelectComponentsWizardPage_ExportSelectedComponentsIntoFile;

public static String SelectComponentsWizardPage_LabelSelectComponents;

public static String SelectComponentsWizardPage_LabelSelectOutputFile;

public static String SelectComponentsWizardPage_LabelSelectInputFile;

public static String SelectComponentsWizardPage_LabelSelectProject;

public static String SelectComponentsWizardPage_NoProjectSelected;

public static String SelectComponentsWizardPage_NoComponentsSelected;

public static String SelectComponentsWizardPage_SelectFileToExport;

public static String SelectComponentsWizardPage_Title;

public static String SelectComponentsWizardPage_LabelSelectRepository;

public static String SelectComponentsWizardPage_AllRepositoriesOption;

public static String SelectComponentsWizardPage_DescriptionLabel;

public static String ExportRegsWizardPage_Browse;

public static String ExportRegsWizardPage_ExportSelectedComponentsIntoFile;

public static String ExportRegsWizardPage_ExportSelectedPeripheralsIntoFile;

public static String ExportRegsWizardPage_LabelSelectComponents;

public static String ExportRegsWizardPage_LabelSelectPeripherals;

public static String ExportRegsWizardPage_LabelSelectOutputFile;

public static String ExportRegsWizardPage_LabelSelectCompOrPrph;

public static String ExportRegsWizardPage_ToolTipSelectCompOrPrph;

public static String ExportRegsWizardPage_Components;

public static String ExportRegsWizardPage_Peripherals;

public static String ExportRegsWizardPage_LabelSelectRepository;

public static String ExportRegsWizardPage_AllRepositoriesOption;

public static String ExportRegsWizardPage_DialogMessageEnterFilePath;

public static String ExportRegsWizardPage_DialogTitleSelectFileForExport;

public static String ExportRegsWizardPage_LabelSelectProject;

public static String ExportRegsWizardPage_NoProjectSelected;

public static String ExportRegsWizardPage_NoComponentsSelected;

public static String ExportRegsWizardPage_NoPeripheralsSelected;

public static String ExportRegsWizardPage_NoProcessorSelected;

public static String ExportRegsWizardPage_SelectFileToExport;

public static String ExportRegsWizardPage_Title;

/**
 * This key has no page or class prefix, so its bundle entry must also be written without one for
 * the lookup to match.
 */
public static String ErrorNoProjectSelected;

public static String ExportBoardConfiguration_Description;

public static String ExportBoardConfiguration_SelectComponentsLabel;

public static String ExportBoardConfiguration_WindowTitle;

public static String ExportComponents_Description;

/**
 * This pair of keys appears to hold a dialog header and its message text. Any placeholders inside
 * the bundle text are filled by the callers, so their number and order have to agree with the code
 * that formats them.
 */
public static String ExportComponents_overwritingFileHeader;

public static String ExportComponents_overwritingFileMsg;

public static String ExportComponents_SelectComponents;

public static String ExportComponents_WindowTitle;

public static String ExportRegs_Description;

public static String ExportRegs_SelectComponents;

public static String ExportRegs_SelectPeripherals;

public static String ExportRegs_WindowTitle;

public static String ExportRegsHandler_JobTitle;

public static String FinishImportText;

public static String ImportComponents_WindowTitle;

public static String ImportComponentsWizardPage_ColumnTextImportedComponent;

public static String ImportComponentsWizardPage_ColumnTextMode;

public static String ImportComponentsWizardPage_ColumnTextTargetComponent;

public static String ImportComponentsWizardPage_Error_ProjectIsFrozen;

public static String ImportComponentsWizardPage_ErrorNothingToImport;

public static String ImportComponentsWizardPage_ErrorSelectedProjectIsNotPE;

public static String ImportComponentsWizardPage_ToolTipModeColumnDescription;

public static String ImportComponentsWizardPage_Label_Description;

public static String ImportComponentsWizardPage_LabelSelectModeForImport;

public static String ImportComponentsWizardPage_LabelSelectTargetProject;

public static String ImportComponentsWizardPage_MessageImportingOldPrjFormat;

public static String ImportComponentsWizardPage_NoInputFileSelected;

public static String ImportComponentsWizardPage_NoValidInputFileSelected;

public static String ImportComponentsWizardPage_Project;

public static String ImportComponentsWizardPage_Title;

/**
 * The entry is loaded like every other key, so it still needs a bundle entry even if it is only
 * used for diagnostic output.
 */
public static String ImportComponents_DEBUG_ImportingTookTime;

public static String ImportComponents_Description;

public static String ImportComponents_Error_ImportFile;

public static String ImportComponents_Error_NoComponentInAnyRepository;

public static String ImportComponents_ErrorImport;

public static String ImportComponents_Job_Refresh;

public static String ImportComponents_JobLabel;

public static String ImportComponents_TaskNameChecking;

public static String ImportComponents_TaskNameClosingProject;

public static String ImportComponents_TaskNameImporting;

public static String ImportComponents_TaskNameImportingProject;

public static String SelectComponentsWizardPage_ImportSelectedComponentsIntoFile;

public static String SelectComponentsWizardPage_noRepositoryLabel;

public static String SelectComponentsWizardPage_repositoryLabel0;

public static String SelectComponentsWizardPage_UserMsg1;

public static String ImportBoardConfiguration_WindowTitle;

public static String ImportBoardConfigurationWizardPage_Title;

public static String ImportedObject_AddNew;

public static String ImportedObject_AddNewDisableExisting;

public static String ImportedObject_AddNewKeepExisting;

public static String ImportedObject_Assert_InvalidModeString;

public static String ImportedObject_FileOpenOnly;

public static String ImportedObject_FileReplace;

public static String ImportedObject_Ignore;

public static String ImportedObject_IgnoreSame;

public static String ImportedObject_ProjectImportAllComponents;

public static String ImportedObject_ProjectReplaceExistingProject;

public static String ImportedObject_ReplaceSettings;

public static String ImportExportHandler_ErrorLabelUnknownCommand;

public static String ImportExportHandler_ErrorUnknownCommandID;

public static String ImportMapContentProvider_ToolTipAddNewComponent;

public static String ImportMapContentProvider_ToolTipAddNewDisableExisting;

public static String ImportMapContentProvider_ToolTipAddNewKeepExisting;

public static String ImportMapContentProvider_ToolTipFileAddNew;

public static String ImportMapContentProvider_ToolTipFileOpenInEditor;

public static String ImportMapContentProvider_ToolTipFileReplace;

public static String ImportMapContentProvider_ToolTipIgnoreComponent;

public static String ImportMapContentProvider_ToolTipIgnoreFile;

public static String ImportMapContentProvider_ToolTipOptionsForComponents;

public static String ImportMapContentProvider_ToolTipOptionsForFiles;

public static String ImportMapContentProvider_ToolTipOptionsForProjects;

public static String ImportMapContentProvider_ToolTipProjectImportAllComponents;

public static String ImportMapContentProvider_ToolTipProjectReplaceExistingProject;

public static String ImportMapContentProvider_ToolTipReplaceSettings;

public static String ImportMapContentProvider_ToolTipWarningUnsupportedComponent;

/**
 * Adding a string means adding both a field here and an entry with the identical key in the
 * bundle. The static block below picks up the new field automatically, with no registration step.
 */
public static String ProjectComponentsProvider_TreeNodeSources;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

}
