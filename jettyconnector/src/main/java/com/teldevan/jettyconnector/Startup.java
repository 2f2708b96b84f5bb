/*
 * Prepares the workbench when Eclipse starts. On the UI thread it makes sure a runtime and a
 * server named Jetty exist, applies preferences from xjfw.epf in the parent of the workspace root
 * and opens a Java perspective. It then imports every project folder in the workspace directory
 * that the workspace does not know yet, adds all modules of all projects to the server and starts
 * the server in run mode. Any exception stops the sequence at that point and is only printed.
 */
package com.teldevan.jettyconnector;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.runtime.preferences.PreferenceFilterEntry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * Az eclipse indulasakor elokesziti a Jetty runtime-ot es szervert.
 */
public class Startup implements IStartup {
	/**
	 * Reads the .project file at path, creates a workspace project named after its description and
	 * opens it. create fails if a project with that name already exists.
	 */
	private void importProject(String path) throws Exception{
	    IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(path));
	    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());
	    project.create(description,null);
	    project.open(null);
	}
	/**
	 * Letrehozza a runtime-ot, betolti a beallitasokat, importalja a hianyzo projekteket,
	 * majd a modulokkal egyutt elinditja a Jetty szervert.
	 */
	public void earlyStartup() {
		// asyncExec runs the work later on the UI thread, where showPerspective and the active
		// workbench window are available.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// The runtime is created once, and later starts reuse the saved one.
					if (ServerCore.findRuntime("Jetty")==null){
						IRuntimeType runtimeType = ServerCore.findRuntimeType("com.teldevan.jettyconnector.runtime");
						IRuntimeWorkingCopy runtime = runtimeType.createRuntime("Jetty", new NullProgressMonitor());
						runtime.setName("Jetty");
						runtime.save(false, new NullProgressMonitor());
					}
					
					IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

					String workspaceRootPath = workspaceRoot.getLocation().toFile().toString();
					
					// A null mapping means every node of the instance and configuration scopes in
					// the file is applied.
					IPreferenceFilter[] filters = new IPreferenceFilter[] {
							new IPreferenceFilter() {
								@Override
								public String[] getScopes() {
									return new String[] { InstanceScope.SCOPE, ConfigurationScope.SCOPE };
								}
								
								@Override
								public Map<String, PreferenceFilterEntry[]> getMapping(String scope) {
									return null;
								}
							} };
					
					IPreferencesService service = Platform.getPreferencesService();
					IExportedPreferences prefs;
					// The file sits next to the workspace folder. If it is missing, the exception
					// skips everything below, so no project is imported and no server is started.
					try (FileInputStream preferencesFile = new FileInputStream(new File(workspaceRootPath+"/../xjfw.epf"))) {
						prefs = service.readPreferences(preferencesFile);
					}
					service.applyPreferences(prefs, filters);
				    IWorkbench workbench = PlatformUI.getWorkbench();
				    workbench.showPerspective("org.eclipse.jdt.ui.JavaPerspective.Teldevan Java", workbench.getActiveWorkbenchWindow());
				    
				    IProject[] projects = workspaceRoot.getProjects();
				    
					// A directory counts as a project when it holds a .project file. It is
					// imported unless a workspace project already has the same name as the
					// directory.
					String[] files = new File(workspaceRootPath).list();
					for (int i = 0; i < files.length; i++) {
						if (new File(workspaceRootPath+"/"+files[i]+"/.project").exists()) {
							boolean found = false;
							for(int j = 0; j < projects.length; j++){
								IProject iProject = projects[j];
								if (iProject.getName().equals(files[i])){
									found = true;
								}
							}
							if (!found) {
								importProject(workspaceRootPath+"/"+files[i]+"/.project");
							}
						}
					}
					
					Set<IModule> modules = new HashSet<IModule>();
					// Projects are fetched again so the ones just imported contribute modules too,
					// and the set keeps each module once.
					projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
					for(int i = 0; i < projects.length; i++){
						IModule[] projectModules = ServerUtil.getModules(projects[i]);
						for(int j = 0; j < projectModules.length; j++){
							modules.add(projectModules[j]);
						}
					}
					
					// The server is created against the Jetty runtime only when none exists yet.
					if (ServerCore.findServer("Jetty")==null){
						IServerType serverType = ServerCore.findServerType("com.teldevan.jettyconnector.server");
						IServerWorkingCopy server = serverType.createServer("Jetty", null, ServerCore.findRuntime("Jetty"), new NullProgressMonitor());
						server.save(false, new NullProgressMonitor());
					}
					IServer server = ServerCore.findServer("Jetty");
					IServerWorkingCopy wc = server.createWorkingCopy();
					// Modules are changed on a working copy. saveAll commits it and returns the
					// saved server, which is then started.
					if (modules.size()>0){
						wc.modifyModules(modules.toArray(new IModule[0]), new IModule[0], new NullProgressMonitor());
					}
					IServer serverInstance = wc.saveAll(false, new NullProgressMonitor());
					serverInstance.start("run", new NullProgressMonitor());
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		});
	}
}
