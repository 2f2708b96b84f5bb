package com.teldevan.jettyconnector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Opens a file in its editor on the active workbench page at the given line; runs on the UI thread.
 */
public class EditorLocator implements Runnable {

	private IFile file;
	private int pos;

	public EditorLocator(IFile file, int pos) {
		this.file = file;
		this.pos = pos;
	}

	@Override
	public void run() {
		try {
			// Needs an active workbench window, which is why this runs on the UI thread.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// A temporary text marker carries the line number to the editor.
			IMarker marker = file.createMarker(IMarker.TEXT);
			// pos is used as the marker's line number, which counts from 1.
			marker.setAttribute(IMarker.LINE_NUMBER, pos);
			IDE.openEditor(page, marker);
			// The marker only positions the editor and is deleted once the editor is open, so it
			// does not stay on the file.
			marker.delete();
		} catch (CoreException exception) {
			exception.printStackTrace();
		}
	}
}
