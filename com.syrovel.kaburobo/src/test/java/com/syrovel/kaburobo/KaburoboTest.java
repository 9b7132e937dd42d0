/*
 * Drives the plug-in inside a running workbench by opening its preference dialog, new-project
 * wizard and launch action, and working their SWT widgets directly. It then checks the preference
 * store, the KABUROBO_HOME classpath variable, the project's resolved classpath, build markers and
 * the launched process's console output. Widgets are found by a depth-first search of the control
 * tree, and input is simulated by setting text and firing KeyUp, FocusOut and Selection events.
 * Tests that depend on the home folder reset it first through setHome, because the preference and
 * the variable carry over between tests. Asynchronous results are awaited by pumping the display's
 * event loop until a condition holds or sixty seconds pass.
 */
package com.syrovel.kaburobo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in's three features through the workbench, as a user does, against the stand-in
 * kaburobo home that the build assembles (stubs/target/home).
 */
public class KaburoboTest {

	/**
	 * The kaburobo.test.home property must be set, or new File throws and the class can't
	 * initialize; normalizing drops redundant path segments so strings built from HOME compare
	 * equal to the Path values read back.
	 */
	private static final String HOME =
			new File(System.getProperty("kaburobo.test.home")).toPath().normalize().toString();

	@Test
	public void preferencePageSavesHomeAndClasspathVariable() {
		// Starting from HOME means the assertions below can pass only if pressing OK stored the
		// typed HOME/lib and pushed it into the variable.
		setHome(HOME);
		PreferenceDialog dialog = openPreferencePage(HOME + "/lib");
		// click asserts the button is enabled first, so this also checks that the page accepted an
		// existing folder.
		click(button(dialog.getShell(), IDialogConstants.OK_ID));

		assertEquals(HOME + "/lib", KaburoboPlugin.getDefault().getKaburoboHomePath());
		assertEquals(new Path(HOME + "/lib"), JavaCore.getClasspathVariable("KABUROBO_HOME"));
	}

	@Test
	public void preferencePageRefusesMissingFolder() {
		setHome(HOME);
		PreferenceDialog dialog = openPreferencePage(HOME + "/missing");
		// The dialog was opened without blocking, so it is closed even when an assertion fails;
		// otherwise it would stay open over the workbench for later tests.
		try {
			assertFalse(((PreferencePage) dialog.getSelectedPage()).isValid());
			assertFalse(button(dialog.getShell(), IDialogConstants.OK_ID).isEnabled());
		} finally {
			dialog.close();
		}
		// OK was never pressed, so both the preference and the variable must still hold HOME from
		// setHome.
		assertEquals(HOME, KaburoboPlugin.getDefault().getKaburoboHomePath());
		assertEquals(new Path(HOME), JavaCore.getClasspathVariable("KABUROBO_HOME"));
	}

