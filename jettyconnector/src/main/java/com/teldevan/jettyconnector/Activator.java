/*
 * Ties the plug-in to the workspace: on bundle start it registers a resource change listener and
 * fills the project dependency cache, and on stop it removes that same listener.
 */
package com.teldevan.jettyconnector;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	/**
	 * Kept so stop() unregisters the exact instance that start() registered.
	 */
	private IResourceChangeListener listener;
	
	@Override
	public void start(BundleContext context) throws Exception {
		listener= new ChangeListener();
		IWorkspace w = ResourcesPlugin.getWorkspace(); 
		w.addResourceChangeListener(listener);
		
		DependencyCache.loadCache();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		IWorkspace w = ResourcesPlugin.getWorkspace(); 
		w.removeResourceChangeListener(listener);
	}

}
