/*
 * Preference page with one directory field for the home directory, stored under the key
 * kaburobo.home in the plugin's preference store. When OK is pressed, the field is saved first and
 * then the plugin's updateKaburoboClasspathVariable is called.
 */
package com.syrovel.kaburobo;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class KaburoboPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

     private Text kaburoboHomeText;
     
     public KaburoboPreferencePage() {
         super(FieldEditorPreferencePage.GRID);
         setPreferenceStore(KaburoboPlugin.getDefault().getPreferenceStore());
     }
     
     protected void createFieldEditors() {
         DirectoryFieldEditor fileField =
             new DirectoryFieldEditor(
                     "kaburobo.home", "カブロボ・ホーム",
                     getFieldEditorParent());
         addField(fileField);
     }
     
     public void init(IWorkbench workbench) {
     }

     public boolean performOk() {
         // super.performOk writes the field to the store first, so the variable update runs after
         // the new value is stored.
         boolean result = super.performOk();
         KaburoboPlugin.getDefault().updateKaburoboClasspathVariable();
         return result;
     }
}