	@Test
	public void wizardCreatesProjectBuiltAgainstHome() throws Exception {
		IJavaProject project = createProject("robots");

		assertTrue(project.getProject().isOpen());
		assertTrue(project.getProject().hasNature(JavaCore.NATURE_ID));
		// Resolution yields concrete paths, so the jars are compared as absolute paths under HOME;
		// true skips unresolvable entries instead of throwing.
		IClasspathEntry[] entries = project.getResolvedClasspath(true);
		List paths = new ArrayList();
		for (int i = 0; i < entries.length; i++) {
			paths.add(entries[i].getPath());
		}
		IPath jar = new Path(HOME + "/lib/kaburobo.jar");
		assertTrue(paths.containsAll(Arrays.asList(new IPath[] { jar,
				new Path(HOME + "/lib/hsqldb.jar"), new Path(HOME + "/lib/xalan.jar") })), paths.toString());
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		// Severities rise from info to error, so a maximum below SEVERITY_ERROR means the full
		// build left no error marker anywhere in the project.
		assertTrue(project.getProject().findMaxProblemSeverity(
				IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
		// paths was filled in the same order as entries, so the jar's index in paths picks its
		// classpath entry.
		assertEquals(new File(HOME + "/doc/javadoc/").toURL(),
				JavaUI.getLibraryJavadocLocation(entries[paths.indexOf(jar)]));
	}

	@Test
	public void launchActionRunsRobotThroughDriver() throws Exception {
		IJavaProject project = createProject("launch");
		IPackageFragment pkg = project.findPackageFragmentRoot(project.getPath().append("src"))
				.createPackageFragment("robot", true, null);
		ICompilationUnit robot = pkg.createCompilationUnit(
				"SampleRobot.java", "package robot;\npublic class SampleRobot {}\n", true, null);
		ICompilationUnit noType = pkg.createCompilationUnit(
				"package-info.java", "package robot;\n", true, null);
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);

		// No type: the action shows the failure in a dialog and builds no configuration.
		Display.getCurrent().timerExec(500, KaburoboTest::closeErrorDialog);
		// The closing timer was queued before this call because the error dialog may block run
		// until it is closed.
		run(noType);
		assertEquals(0, kaburoboConfigurations());

		// Running twice and then counting one configuration shows the second run reuses the one
		// named Kaburobo rather than adding another.
		launch(robot);
		IProcess process = launch(robot).getProcesses()[0];
		assertEquals(1, kaburoboConfigurations());
		String line = "KabuRoboDriver: robot.SampleRobot kaburobo.home=" + HOME;
		// The console may not exist yet when the process ends and its text arrives asynchronously,
		// so both are polled; the line must echo the robot class and a kaburobo.home equal to
		// HOME.
		waitFor(() -> DebugUITools.getConsole(process) != null && ((TextConsole) DebugUITools
				.getConsole(process)).getDocument().get().contains(line));
		assertEquals(0, process.getExitValue());
	}

	private static void setHome(String home) {
		// The store is written first because updateKaburoboClasspathVariable reads the home path
		// back from it.
		KaburoboPlugin.getDefault().getPreferenceStore().setValue("kaburobo.home", home);
		KaburoboPlugin.getDefault().updateKaburoboClasspathVariable();
	}

	private static Shell workbenchShell() {
		// Needs at least one open workbench window; index 0 throws otherwise.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	private static PreferenceDialog openPreferencePage(String folder) {
		// The workbench's own preference nodes, as Window > Preferences shows them. (PreferencesUtil
		// can't be named here: this test's fragment would then import org.eclipse.ui.dialogs from
		// org.eclipse.ui.workbench alone and hide WizardNewProjectCreationPage from the bundle.)
		PreferenceDialog dialog = new PreferenceDialog(workbenchShell(),
				PlatformUI.getWorkbench().getPreferenceManager());
		dialog.setSelectedNode("com.syrovel.kaburobo.preferences");
		dialog.setBlockOnOpen(false);
		// With blocking off, open returns at once, so this thread can keep driving the dialog.
		dialog.open();
		// Only the first Text on the page is filled, so the folder field must come first in its
		// control tree.
		type(((PreferencePage) dialog.getSelectedPage()).getControl(), folder);
		return dialog;
	}

	/** Creates a project with the カブロボ wizard as File > New > Project does. */
	private static IJavaProject createProject(String name) throws Exception {
		setHome(HOME);
		// Setting "always" keeps a perspective-switch prompt from appearing when Finish creates
		// the project.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide")
				.put("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", "always");
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.syrovel.kaburobo.wizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(workbenchShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		type(dialog.getCurrentPage().getControl(), name);
		click(button(dialog.getShell(), IDialogConstants.FINISH_ID));
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
	}

	/** Types into the first text field under control. */
	private static void type(Control control, String value) {
		Text text = (Text) find(control, Text.class, null);
		text.setText(value);
		// setText sends no key or focus events, so these are fired by hand for listeners that
		// validate or store on them.
		text.notifyListeners(SWT.KeyUp, new Event());
		text.notifyListeners(SWT.FocusOut, new Event());
	}

	private static Button button(Shell shell, int id) {
		return (Button) find(shell, Button.class, Integer.valueOf(id));
	}

	private static void click(Button button) {
		assertTrue(button.isEnabled());
		// notifyListeners runs the listeners synchronously, so the OK or Finish handling has
		// finished when click returns.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Control find(Control control, Class type, Object data) {
		// A null data matches any control; otherwise the control's data must equal it, which is
		// how a JFace dialog button's id is matched.
		if (type.isInstance(control) && (data == null || data.equals(control.getData()))) {
			return control;
		}
		// Children are searched depth first in getChildren order, and the first match wins.
		Control[] children = control instanceof Composite
				? ((Composite) control).getChildren() : new Control[0];
		for (int i = 0; i < children.length; i++) {
			Control found = find(children[i], type, data);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void run(ICompilationUnit unit) {
		LaunchAction action = new LaunchAction();
		// No IAction is passed to either call; the selection holds just the one unit.
		action.selectionChanged(null, new StructuredSelection(unit));
		action.run(null);
	}

	private static void closeErrorDialog() {
		Shell[] shells = Display.getCurrent().getShells();
		for (int i = 0; i < shells.length; i++) {
			if ("エラー".equals(shells[i].getText())) {
				shells[i].close();
			}
		}
	}

	/** Runs the action on unit as the popup menu does and waits for the launch to end. */
	private static ILaunch launch(ICompilationUnit unit) {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Clearing old launches lets the wait below count exactly the one this run starts.
		manager.removeLaunches(manager.getLaunches());
		run(unit);
		waitFor(() -> manager.getLaunches().length == 1 && manager.getLaunches()[0].isTerminated());
		return manager.getLaunches()[0];
	}

	private static int kaburoboConfigurations() throws Exception {
		ILaunchConfiguration[] all = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurations();
		int count = 0;
		for (int i = 0; i < all.length; i++) {
			// Configurations are counted by name alone.
			if (all[i].getName().equals("Kaburobo")) {
				count++;
			}
		}
		return count;
	}

	private static void waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// When no event is pending, the 50 ms no-op timer wakes sleep so the condition is
			// checked again even if nothing else arrives.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}
}
