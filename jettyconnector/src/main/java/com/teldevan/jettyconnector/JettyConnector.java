/*
 * Reads line commands from ServerBehaviour.socket and handles "openFile:<class>:<position>" by
 * finding the class's source under /src in the first workspace project that has it. The file and
 * position are handed to an EditorLocator run on the SWT display thread. Every line is echoed to
 * standard error; the loop ends when the stream ends or the socket fails, then the socket is
 * closed.
 */
package com.teldevan.jettyconnector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;

public class JettyConnector implements Runnable {

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ServerBehaviour.socket.getInputStream()));
			String line = in.readLine();
			while (line != null) {
				System.err.println(line);
				if (line.startsWith("openFile:")) {
					try {
						String[] lineParts = line.split(":");
						String type = lineParts[1];
						// "openFile:com.shop.Cart$Item:42" gives type "com.shop.Cart$Item" and pos
						// 42, which becomes src/com/shop/Cart.java after the $ part is cut.
						int pos = Integer.parseInt(lineParts[2]);
						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						IWorkspaceRoot root = workspace.getRoot();
						IProject[] projects = root.getProjects();
						// Inner classes live in the source file of their outer class
						if (type.indexOf("$") > 0) {
							type = type.substring(0, type.indexOf("$"));
						}
						for (IProject pr : projects) {
							IFolder folder = pr.getFolder(new Path("/src/"));
							IFile file = folder.getFile(type.replace('.', '/') + ".java");
							if (file.exists()) {
								// SWT widgets may only be used on the display thread, so the
								// editor work is queued there instead of run on this reader
								// thread.
								Display.getDefault().asyncExec(new EditorLocator(file, pos));
								break;
							}
						}
					} catch (Throwable t) {
						// A bad command is printed and the loop goes on to the next line.
						t.printStackTrace();
					}
				} else {
					System.err.println("Unknown command:" + line);
				}
				line = in.readLine();
			}
		} catch (SocketException e) {
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (ServerBehaviour.socket != null) {
				try {
					ServerBehaviour.socket.close();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}
}
