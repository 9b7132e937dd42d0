package com.syrovel.kaburobo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The bundle's activator. It holds the kaburobo home folder that KaburoboPreferencePage writes
 * under "kaburobo.home".
 */
public class KaburoboPlugin extends AbstractUIPlugin {

	private static KaburoboPlugin plugin;

	public KaburoboPlugin() {
		plugin = this;
	}

	public static KaburoboPlugin getDefault() {
		return plugin;
	}

	public String getKaburoboHomePath() {
		return getPreferenceStore().getString("kaburobo.home");
	}

	/**
	 * Sets the classpath variable KABUROBO_HOME, which the launch and the project's build path
	 * name, to the kaburobo home folder.
	 */
	public void updateKaburoboClasspathVariable() {
		try {
			JavaCore.setClasspathVariable(
					"KABUROBO_HOME", new Path(getKaburoboHomePath()), null);
		} catch (JavaModelException e) {
			getLog().log(e.getStatus());
		}
	}

	/**
	 * The absolute file system path of a file or folder in this bundle. A bundle installed as a
	 * jar has the entry extracted first. Returns null when the entry can't be had.
	 */
	public static String getFilePath(String path) {
		try {
			URL url = FileLocator.toFileURL(
					getDefault().getBundle().getEntry(path));
			return new File(url.getPath()).getAbsolutePath();
		} catch (IOException e) {
			getDefault().getLog().error("cannot find " + path, e);
			return null;
		}
	}
}
