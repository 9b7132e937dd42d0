/*
 * Fills a newly created Java project with template files and library settings. configure runs an
 * Ant build that copies a template directory into the project folder, with the home path passed as
 * a property. It then refreshes the workspace and sets the Javadoc location on the classpath entry
 * for the main library jar. Fields set in the constructor are shared by every step, and the
 * progress monitor is passed on to Ant, the refresh and the final classpath write. The other
 * private helpers rebuild the library classpath entries, define a string variable for the home, or
 * create the launch configuration.
 */
package com.syrovel.kaburobo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.internal.variables.StringVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class KaburoboProjectConfigurator {

	private IProject project;
	private IJavaProject javaProject;
	private IProgressMonitor monitor;

	public KaburoboProjectConfigurator(IProject project,
			IProgressMonitor monitor) {

		this.project = project;
		this.monitor = monitor;
		
		// A null handle stops construction at once, so later steps can use javaProject without
		// checking it.
		javaProject = JavaCore.create(project);
		if (javaProject == null) {
			throw new IllegalStateException("fail to create JavaProject");
		}
	}

	public void configure() throws CoreException {
		copyResources();
		// Refreshing follows the copy because Ant writes straight to disk. Without it the workspace
		// would not list the copied files, and addJavaDoc would not see the copied .classpath.
		project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
		addJavaDoc();
	}

	private void createKaburoboClassPath() throws JavaModelException {

		IPath kaburoboHomePath = new Path(
				"KABUROBO_HOME"
				);

		// すべてのクラスパスエントリのうち、KABUROBO_HOMEでないものを取得する。
		//
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		List cp = new ArrayList(entries.length+1);
		// Keeps every entry except variable entries under KABUROBO_HOME, so repeated calls do not
		// duplicate the three entries added below. For example, KABUROBO_HOME/lib/kaburobo.jar is
		// dropped while a project or container entry stays.
		for (int i = 0; i < entries.length; i++) {
			IClasspathEntry entry = entries[i];
			if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE ||
				!entry.getPath().toOSString().startsWith(kaburoboHomePath.toOSString())){
					cp.add(entry);
			}
		}

		IPath kaburoboJarPath =
			kaburoboHomePath.append("lib").append("kaburobo.jar");
		IPath kaburoboSourceAttachPath = 
			kaburoboHomePath.append("src");

		// Only the main jar gets a source attachment, KABUROBO_HOME/src.
		cp.add(JavaCore.newVariableEntry(
				kaburoboJarPath, kaburoboSourceAttachPath, null));
		
		cp.add(JavaCore.newVariableEntry(
				kaburoboHomePath.append("lib").append("hsqldb.jar"), null, null));

		cp.add(JavaCore.newVariableEntry(
				kaburoboHomePath.append("lib").append("xalan.jar"), null, null));

		javaProject.setRawClasspath(
				(IClasspathEntry[])cp.toArray(
						new IClasspathEntry[cp.size()]), null);
	}
	
	private void addJavaDoc() throws JavaModelException {
		try {
			// The Javadoc location is set on the classpath entry that resolves to the absolute jar
			// path, home/lib/kaburobo.jar, as its javadoc_location attribute. A malformed URL is only
			// printed and project creation goes on.
			String kaburoboHomeValue = 
                KaburoboPlugin.getDefault().getKaburoboHomePath();        

            // java docの場所を入れて置く
            IPath absKaburoboJarPath = 
                new Path(kaburoboHomeValue).append("lib").append(
                		"kaburobo.jar");
            
            File javaDocFile = 
                new File(
                        kaburoboHomeValue + "/doc/javadoc/");
            
            URL javaDocURL;
            javaDocURL = javaDocFile.toURL();
            
            // Read from the copied .classpath: the Java model has not seen it yet.
            IClasspathEntry[] entries = javaProject.readRawClasspath();
            for (int i = 0; i < entries.length; i++) {
                IClasspathEntry entry = entries[i];
                // A variable entry matches when its path resolves to the absolute jar path. For
                // example, KABUROBO_HOME/lib/kaburobo.jar resolves to <home>/lib/kaburobo.jar. The
                // rebuilt entry keeps the source attachment, access rules and export flag, but its
                // extra attributes become just the Javadoc location.
                if (entry.getEntryKind() == IClasspathEntry.CPE_VARIABLE &&
                    absKaburoboJarPath.equals(JavaCore.getResolvedVariablePath(entry.getPath()))) {
                    entries[i] = JavaCore.newVariableEntry(entry.getPath(),
                            entry.getSourceAttachmentPath(), entry.getSourceAttachmentRootPath(),
                            entry.getAccessRules(), new IClasspathAttribute[] {
                                JavaCore.newClasspathAttribute(
                                        IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME,
                                        javaDocURL.toExternalForm()) },
                            entry.isExported());
                }
            }
            // Writes the edited entries together with the output location read from the same
            // .classpath file, so the copied output folder setting is kept.
            javaProject.setRawClasspath(
                    entries, javaProject.readOutputLocation(), monitor);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void createLaunchConfiguration() throws CoreException {

		KaburoboLauncher builder =
			new KaburoboLauncher();
		builder.setJavaProject(javaProject);
		builder.createLaunchConfig();
	}

	private void createKaburoboHomeVariable() throws CoreException {

		IStringVariableManager manager =
			StringVariableManager.getDefault();
		IValueVariable variable =
			manager.getValueVariable("kaburobo_home");
		// The variable is created only once. An existing kaburobo_home keeps its old value even if
		// the home preference has changed since.
		if (variable == null) {
            variable =
                manager.newValueVariable(
                		"kaburobo_home", "カブロボのホームディレクトリ");
            variable.setValue(
            		KaburoboPlugin.getDefault().getKaburoboHomePath());            
            manager.addVariables(new IValueVariable[] { variable });
		}
	}
	
	/*
	 * Antを起動してリソースをコピーする
	 */
	private void copyResources() throws CoreException {

		String buildFileLoc = KaburoboPlugin.getFilePath("resource/build.xml");
		
		String fromDir = KaburoboPlugin.getFilePath("templates/basic");
		String toDir = javaProject.getProject().getLocation().toOSString();
		String kaburoboHome = KaburoboPlugin.getDefault().getKaburoboHomePath();
		// Backslashes become forward slashes before the path reaches Ant, for example C:\kaburobo
		// becomes C:/kaburobo.
		kaburoboHome = kaburoboHome.replaceAll("\\\\", "/");
		
		Properties userProperties = new Properties();
		userProperties.setProperty("kaburobo.from.dir", fromDir);
		userProperties.setProperty("kaburobo.to.dir", toDir);
		userProperties.setProperty("kaburobo.home", kaburoboHome);
		
		AntRunner runner = new AntRunner();
		runner.setBuildFileLocation(buildFileLoc);
		// The build file receives kaburobo.from.dir, kaburobo.to.dir and kaburobo.home as user
		// properties. run returns when the build ends, and a build failure surfaces as
		// CoreException.
		runner.addUserProperties((Map) userProperties);
		runner.run(monitor);
	}
}
