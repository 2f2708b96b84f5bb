/*
 * Supplies debugger source lookup with one folder container per workspace project, each built from
 * that project's src folder.
 */
package com.teldevan.jettyconnector;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;

/**
 * A debug forraskereseshez a workspace minden projektjenek src konyvtarat adja meg.
 */
public class SourcePathComputer implements ISourcePathComputerDelegate {
	@Override
	public ISourceContainer[] computeSourceContainers(
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		// A set, so equal containers are kept only once.
		Set<FolderSourceContainer> containers = new HashSet<FolderSourceContainer>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		for(IProject project:projects) {
			// The folder handle is resolved back to a workspace container through its filesystem
			// location. The false argument means its subfolders are not searched.
			IFolder folder = project.getFolder(new Path("/src/"));
			IContainer cont = root.getContainerForLocation(folder.getLocation());
			containers.add(new FolderSourceContainer(cont, false));
		}
		return containers.toArray(new ISourceContainer[containers.size()]);
	}
}
