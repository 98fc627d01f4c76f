/* Stand-in for the IDE core (stubs/): file helpers. */
package com.lorridor.utils.files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * File-system and workspace file helpers.
 */
public class UtilsFile {

	/**
	 * Creates the folder and its missing parents.
	 *
	 * @param dir the folder
	 * @return true when the folder exists afterwards
	 */
	public static boolean forceDirectories(@NonNull File dir) {
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * @param path a file path or null
	 * @return the path's last segment (the file name with its extension), "" for null
	 */
	@NonNull
	public static String getFileNameWithExtension(@Nullable String path) {
		return (path == null) ? "" : new File(path).getName(); //$NON-NLS-1$
	}

	/**
	 * @param path a file path or null
	 * @return the path of the parent folder, or "" when the path has none
	 */
	@NonNull
	public static String getFilePath(@Nullable String path) {
		String parent = (path == null) ? null : new File(path).getParent();
		return (parent == null) ? "" : parent; //$NON-NLS-1$
	}

	/**
	 * @param path a file path
	 * @return a stream on the file, for the caller to close, or null when it can't be read
	 */
	@Nullable
	public static InputStream readFile(@Nullable String path) {
		if (path == null) {
			return null;
		}
		try {
			return new BufferedInputStream(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads both streams to their end (neither is closed) and compares their bytes.
	 *
	 * @param first a stream
	 * @param second a stream
	 * @return true when both hold the same bytes; false when they differ or can't be read
	 */
	public static boolean sameStreamsContent(@NonNull InputStream first, @NonNull InputStream second) {
		try {
			return Arrays.equals(first.readAllBytes(), second.readAllBytes());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the stream's content (the stream is not closed) to the file, replacing it, after
	 * creating the missing parent folders.
	 *
	 * @param path the file's path
	 * @param content the content
	 * @return true when written, false on an I/O error
	 */
	public static boolean writeFile(@NonNull String path, @NonNull InputStream content) {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			forceDirectories(parent);
		}
		try {
			Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates or overwrites a workspace file, first creating its missing parent folders inside the
	 * project. A CoreException is printed, not thrown.
	 *
	 * @param file the workspace file
	 * @param content the new content
	 * @param project the project the folders are created in
	 * @param keepHistory whether the old content goes to the local history
	 */
	public static void writeProjectFile(@NonNull IFile file, @NonNull InputStream content,
			@NonNull IProject project, boolean keepHistory) {
		try {
			Deque<IFolder> missing = new ArrayDeque<>();
			IContainer parent = file.getParent();
			while (parent instanceof IFolder && !parent.exists()
					&& project.getFullPath().isPrefixOf(parent.getFullPath())) {
				missing.push((IFolder) parent);
				parent = parent.getParent();
			}
			while (!missing.isEmpty()) {
				missing.pop().create(true, true, null);
			}
			int flags = IResource.FORCE | (keepHistory ? IResource.KEEP_HISTORY : 0);
			if (file.exists()) {
				file.setContents(content, flags, null);
			} else {
				file.create(content, IResource.FORCE, null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
