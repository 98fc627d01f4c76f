/* Stand-in for the IDE core (stubs/): the project panel's texts. */
package com.lorridor.ui.projectpanel;

import org.eclipse.osgi.util.NLS;

/**
 * The group names of the project tree, from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.lorridor.ui.projectpanel.messages"; //$NON-NLS-1$

	/** The configurations group. */
	public static String DefaultPEProjectTreeNodeProvider_PanelTreeNodeConfigurations;
	/** The operating system group. */
	public static String DefaultPEProjectTreeNodeProvider_PanelTreeNodeOS;
	/** The components group. */
	public static String DefaultPEProjectTreeNodeProvider_PanelTreeNodeEmbeddedComponents;
	/** The processors group. */
	public static String DefaultPEProjectTreeNodeProvider_PanelTreeNodeCpus;
	/** The peripherals group. */
	public static String DefaultPEProjectTreeNodeProvider_PanelTreeNodePeripherals;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
