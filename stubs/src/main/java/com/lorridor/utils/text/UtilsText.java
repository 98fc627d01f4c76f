/* Stand-in for the IDE core (stubs/): text helpers. */
package com.lorridor.utils.text;

import java.text.MessageFormat;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * Null-safe text helpers.
 */
public class UtilsText {

	/**
	 * @param text a text or null
	 * @return the text, or "" for null
	 */
	@NonNull
	public static String safeString(@Nullable String text) {
		return (text == null) ? "" : text; //$NON-NLS-1$
	}

	/**
	 * @param text a text or null
	 * @return true when the text is null or has no characters
	 */
	public static boolean isEmpty(@Nullable String text) {
		return (text == null) || text.isEmpty();
	}

	/**
	 * Formats with {@link MessageFormat}.
	 *
	 * @param pattern the pattern, with {0}-style arguments
	 * @param args the arguments
	 * @return the formatted text
	 */
	@NonNull
	public static String format(@NonNull String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
