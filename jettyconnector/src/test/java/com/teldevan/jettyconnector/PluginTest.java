/*
 * Drives the plug-in's classes the way Eclipse would, with the host's static entry points mocked
 * afresh for each test: ResourcesPlugin gives a deep-stubbed workspace, FrameworkUtil a bundle
 * rooted at target/classes, FileLocator hands URLs back unchanged, and the Display runs asyncExec
 * work at once, so UI-thread code has finished before the checks. Tests needing the server
 * program's side either point the static ServerBehaviour.socket at a local listener and read the
 * lines sent, or, in the launch test, start the real JettyServer through Harness.
 */
package com.teldevan.jettyconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.RuntimeClasspathProviderDelegate;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.*;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.server.core.*;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The plug-in's classes as Eclipse calls them; the host's static entry points and objects are
 * Mockito mocks (Eclipse with WTP can't run here).
 */
class PluginTest {
	/**
	 * Attribute key under which the module names are kept on WTP's server object.
	 */
	static final String MODULES = "com.teldevan.jetty.attributes.modules";
	/**
	 * Static so the answers set up in host can replace it; reset to an empty list before each
	 * test.
	 */
	static List<String> storedModules;
	final List<MockedStatic<?>> statics = new ArrayList<>();
	/**
	 * Deep stubs let a chain such as workspace.getRoot().getLocation() be stubbed in a single when
	 * call.
	 */
	final IWorkspace workspace = mock(IWorkspace.class, RETURNS_DEEP_STUBS);
	final Bundle bundle = mock(Bundle.class);
	/** WTP's own server object behind the delegates: keeps the module attribute and the state. */
	final ServerWorkingCopy wtpServer = mock(ServerWorkingCopy.class);

	@BeforeEach
	void host() throws Exception {
		statics.add(mockStatic(ResourcesPlugin.class));
		when(ResourcesPlugin.getWorkspace()).thenReturn(workspace);
		statics.add(mockStatic(FrameworkUtil.class));
		when(FrameworkUtil.getBundle(any(Class.class))).thenReturn(bundle);
		when(bundle.getEntry("/")).thenReturn(Harness.BUNDLE.toUri().toURL());
		statics.add(mockStatic(FileLocator.class));
		when(FileLocator.toFileURL(any())).thenAnswer(call -> call.getArgument(0));
		// The display runs what it is given at once.
		statics.add(mockStatic(Display.class));
		Display display = mock(Display.class);
		when(Display.getDefault()).thenReturn(display);
		doAnswer(call -> {
			call.getArgument(0, Runnable.class).run();
			return null;
		}).when(display).asyncExec(any());
		storedModules = new ArrayList<>();
		// Returns a copy each time, so a caller changing the list it got leaves storedModules as
		// it was until setAttribute is called.
		when(wtpServer.getAttribute(eq(MODULES), anyList())).thenAnswer(call -> new ArrayList<>(storedModules));
		doAnswer(call -> storedModules = call.getArgument(1)).when(wtpServer).setAttribute(eq(MODULES), anyList());
	}

	@AfterEach
	void closeHost() {
		// A static mock stays registered on its thread until closed, and Mockito refuses a second
		// mockStatic of the same class there, so each one must be closed before the next test.
		statics.forEach(MockedStatic::close);
	}

	/** Hands WTP's server object to a delegate, as WTP does when it creates one. */
	static <T> T attach(T delegate, Class<?> delegateType, Server server) throws Exception {
		// getDeclaredMethod sees only methods declared by the given class, so the WTP base class
		// that declares initialize is passed in; setAccessible lets it be invoked from here.
		Method initialize = delegateType.getDeclaredMethod("initialize", Server.class, IProgressMonitor.class);
		initialize.setAccessible(true);
		initialize.invoke(delegate, server, null);
		return delegate;
	}

	/** Connects ServerBehaviour.socket to a listener playing the server program; gives what it reads. */
	static BufferedReader serverProgram() throws Exception {
		// Port 0 picks any free port; the listener is closed after accepting, while the accepted
		// connection stays open for reading.
		try (ServerSocket listener = new ServerSocket(0)) {
			// The static field is set directly, so any code reading ServerBehaviour.socket
			// afterwards writes to this test's listener.
			ServerBehaviour.socket = new Socket("127.0.0.1", listener.getLocalPort());
			return new BufferedReader(new InputStreamReader(listener.accept().getInputStream()));
		}
	}

	static Set<String> names(String line, String command) {
		assertTrue(line.startsWith(command), line);
		// Names come joined with ";" in no fixed order, so they are compared as a set; split drops
		// the trailing empty string, so "addContext:Shop;Core;" gives {Shop, Core}, and Set.of
		// fails the test if a name repeats.
		return Set.of(line.substring(command.length()).split(";"));
	}

	static IProject project(String name) {
		// With deep stubs, repeating a call chain with equal arguments returns the same nested
		// mock, so a test can later reach the very file object the code under test used.
		IProject project = mock(IProject.class, RETURNS_DEEP_STUBS);
		when(project.getName()).thenReturn(name);
		return project;
	}

	@Test
	void bundleRegistersEachClassAsItsExtensionPointWants() throws Exception {
		Manifest manifest = new Manifest(Files.newInputStream(Harness.BUNDLE.resolve("META-INF/MANIFEST.MF")));
		assertEquals("com.teldevan.jetty;singleton:=true", manifest.getMainAttributes().getValue("Bundle-SymbolicName"));
		assertTrue(BundleActivator.class.isAssignableFrom(Class.forName(manifest.getMainAttributes().getValue("Bundle-Activator"))));
		Map<String, String> attributes = new HashMap<>();
		// Every element's attributes are flattened into "element.attribute" keys; if an element
		// name occurs more than once, the last one's values remain.
		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Harness.BUNDLE.resolve("plugin.xml").toFile()).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap map = elements.item(i).getAttributes();
			for (int j = 0; j < map.getLength(); j++) {
				attributes.put(elements.item(i).getNodeName() + "." + map.item(j).getNodeName(), map.item(j).getNodeValue());
			}
		}
		Map<String, Class<?>> wanted = Map.of("startup.class", IStartup.class, "serverType.class", org.eclipse.wst.server.core.model.ServerDelegate.class,
			"serverType.behaviourClass", ServerBehaviourDelegate.class, "launchConfigurationType.delegate", ILaunchConfigurationDelegate.class,
			"sourcePathComputer.class", ISourcePathComputerDelegate.class, "runtimeClasspathProvider.class", RuntimeClasspathProviderDelegate.class);
		for (Map.Entry<String, Class<?>> entry : wanted.entrySet()) {
			// Loaded with initialize set to false, so static initialisers that need a running
			// Eclipse are not run.
			assertTrue(entry.getValue().isAssignableFrom(Class.forName(attributes.get(entry.getKey()), false, getClass().getClassLoader())), entry.getKey());
		}
		assertEquals("com.teldevan.jettyconnector.runtime", attributes.get("runtimeType.id"));
		// The ids tie the extensions together: server type and classpath provider name the runtime
		// type, the server type names its launch configuration type, and that names the source
		// path computer.
		assertEquals(attributes.get("runtimeType.id"), attributes.get("serverType.runtimeTypeId"));
		assertEquals(attributes.get("runtimeType.id"), attributes.get("runtimeClasspathProvider.runtimeTypeIds"));
		assertEquals("jst.web", attributes.get("moduleType.types"));
		assertEquals("com.teldevan.jettyconnector.server", attributes.get("serverType.id"));
		assertEquals(attributes.get("launchConfigurationType.id"), attributes.get("serverType.launchConfigId"));
		assertEquals(attributes.get("sourcePathComputer.id"), attributes.get("launchConfigurationType.sourcePathComputerId"));
	}

	/** A POST_CHANGE event for one changed file. */
	static IResourceChangeEvent changed(String path, String extension) throws Exception {
		IResource resource = mock(IResource.class);
		when(resource.getType()).thenReturn(IResource.FILE);
		when(resource.getFileExtension()).thenReturn(extension);
		when(resource.getFullPath()).thenReturn(new Path(path));
		IResourceDelta delta = mock(IResourceDelta.class);
		when(delta.getResource()).thenReturn(resource);
		// accept calls the visitor once with this same delta, which is enough for a change
		// touching a single file.
		doAnswer(call -> call.getArgument(0, IResourceDeltaVisitor.class).visit(delta)).when(delta).accept(any(IResourceDeltaVisitor.class));
		IResourceChangeEvent event = mock(IResourceChangeEvent.class);
		when(event.getType()).thenReturn(IResourceChangeEvent.POST_CHANGE);
		when(event.getDelta()).thenReturn(delta);
		return event;
	}

	@Test
	void workspaceChangesRedeployOrReloadProjects() throws Exception {
		// Core and Shop reference each other; Shop also lists Lib, which has no .classpath, and a source folder.
		Harness workspaceFolder = new Harness().project("Core", "\t<classpathentry kind=\"src\" path=\"/Shop\"/>\n").project("Shop",
			"\t<classpathentry kind=\"src\" path=\"/Lib\"/>\n\t<classpathentry kind=\"src\" path=\"src/main/java\"/>\n\t<classpathentry kind=\"src\" path=\"/Core\"/>\n");
		// The workspace root's location is the Harness folder that holds the .classpath files.
		when(workspace.getRoot().getLocation()).thenReturn(new Path(workspaceFolder.ws.toString()));
		new Activator().start(null);
		// Shop's dependencies include itself, Lib, which is listed although it has no .classpath,
		// and Core; src/main/java is a folder entry and adds no project, and Core's reference back
		// to Shop adds nothing new.
		assertEquals(Set.of("Core", "Lib", "Shop"), DependencyCache.getProjectDependecies("Shop"));
		ArgumentCaptor<IResourceChangeListener> listener = ArgumentCaptor.forClass(IResourceChangeListener.class);
		verify(workspace).addResourceChangeListener(listener.capture());
		new ServerBehaviour();
		BufferedReader server = serverProgram();
		// A changed class file in Core's bin redeploys Core and Shop, the project that references
		// it.
		listener.getValue().resourceChanged(changed("/Core/bin/a/A.class", "class"));
		assertEquals(Set.of("Core", "Shop"), names(server.readLine(), "redeployContext:"));
		listener.getValue().resourceChanged(changed("/Shop/src/a/A.java", "java"));
		listener.getValue().resourceChanged(changed("/Shop/WebContent/a.html", "html"));
		// The .java change sends nothing, since the next line read is the reload for the html
		// change; a web content change reloads only Shop.
		assertEquals("reloadContext:Shop;", server.readLine());
	}

	@Test
	void launchStartsTheServerProgramAndStopEndsIt() throws Exception {
		Harness harness = new Harness().shopAndCore("launched").write("jetty.conf", "{\"forceHttps\": false}");
		when(workspace.getRoot().getLocation()).thenReturn(new Path(harness.ws.toString()));
		// The part of JDT's VM runner: a java process from the runner configuration.
		IVMRunner runner = mock(IVMRunner.class);
		doAnswer(call -> {
			VMRunnerConfiguration configuration = call.getArgument(0);
			// Builds the java command from the runner configuration's classpath, main class and
			// program arguments.
			List<String> command = new ArrayList<>(List.of(Harness.JAVA_BIN + "java", "-cp", String.join(File.pathSeparator, configuration.getClassPath()),
				configuration.getClassToLaunch()));
			Collections.addAll(command, configuration.getProgramArguments());
			// Output goes to the Harness log so await can watch the console, and harness.process
			// lets the test wait for the exit.
			harness.process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(harness.log.toFile()).start();
			return null;
		}).when(runner).run(any(), any(), any());
		// A spy keeps the real launch while getVMRunner is replaced; doReturn stubs it without
		// calling the real method.
		ConfigurationDelegate delegate = spy(new ConfigurationDelegate());
		doReturn(runner).when(delegate).getVMRunner(any(), any());
		// Attached to the same wtpServer as the behaviour, so both see one stored module list.
		attach(new ServerDelegate(), org.eclipse.wst.server.core.model.ServerDelegate.class, wtpServer);
		// The module list saved on the server before launch; Shop is the context the started
		// server is then told to add.
		storedModules = List.of("Shop");
		ServerBehaviour behaviour = attach(new ServerBehaviour(), ServerBehaviourDelegate.class, wtpServer);
		ILaunchConfiguration configuration = mock(ILaunchConfiguration.class);
		try (MockedStatic<ServerUtil> serverUtil = mockStatic(ServerUtil.class)) {
			IServer server = mock(IServer.class);
			when(server.loadAdapter(ServerBehaviour.class, null)).thenReturn(behaviour);
			when(ServerUtil.getServer(configuration)).thenReturn(server);
			delegate.launch(configuration, "run", null, null);
		}
		verify(wtpServer).setServerState(IServer.STATE_STARTED);
		harness.await("Adding context:Shop", 1);
		// The body "launched:core" shows Shop's servlet ran with Core's class on its classpath.
		assertTrue(harness.get(80, "shop.dev.devhost.example", "/s").endsWith("launched:core"));

		// stop(false) asks for a normal stop; the program must then exit within thirty seconds and
		// the state become stopped.
		behaviour.stop(false);
		assertTrue(harness.process.waitFor(30, TimeUnit.SECONDS));
		verify(wtpServer).setServerState(IServer.STATE_STOPPED);
	}

	static IModule module(String name, String type) {
		IModule module = mock(IModule.class, RETURNS_DEEP_STUBS);
		when(module.getName()).thenReturn(name);
		when(module.getModuleType().getId()).thenReturn(type);
		return module;
	}

	@Test
	void modifiedModulesAreSentAndStoredOnce() throws Exception {
		ServerDelegate delegate = attach(new ServerDelegate(), org.eclipse.wst.server.core.model.ServerDelegate.class, wtpServer);
		new ServerBehaviour();
		BufferedReader server = serverProgram();
		IModule shop = module("Shop", "jst.web");
		IModule core = module("Core", "jst.utility");
		delegate.modifyModules(new IModule[] { shop, core }, new IModule[0], null);
		assertEquals(Set.of("Shop", "Core"), names(server.readLine(), "addContext:"));
		// Adding Shop again and removing Core sends one addContext and one removeContext, and Shop
		// is kept once in the stored list.
		delegate.modifyModules(new IModule[] { shop }, new IModule[] { core }, null);
		assertEquals("addContext:Shop;", server.readLine());
		assertEquals("removeContext:Core;", server.readLine());
		assertEquals(List.of("Shop"), storedModules);
		assertEquals(shop, delegate.getRootModules(shop)[0]);
		// A web module is its own root; the utility module Core has none, so null comes back.
		assertEquals(null, delegate.getRootModules(core));
	}

	@Test
	void openFileFromTheServerOpensTheEditorAtTheLine() throws Exception {
		IProject other = project("Other");
		IProject shop = project("Shop");
		// Deep stubs make this the file the editor code reaches under Shop's /src/ folder; exists
		// is true for it alone.
		IFile file = shop.getFolder(new Path("/src/")).getFile("com/x/Foo.java");
		when(file.exists()).thenReturn(true);
		when(workspace.getRoot().getProjects()).thenReturn(new IProject[] { other, shop });
		IMarker marker = mock(IMarker.class);
		when(file.createMarker(IMarker.TEXT)).thenReturn(marker);
		IWorkbenchPage page = mock(IWorkbenchPage.class);
		try (ServerSocket listener = new ServerSocket(0); MockedStatic<PlatformUI> ui = mockStatic(PlatformUI.class); MockedStatic<IDE> ide = mockStatic(IDE.class)) {
			when(PlatformUI.getWorkbench()).thenReturn(mock(IWorkbench.class, RETURNS_DEEP_STUBS));
			when(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()).thenReturn(page);
			ServerBehaviour.socket = new Socket("127.0.0.1", listener.getLocalPort());
			try (Socket serverProgram = listener.accept()) {
				serverProgram.getOutputStream().write("openFile:x\r\nopenFile:com.x.Foo$Inner:42\r\n".getBytes());
			}
			new JettyConnector().run();
			ide.verify(() -> IDE.openEditor(page, marker));
		}
		verify(marker).setAttribute(IMarker.LINE_NUMBER, 42);
		verify(marker).delete();
		// Other comes first in the project list, but its file mock reports exists as false, so no
		// marker may be made on it.
		verify(other.getFolder(any(IPath.class)).getFile("com/x/Foo.java"), never()).createMarker(any());
	}

	@Test
	void runtimeClasspathHoldsTheServletAndWebsocketApis() throws Exception {
		List<String> entries = new ArrayList<>();
		// Offers the real jar names found in target/classes/lib as the bundle's lib entries.
		for (String jar : Harness.BUNDLE.resolve("lib").toFile().list()) {
			entries.add("lib/" + jar);
		}
		when(bundle.getEntryPaths("lib")).thenReturn(Collections.enumeration(entries));
		Set<String> paths = new HashSet<>();
		for (IClasspathEntry entry : new RuntimeClasspathProvider().resolveClasspathContainer(null, null)) {
			paths.add(entry.getPath().toString());
		}
		// Only these three API jars are expected, whatever else the lib folder holds.
		assertEquals(Set.of(Harness.BUNDLE + "/lib/servlet-api-3.1.jar", Harness.BUNDLE + "/lib/websocket-servlet-9.4.8.v20171121.jar",
			Harness.BUNDLE + "/lib/websocket-api-9.4.8.v20171121.jar"), paths);
	}

	@Test
	void sourceLookupHasEachProjectsSrcFolder() throws Exception {
		IProject[] projects = { project("Core"), project("Shop") };
		when(workspace.getRoot().getProjects()).thenReturn(projects);
		Set<Object> expected = new HashSet<>();
		for (IProject project : projects) {
			Path location = new Path("/ws/" + project.getName() + "/src");
			// Each project's /src/ location maps back to a distinct folder mock, so the result
			// must hold one FolderSourceContainer per project.
			when(project.getFolder(new Path("/src/")).getLocation()).thenReturn(location);
			IFolder folder = mock(IFolder.class);
			when(workspace.getRoot().getContainerForLocation(location)).thenReturn(folder);
			expected.add(folder);
		}
		Set<Object> folders = new HashSet<>();
		for (ISourceContainer container : new SourcePathComputer().computeSourceContainers(null, null)) {
			folders.add(((FolderSourceContainer) container).getContainer());
		}
		assertEquals(expected, folders);
	}

	@Test
	void earlyStartupPreparesAndStartsTheServer() throws Exception {
		java.nio.file.Path eclipse = Files.createTempDirectory("eclipse");
		// The eclipse folder holds xjfw.epf beside the workspace folder, whose projects Core and
		// Shop each have a .project file.
		Files.write(eclipse.resolve("xjfw.epf"), "file_export_version=3.0\n".getBytes());
		java.nio.file.Path folder = Files.createDirectories(eclipse.resolve("workspace"));
		for (String name : new String[] { "Core", "Shop" }) {
			Files.createDirectories(folder.resolve(name));
			Files.write(folder.resolve(name + "/.project"), new byte[0]);
		}
		// .metadata has no .project file, and the checks below expect only Shop to be created.
		Files.createDirectories(folder.resolve(".metadata"));
		IWorkspaceRoot root = workspace.getRoot();
		when(root.getLocation()).thenReturn(new Path(folder.toString()));
		IProject core = project("Core");
		IProject shop = project("Shop");
		// The first call sees only Core and later calls see Core and Shop, as after Shop has been
		// imported.
		when(root.getProjects()).thenReturn(new IProject[] { core }, new IProject[] { core, shop });
		IProjectDescription description = mock(IProjectDescription.class);
		when(description.getName()).thenReturn("Shop");
		when(workspace.loadProjectDescription(new Path(folder + "/Shop/.project"))).thenReturn(description);
		when(root.getProject("Shop")).thenReturn(shop);
		IModule module = mock(IModule.class);
		IRuntimeWorkingCopy runtime = mock(IRuntimeWorkingCopy.class);
		IServerWorkingCopy created = mock(IServerWorkingCopy.class);
		IServer server = mock(IServer.class);
		IServerWorkingCopy workingCopy = mock(IServerWorkingCopy.class);
		IServer saved = mock(IServer.class);
		when(server.createWorkingCopy()).thenReturn(workingCopy);
		when(workingCopy.saveAll(eq(false), any())).thenReturn(saved);
		IPreferencesService preferences = mock(IPreferencesService.class);
		IExportedPreferences exported = mock(IExportedPreferences.class);
		when(preferences.readPreferences(any())).thenReturn(exported);
		IWorkbench workbench = mock(IWorkbench.class);
		try (MockedStatic<ServerCore> serverCore = mockStatic(ServerCore.class); MockedStatic<ServerUtil> serverUtil = mockStatic(ServerUtil.class);
			MockedStatic<Platform> platform = mockStatic(Platform.class); MockedStatic<PlatformUI> ui = mockStatic(PlatformUI.class)) {
			IRuntimeType runtimeType = mock(IRuntimeType.class);
			when(ServerCore.findRuntimeType("com.teldevan.jettyconnector.runtime")).thenReturn(runtimeType);
			when(runtimeType.createRuntime(eq("Jetty"), any())).thenReturn(runtime);
			IServerType serverType = mock(IServerType.class);
			when(ServerCore.findServerType("com.teldevan.jettyconnector.server")).thenReturn(serverType);
			when(serverType.createServer(eq("Jetty"), isNull(), any(), any())).thenReturn(created);
			// No server named Jetty exists at first, so one is created; the second lookup returns
			// the server that is then changed and started.
			when(ServerCore.findServer("Jetty")).thenReturn(null, server);
			when(ServerUtil.getModules(any(IProject.class))).thenReturn(new IModule[] { module });
			when(Platform.getPreferencesService()).thenReturn(preferences);
			when(PlatformUI.getWorkbench()).thenReturn(workbench);
			// Runs inside the try so the static mocks of ServerCore, ServerUtil, Platform and
			// PlatformUI are active.
			new Startup().earlyStartup();
		}
		verify(runtime).save(eq(false), any());
		verify(preferences).applyPreferences(eq(exported), any());
		verify(workbench).showPerspective(eq("org.eclipse.jdt.ui.JavaPerspective.Teldevan Java"), any());
		// Shop, on disk but not yet in the workspace, is created from its .project description and
		// opened; Core, already there, is left alone.
		verify(shop).create(description, null);
		verify(shop).open(null);
		verify(core, never()).create(any(IProjectDescription.class), any());
		verify(created).save(eq(false), any());
		// The existing server's working copy gets the project's module added and nothing removed,
		// and the saved server is started in run mode.
		verify(workingCopy).modifyModules(eq(new IModule[] { module }), eq(new IModule[0]), any());
		verify(saved).start(eq("run"), any(IProgressMonitor.class));
	}
}
