/* Stand-in for the IDE core (stubs/): shared images, here one blank placeholder. */
package com.lorridor.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import com.lorridor.core.repositories.IComponentReference;
import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * The core's images. The stand-in has no art: every image is the same blank, transparent 16x16
 * image, created once on the UI thread when first asked for and disposed with the display.
 */
public class SharedPEImages {

	private static final String BLANK_KEY = "blank"; //$NON-NLS-1$

	private static final ImageDescriptor BLANK_DESCRIPTOR = ImageDescriptor.createFromImageDataProvider(zoom -> {
		ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
		data.transparentPixel = 0;
		return data;
	});

	/** Holds the blank image; used on the UI thread only. */
	private static ImageRegistry registry;

	/**
	 * @param name the image's file name, e.g. configuration.gif (the stand-in ignores it)
	 * @return the blank image, owned by this class
	 */
	@NonNull
	public static Image getPEImage(@Nullable String name) {
		return blankImage();
	}

	/**
	 * @param ref a component type (the stand-in ignores it)
	 * @return the blank image, owned by this class
	 */
	@NonNull
	public static Image getBeanImage(@Nullable IComponentReference ref) {
		return blankImage();
	}

	/**
	 * @param ref a component type (the stand-in ignores it)
	 * @return the blank image's descriptor
	 */
	@NonNull
	public static ImageDescriptor getBeanImageDescriptor(@Nullable IComponentReference ref) {
		return BLANK_DESCRIPTOR;
	}

	/**
	 * @return the blank image, created on the UI thread on the first call
	 */
	@NonNull
	private static Image blankImage() {
		Image[] image = new Image[1];
		Display.getDefault().syncExec(() -> {
			if (registry == null) {
				registry = new ImageRegistry(Display.getCurrent());
				registry.put(BLANK_KEY, BLANK_DESCRIPTOR);
			}
			image[0] = registry.get(BLANK_KEY);
		});
		return image[0];
	}
}
