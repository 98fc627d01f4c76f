/* Stand-in for the IDE core (stubs/): opens editors. */
package com.lorridor.ui.editors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;

import com.lorridor.utils.NonNull;
import com.lorridor.utils.Nullable;

/**
 * Opens files and streams in editors of the active workbench page.
 */
public class EditorHelper {

	/**
	 * Reads the stream fully (it is not closed) and opens it, read-only, in the default text editor.
	 * May be called from any thread: the editor opens later on the UI thread.
	 *
	 * @param title the editor's title
	 * @param content the content
	 */
	public static void openFileEditor(@NonNull String title, @NonNull InputStream content) {
		final byte[] bytes;
		try {
			bytes = content.readAllBytes();
		} catch (IOException e) {
			Platform.getLog(EditorHelper.class).log(Status.error("Cannot read " + title, e)); //$NON-NLS-1$
			return;
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IWorkbenchPage page = activePage();
			if (page != null) {
				try {
					page.openEditor(new StreamEditorInput(title, bytes), EditorsUI.DEFAULT_TEXT_EDITOR_ID);
				} catch (PartInitException e) {
					Platform.getLog(EditorHelper.class).log(e.getStatus());
				}
			}
		});
	}

	/**
	 * Opens the file in the editor registered for it, or in the given editor. Call from the UI
	 * thread.
	 *
	 * @param path the file's file-system path
	 * @param editorId the editor's id, or null for the editor registered for the file
	 */
	public static void openInEditor(@NonNull IPath path, @Nullable String editorId) {
		IWorkbenchPage page = activePage();
		if (page == null) {
			return;
		}
		IFileStore store = EFS.getLocalFileSystem().getStore(path);
		try {
			if (editorId == null) {
				IDE.openEditorOnFileStore(page, store);
			} else {
				IDE.openEditor(page, store.toURI(), editorId, true);
			}
		} catch (PartInitException e) {
			Platform.getLog(EditorHelper.class).log(e.getStatus());
		}
	}

	/**
	 * @return the active page of the active workbench window, or null
	 */
	@Nullable
	private static IWorkbenchPage activePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			window = (windows.length > 0) ? windows[0] : null;
		}
		return (window == null) ? null : window.getActivePage();
	}

	/**
	 * A read-only editor input on bytes in memory.
	 */
	private static class StreamEditorInput implements IStorageEditorInput {

		private final IStorage storage;
		private final String title;

		StreamEditorInput(@NonNull String title, byte[] bytes) {
			this.title = title;
			this.storage = new IStorage() {
				@Override
				public <T> T getAdapter(Class<T> adapter) {
					return null;
				}

				@Override
				public InputStream getContents() {
					return new ByteArrayInputStream(bytes);
				}

				@Override
				public IPath getFullPath() {
					return null;
				}

				@Override
				public String getName() {
					return title;
				}

				@Override
				public boolean isReadOnly() {
					return true;
				}
			};
		}

		@Override
		public IStorage getStorage() {
			return storage;
		}

		@Override
		public boolean exists() {
			return false;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		@Override
		public String getName() {
			return title;
		}

		@Override
		public IPersistableElement getPersistable() {
			return null;
		}

		@Override
		public String getToolTipText() {
			return title;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
