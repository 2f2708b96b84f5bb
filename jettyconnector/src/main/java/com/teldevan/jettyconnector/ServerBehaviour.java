/*
 * Eclipse-side behaviour of the Jetty server, which holds the socket to the running Jetty process
 * and turns module changes into text commands on it. start stores the socket and marks the server
 * started. It then sends every module name recorded by ServerDelegate as an add command and runs a
 * JettyConnector thread. The static add, remove, redeploy and reload helpers forward to the most
 * recently constructed instance, and stop closes the socket.
 */
package com.teldevan.jettyconnector;

import java.net.Socket;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Szerver modulokat kiszolgalo szervernek meghatarozando viselkedes.
 */
public class ServerBehaviour extends ServerBehaviourDelegate {
	public static Socket socket=null;
	/**
	 * Set by every constructor call, so the static helpers act on the latest behaviour and do
	 * nothing before one exists.
	 */
	private static ServerBehaviour instance=null;
	public ServerBehaviour() {
		instance = this;
	}
	@Override
	public void stop(boolean force) {
		try {
			socket.close();
		}catch(Exception exception) {
			exception.printStackTrace();
		}
		// The state becomes stopped even when closing the socket fails.
		setServerState(IServer.STATE_STOPPED);
		
	}
	public void start(final Socket socket, String mode) {
		ServerBehaviour.socket = socket;
		setServerState(IServer.STATE_STARTED);
		setMode(mode);
		instance.changeContext("add",ServerDelegate.getModules());
		Thread jettyConnector = new Thread(new JettyConnector());
		jettyConnector.start();
		
	}
	public static void addContexts(IModule[] modules) {
		if (instance==null) {
			return;
		}
		instance.changeContext("add",modules);
	}
	public static void removeContexts(IModule[] modules) {
		if (instance==null) {
			return;
		}
		instance.changeContext("remove",modules);
	}

	public static void redeploy(List<String> modules) {
		if (instance!=null) {
			instance.changeContext("redeploy",modules);
		}
	}
	
	public static void reload(List<String> modules) {
		if (instance!=null) {
			instance.changeContext("reload",modules);
		}
	}
	/**
	 * Commands are dropped silently while no socket is set. Otherwise one line is built: the
	 * command, "Context:", each distinct name followed by ";", then CRLF. For example, reload with
	 * [a, b, a] gives reloadContext:a;b; and CRLF, though HashSet may emit the names in any order.
	 */
	private void changeContext(String command, List<String> modules) {
		if (socket == null) {
			return;
		}
		String contexts = command+"Context:";
		Set<String> modulesSet = new HashSet<String>(modules);
		for (String module:modulesSet) {
			contexts+=module+";";
		}
		contexts += "\r\n";
		try {
			socket.getOutputStream().write(contexts.getBytes());
		}catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	private void changeContext(String command, IModule[] modules) {
		List<String> moduleNames = new LinkedList<String>();
		for(int i = 0; i < modules.length; i++){
			moduleNames.add(modules[i].getName());
		}
		changeContext(command, moduleNames);
	}
}
