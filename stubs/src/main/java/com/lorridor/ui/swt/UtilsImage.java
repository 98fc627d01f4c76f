/* Stand-in for the IDE core (stubs/): image helpers. */
package com.lorridor.ui.swt;

import org.eclipse.swt.graphics.Image;

import com.lorridor.utils.Nullable;

/**
 * Image helpers.
 */
public class UtilsImage {

	/**
	 * The stand-in draws no border: it returns the image as it is.
	 *
	 * @param image an image
	 * @return the same image
	 */
	@Nullable
	public static Image addBorderForTable(@Nullable Image image) {
		return image;
	}
}
