/*
 * Keeps the server's module names as a list in the server attribute
 * com.teldevan.jetty.attributes.modules. It forwards each module change to ServerBehaviour so a
 * running Jetty process hears of it. Every change is accepted, and only jst.web modules count as
 * root modules.
 */
package com.teldevan.jettyconnector;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;

/**
 * A szerverhez rendelt modulok nevenek nyilvantartasa a szerver attributumai kozott.
 */
public class ServerDelegate extends org.eclipse.wst.server.core.model.ServerDelegate {
	/**
	 * The last constructed delegate, which getModules reads through, so one must exist before
	 * getModules is called.
	 */
	private static ServerDelegate instance = null;
	public ServerDelegate() {
		instance = this;
	}
	@Override
	public IStatus canModifyModules(IModule[] add, IModule[] remove) {
		return new Status(IStatus.OK, "com.teldevan.jetty", null);
	}

	@Override
	public IModule[] getChildModules(IModule[] parent) {
		return null;
	}

	@Override
	public IModule[] getRootModules(IModule module) throws CoreException {
		if ("jst.web".equals(module.getModuleType().getId())) {
			return new IModule[] { module };
		}
		return null;
	}
	
	public static List<String> getModules() {
		return instance.getAttribute("com.teldevan.jetty.attributes.modules", new LinkedList<String>());
	}
	
	@Override
	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException {
		if (add.length>0) {
			ServerBehaviour.addContexts(add);
		}
		if (remove.length>0) {
			ServerBehaviour.removeContexts(remove);
		}
		List<String> modules = getAttribute("com.teldevan.jetty.attributes.modules", new LinkedList<String>());
		for (int i = 0; i < add.length; i++) {
			String name = add[i].getName();
			if (!modules.contains(name)) {
				modules.add(name);
			}
		}
		for (int i = 0; i < remove.length; i++) {
			modules.remove(remove[i].getName());
		}
		
		setAttribute("com.teldevan.jetty.attributes.modules",modules);
	}
}
