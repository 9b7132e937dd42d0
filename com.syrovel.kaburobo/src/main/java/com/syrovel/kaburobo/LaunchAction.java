/*
 * Context-menu action that launches the selected compilation unit as a robot. selectionChanged
 * records the current selection. run takes the unit's project and its primary type's fully
 * qualified name and hands them, with the run mode, to a KaburoboLauncher.
 */
package com.syrovel.kaburobo;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class LaunchAction implements IObjectActionDelegate {

    private ISelection selection;
    /**
     * Defaults to run mode; setRunMode can switch it, for example to ILaunchManager.DEBUG_MODE,
     * before run is called.
     */
    private String     runMode = ILaunchManager.RUN_MODE;
    
    public void setRunMode(String runMode) {
		this.runMode = runMode;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    public void run(IAction action) {
    	System.out.println("run!");
        
    	KaburoboPlugin.getFilePath("resource/build.xml");
		
        try {
            // The first selected element is cast to a compilation unit. Any failure, including a
            // wrong element type or a missing primary type, is shown to the user and nothing is
            // launched.
            ICompilationUnit cu =
                (ICompilationUnit) ((IStructuredSelection) selection)
                        .getFirstElement();

            IJavaProject javaProject = cu.getJavaProject();            
            String robotClassName =
            	cu.findPrimaryType().getFullyQualifiedName();
            
            KaburoboLauncher launcher =
            	new KaburoboLauncher();
            launcher.setJavaProject(javaProject);
            launcher.setRobotClassName(robotClassName);
            launcher.setRunMode(runMode);
            // runRoboto saves a fresh Kaburobo configuration for this class and launches it in
            // runMode.
            launcher.runRoboto();
            
        }catch(Exception e) {
        	e.printStackTrace();
        	// The dialog appends the exception's text to the message so the user sees the cause.
        	MessageDialog.openError(
        			null, "エラー", "カブロボとして実行できません。\n" + e);
        }        
    }

    public void selectionChanged(IAction action, ISelection selection) {
        this.selection = selection;
    }
}
