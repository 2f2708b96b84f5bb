package com.teldevan.jettyconnector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.server.core.RuntimeClasspathProviderDelegate;
import org.eclipse.wst.server.core.IRuntime;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Kiterjesztesi pont az eclipse runtime konfiguraciok kezeloihez.
 */
public class RuntimeClasspathProvider extends RuntimeClasspathProviderDelegate {
	/**
	 * Only jars whose file names match these entries exactly are put on the runtime classpath.
	 */
	private static String[] libraryPackages = new String[]{
		"servlet-api-3.1.jar",
		"websocket-servlet-9.4.8.v20171121.jar",
		"websocket-api-9.4.8.v20171121.jar"
			
	};
	@Override
	public IClasspathEntry[] resolveClasspathContainer(IProject project,
			IRuntime runtime) {
		// a konfiguracio osszeaallitasahoz szukseges a plugin onmagaban.
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		// a lib directory jar kiterjesztesu  file-jait keressuk
		Enumeration<String> entries = bundle.getEntryPaths("lib");
		List<String> jarFiles = new ArrayList<String>();
		if (entries != null) {
			while (entries.hasMoreElements()) {
				String file = entries.nextElement();
				if (file.toLowerCase().endsWith(".jar")) {
					for (int i=0; i<libraryPackages.length;i++) {
						// Strips a four-character prefix, for example "lib/servlet-api-3.1.jar"
						// becomes "servlet-api-3.1.jar".
						if (libraryPackages[i].equals(file.substring(4))) {
							jarFiles.add(file);
							break;
						}
					}
				}
			}
		}
		
		// ahol vannak a plugin file-jai.
		URL installUrl = bundle.getEntry("/");

		List<IClasspathEntry> list = new ArrayList<IClasspathEntry>();
		try {
			// One failing jar aborts the loop; entries already added are still returned.
			for (String j : jarFiles) {
				// a jar utvonala a plugin konyvtarahoz kepest
				URL jarUrl = new URL(installUrl, j);
				// az url bovitese javaban is megfelelo abszolut utvonalra
				URL fileUrl = FileLocator.toFileURL(jarUrl);
				// lista bejegyzes a fentiekbol
				list.add(JavaCore.newLibraryEntry(
						new Path(fileUrl.getPath()),
						null, null
						));
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns an empty array when the lib folder is missing or nothing matches.
		return list.toArray(new IClasspathEntry[list.size()]);
	}
	
}
