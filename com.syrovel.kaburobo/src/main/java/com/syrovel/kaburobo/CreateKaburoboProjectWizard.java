/*
 * Creates a Java project for robot development from a single name page. addPages builds that page
 * and warns when no home directory is set. performFinish creates, opens and configures the project
 * in one workspace operation run by the wizard container. The project handle from the main page is
 * read by both performFinish and getCreatedElement. The configuration element stored by
 * setInitializationData is used after a successful finish to update the perspective.
 */
package com.syrovel.kaburobo;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.actions.WorkbenchRunnableAdapter;
import org.eclipse.jdt.internal.ui.wizards.NewElementWizard;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.BuildPathsBlock;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class CreateKaburoboProjectWizard extends NewElementWizard implements
		IExecutableExtension {

	private WizardNewProjectCreationPage fMainPage;
	private IConfigurationElement fConfigElement;

	public CreateKaburoboProjectWizard() {
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_NEWJPRJ);
		setDialogSettings(JavaPlugin.getDefault().getDialogSettings());
		setWindowTitle("カブロボ");
	}

	/*
	 * @see Wizard#addPages
	 */
	public void addPages() {
		super.addPages();
		fMainPage = new WizardNewProjectCreationPage("Page 1");
		fMainPage.setTitle("カブロボプロジェクトの作成");
		fMainPage.setDescription("プロジェクト名を入力して、終了を選択してください。");
		addPage(fMainPage);

		// Only an error dialog is shown here; the page is already added and the wizard carries on.
		if (KaburoboPlugin.getDefault().getKaburoboHomePath() == null ||
			KaburoboPlugin.getDefault().getKaburoboHomePath().length() == 0) {
			
			MessageDialog.openError(
					null, "エラー", "カブロボホームが指定されていません。先に設定ページでカブロボホームを設定してください。");
		}
		
	}

	/*
	 * @see IWizard#performFinish()
	 */
	public boolean performFinish() {
		final IProject project = fMainPage.getProjectHandle();
		
		IWorkspaceRunnable op = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException,
					OperationCanceledException {

				// The project must exist and be open before a nature can be added. The
				// configurator then copies files into the Java project and edits its classpath.
				project.create(monitor);
				project.open(monitor);

				BuildPathsBlock.addJavaNature(project, monitor);

				KaburoboProjectConfigurator configurator =
					new KaburoboProjectConfigurator(
							project, monitor);
				configurator.configure();
			}
		};

		try {
			// Runs the operation with cancel enabled. A failure is reported through
			// handleFinishException and a cancellation just returns false, so in both cases the
			// wizard stays open.
			getContainer().run(canRunForked(), true,
					new WorkbenchRunnableAdapter(op, getSchedulingRule()));
		} catch (InvocationTargetException e) {
			handleFinishException(getShell(), e);
			return false;
		} catch (InterruptedException e) {
			return false;
		}

		// Reached only after the operation succeeded; fConfigElement is whatever element
		// setInitializationData stored.
		BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
		selectAndReveal(project.getProject());
		return true;
	}

	protected void finishPage(IProgressMonitor pm) throws InterruptedException,
			CoreException {

	}

	public IJavaElement getCreatedElement() {
		return JavaCore.create(fMainPage.getProjectHandle());
	}

	/**
	 * Method declared on IExecutableExtension.
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) {
		fConfigElement = config;
	}

}
