/*
 * Builds a Java application launch configuration named Kaburobo and launches it in the chosen
 * mode. The configuration runs a fixed driver class and passes the robot class name as its program
 * arguments. Callers set the project, robot class and mode through the setters before runRoboto,
 * and createLaunchConfig reads them when building the configuration. The classpath is written out
 * explicitly instead of being computed by default. It holds an optional tools jar, the project,
 * three jars under the KABUROBO_HOME variable, and then the JRE container.
 */
package com.syrovel.kaburobo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

public class KaburoboLauncher implements IJavaLaunchConfigurationConstants {

    private String             robotClassName;
    private IJavaProject       javaProject;
    private String             runMode = ILaunchManager.RUN_MODE;
    
    private String classToLaunch = "jp.kaburobo.driver.KabuRoboDriver";
    /**
     * Evaluated once when the launcher is created, so a home path changed later does not reach
     * this instance. By string concatenation, a null home becomes the text null.
     */
    private String vmArgs        = "-Dkaburobo.home=" + KaburoboPlugin.getDefault().getKaburoboHomePath();
    
	public void setRobotClassName(String robotClassName) {
		this.robotClassName = robotClassName;
	}

	public void setJavaProject(IJavaProject javaProject) {
		this.javaProject = javaProject;
	}

	public void setRunMode(String runMode) {
		this.runMode = runMode;
	}

	/**
	 * Each call rebuilds and saves the configuration before launching, so values given to the
	 * setters take effect every time.
	 */
	public void runRoboto() throws CoreException {
		DebugUITools.launch(createLaunchConfig(), runMode);
	}

	/**
	 * Builds and saves the "Kaburobo" configuration that runRoboto launches.
	 */
	public ILaunchConfiguration createLaunchConfig() throws CoreException {
		IVMInstall jre = JavaRuntime.getDefaultVMInstall();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.
				getLaunchConfigurationType(ID_JAVA_APPLICATION);
		
		// Deletes an existing Java application configuration named Kaburobo, so the new one
		// replaces it instead of sitting beside it. The break means only the first match is
		// removed.
		ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
		for (int i = 0; i < configurations.length; i++) {
			ILaunchConfiguration configuration = configurations[i];
			if (configuration.getName().equals("Kaburobo")) {
				configuration.delete();
				break;
			}
		}

		ILaunchConfigurationWorkingCopy workingCopy=
			type.newInstance(null, "Kaburobo");
		workingCopy.setAttribute(ATTR_VM_INSTALL_NAME, jre.getName());
		workingCopy.setAttribute(ATTR_VM_INSTALL_TYPE, jre.getVMInstallType().getId());
		workingCopy.setAttribute(ATTR_MAIN_TYPE_NAME, classToLaunch);
		workingCopy.setAttribute(ATTR_PROGRAM_ARGUMENTS, robotClassName);
		
		// The jar path comes from the default VM's install location, for example
		// <install>/lib/tools.jar, and is put on the user classpath when that VM has one (Java 8
		// and older).
		File jdkHome = jre.getInstallLocation();
		IPath toolsPath = (new Path(jdkHome.getAbsolutePath())).
		append("lib").append("tools.jar");
		
		IRuntimeClasspathEntry toolsEntry =
			JavaRuntime.newArchiveRuntimeClasspathEntry(toolsPath);
		toolsEntry.setClasspathProperty(IRuntimeClasspathEntry.USER_CLASSES);
		
		IPath systemLibsPath = new Path(JavaRuntime.JRE_CONTAINER);
		IRuntimeClasspathEntry systemLibsEntry =
			JavaRuntime.newRuntimeContainerClasspathEntry(
					systemLibsPath, IRuntimeClasspathEntry.STANDARD_CLASSES);
		IRuntimeClasspathEntry projectEntry =
			JavaRuntime.newProjectRuntimeClasspathEntry(javaProject);
		
		// クラスパスの書き込み
		List classpath = new ArrayList();
		// List order is search order. The tools jar and project classes come first, the library
		// jars follow and the JRE container is last. The tools entry is added only when the file
		// exists on disk.
		if (toolsPath.toFile().exists()) {
			classpath.add(toolsEntry.getMemento());
		}
		classpath.add(projectEntry.getMemento());
		
		IRuntimeClasspathEntry[] kaburoboClassPath = getKaburoboClassPath();
		for (int i = 0; i < kaburoboClassPath.length; i++) {
			classpath.add(kaburoboClassPath[i].getMemento());
		}

		classpath.add(systemLibsEntry.getMemento());
		
		workingCopy.setAttribute(
				ATTR_CLASSPATH, classpath);
		// With the default classpath turned off, the launch uses exactly the mementos collected
		// above.
		workingCopy.setAttribute(
				ATTR_DEFAULT_CLASSPATH, false);
		workingCopy.setAttribute(ATTR_VM_ARGUMENTS, vmArgs);
		
		// 構成の作成
		return workingCopy.doSave();
	}
	
	/**
	 * Each returned entry is the variable path KABUROBO_HOME/lib/<jar>, resolved through the
	 * classpath variable at launch. Each is marked as user classes, so it joins the user classpath
	 * beside the project.
	 */
	private IRuntimeClasspathEntry[] getKaburoboClassPath() {
		String[] jars = new String[] {
			"kaburobo.jar",
			"hsqldb.jar",
			"xalan.jar"
		};
		IRuntimeClasspathEntry[] result =
			new IRuntimeClasspathEntry[jars.length];
		
		for (int i = 0; i < result.length; i++) {
			System.out.println(jars[i]);
			IPath path =
				new Path(
						"KABUROBO_HOME").
						append("lib").append(jars[i]);
			result[i] = JavaRuntime.newVariableRuntimeClasspathEntry(path);
			result[i].setClasspathProperty(
					IRuntimeClasspathEntry.USER_CLASSES);
		}
		
		return result;
	}
}
