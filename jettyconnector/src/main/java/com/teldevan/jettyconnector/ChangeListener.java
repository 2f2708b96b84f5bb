/*
 * Reacts to applied workspace changes by sorting changed files into projects to reload and
 * projects to redeploy, then passing both lists to ServerBehaviour. A changed .class file marks
 * its own project for redeploy, and through DependencyCache so does every project that depends on
 * it. Any other file that is not Java source marks only its project for reload. Each visited
 * resource may also be streamed over a shared static socket, which is opened lazily and dropped
 * when a send fails.
 */
package com.teldevan.jettyconnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

public class ChangeListener implements IResourceChangeListener {

	/**
	 * Static, so all listener instances share one connection; null means not connected.
	 */
	private static Socket remoteSocket=null;
	
	public ChangeListener() {
		connect();
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled; every other event type returns at once.
		if(event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}
		final List<String> redeploy=new LinkedList<>();
		final List<String> reload=new LinkedList<>();
		IResourceDelta rootDelta = event.getDelta();
		IResourceDeltaVisitor visitor= new IResourceDeltaVisitor() {
			
			@Override
			public boolean visit(IResourceDelta delta) {
				IResource resource = delta.getResource();
                if (resource.getType() == IResource.FILE &&
                            "class".equalsIgnoreCase(resource.getFileExtension()))
                {
                	String fullPath=resource.getFullPath().toString();
                	Set<String> modules=new HashSet<>();
                	// The project is the first path segment: "/Core/bin/a/B.class" gives "Core". A
                	// workspace file always lives inside a project, so the second slash exists.
                	modules.add(fullPath.substring(1,fullPath.indexOf('/',1)));
                	modules.addAll(DependencyCache.getDependentProject(fullPath.substring(1,fullPath.indexOf('/',1))));
                	for(String module: modules) {
                		if(!redeploy.contains(module)) {
                			redeploy.add(module);
                		}
                	}
                }
                // .java files are skipped here, because they reach redeploy through the .class
                // files they compile to. For "/Web/WebContent/index.jsp" the project "Web" goes
                // into reload.
                if(resource.getType() == IResource.FILE &&
                		!"java".equalsIgnoreCase(resource.getFileExtension()) && 
            			!"class".equalsIgnoreCase(resource.getFileExtension())
            			) {
                	String fullPath=resource.getFullPath().toString();
                	String module =fullPath.substring(1,fullPath.indexOf('/',1));
                	if(!reload.contains(module)){
                		reload.add(module);
                	}
                }
                
                if(remoteSocket==null) {
					connect();
				}
                
                if(remoteSocket!=null) {
                	sendFile(resource.getFullPath().toString(), new File(resource.getLocation().toString()));
                }
                
                return true; // visit the children
			}
		};
		try {
			rootDelta.accept(visitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Reload runs before redeploy, and each runs only when its list is non-empty.
		if(reload.size()>0) {
			ServerBehaviour.reload(reload);
		}
		if(redeploy.size()>0) {
			ServerBehaviour.redeploy(redeploy);
		}
	}

	private void connect() {
		String remoteHost=null;
		if(remoteHost!=null) {
			try {
				System.out.println("Using remote host:"+remoteHost+"!");
				remoteSocket=new Socket(remoteHost, 50742);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Frames one file on the stream in this order: a type byte 1, one byte of path length, the
	 * path bytes in the platform charset, a 4-byte big-endian size (ByteBuffer's default order),
	 * then the raw content. Missing files, such as deleted ones, and directories send nothing.
	 */
	private void sendFile(String fullPath, File file) {
		try {
			if(!file.exists() || file.isDirectory()) {
				return;
			}
			System.out.println(fullPath);
			OutputStream s=remoteSocket.getOutputStream();
			
			// type
			s.write(1);
			
			// length file relative path
			s.write(fullPath.getBytes().length);
			// bytes
			s.write(fullPath.getBytes());
		
			// send length
			int fileSize=(int) file.length();
			s.write(ByteBuffer.allocate(4).putInt(fileSize).array());
			
			// send file content
            FileInputStream fileInputStream=new FileInputStream(file);
            try {
                int maxBufferSize = 1024*1024*16;
                byte[] buffer = new byte[maxBufferSize];
                
                int bytesRead;
                // initialize with a readed buffer
                bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                
                while (bytesRead > 0) {
                	s.write(buffer, 0, bytesRead);
                	
                    // read next buffer
                    bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                }
            } finally {
            	fileInputStream.close();
            }
		} catch (Throwable e) {
			// Any failure closes and clears the socket, so the next visited resource calls
			// connect() again.
			e.printStackTrace();
			try {
				remoteSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			remoteSocket=null;
		}
	}

}
