/* Stand-in for the IDE core (stubs/): collection helpers. */
package com.lorridor.utils.lang;

import java.util.Collection;
import java.util.Iterator;

import com.lorridor.utils.Nullable;

/**
 * Collection helpers.
 */
public class CollectionsUtils {

	/**
	 * @param collection a collection or null
	 * @return the collection's first element in iteration order, or null when it is null or empty
	 */
	@Nullable
	public static <T> T first(@Nullable Collection<T> collection) {
		if (collection == null) {
			return null;
		}
		Iterator<T> iterator = collection.iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}
}
