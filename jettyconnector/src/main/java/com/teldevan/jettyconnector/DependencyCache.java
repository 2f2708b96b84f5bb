/*
 * Keeps, for each workspace project, the transitive set of projects it references as source
 * entries in its .classpath. loadCache() must run first, because it sets the workspace root that
 * recursive parse() calls use to find each referenced project. After that, getDependentProject()
 * answers the reverse question: which projects depend on a given module.
 */
package com.teldevan.jettyconnector;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DependencyCache {

	/**
	 * Maps each project name to every project it depends on, directly or transitively. The map is
	 * concurrent because the change listener iterates it through getDependentProject().
	 */
	private static Map<String,Set<String>>dependencies=new ConcurrentHashMap<>();
	private static String workspacePath=null;
	
	/**
	 * A project whose .classpath is missing gets no entry. Cycle example: parsing A registers A={}
	 * and then parses B, which finds A already present and ends with B={A}; A then adds B and B's
	 * set, ending with A={A,B}.
	 */
	public static void parse(String project,String classpath) {
		if(!new File(classpath).exists()) {
			return;
		}
		try{    
			Set<String> projectDependencies=new HashSet<>();
			// Registered before its dependencies are parsed, so a cycle between projects ends here.
			dependencies.put(project, projectDependencies);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(classpath);
			Node node = doc.getFirstChild();
			NodeList classpathentries=node.getChildNodes();
			for(int i = 0 ; i < classpathentries.getLength() ; i++) {
				Node classpathentry=classpathentries.item(i);
				if(classpathentry.getNodeName().equals("classpathentry") && classpathentry.getAttributes().getNamedItem("kind").getNodeValue().equals("src")) {
					String module = classpathentry.getAttributes().getNamedItem("path").getNodeValue();
					// The project's own source folders like "src" are not dependencies; referenced
					// projects like "/Core" become "Core".
					if(!module.startsWith("/")){
						continue;
					}
					module=module.substring(1);
					projectDependencies.add(module);
					// check if dependency is loaded
					if(!dependencies.containsKey(module)) {
						// Dependencies are parsed first and merged transitively.
						parse(module,workspacePath+"/"+module+"/.classpath");
					}
					// A dependency without .classpath is never added and adds nothing more.
					projectDependencies.addAll(dependencies.getOrDefault(module, new HashSet<>()));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}  
	}
	
	public static Set<String> getProjectDependecies(String project){
		return dependencies.get(project);
	}
	
	/**
	 * Reverse lookup that scans every entry: with A={B,C} and B={C}, asking for "C" gives {A,B}.
	 * An unknown module gives an empty set.
	 */
	public static Set<String> getDependentProject(String module){
		Set<String> projects=new HashSet<>();
		for(String p:dependencies.keySet()) {
			if(dependencies.get(p).contains(module)) {
				projects.add(p);
			}
		}
		return projects;
	}
	
	public static void loadCache() {
		if(workspacePath==null) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspacePath = workspace.getRoot().getLocation().toString();
		}
		File workspaceRoot=new File(workspacePath);
		// Every top-level entry except .metadata is tried, and parse() skips folders that have no
		// .classpath. A project already parsed as another project's dependency is parsed again
		// here, which replaces its entry.
		for(String dir:workspaceRoot.list()) {
			if(!dir.equals(".metadata")) {
				parse(dir, workspacePath+"/"+dir+"/.classpath");
			}
		}
	}
	
}
