/*
 * Wizard page showing one labelled checkbox in a vertical column. createLabeledRow builds a
 * horizontal row holding a label and returns it, so the caller can add its own control beside the
 * text.
 */
package com.syrovel.kaburobo;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewKaburoboProjectWizardPage1 extends WizardPage{

    private Text text1;
    private Button buildFileCheck;
	
    
    public NewKaburoboProjectWizardPage1() {
        super("page1");
        setTitle("title page1");
        setDescription("desctiption1");
    }
    
    public void createControl (Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.VERTICAL));
        
        Composite row0 = createLabeledRow(
        		composite, "ビルドファイルを作成する");
        	// The checkbox is created in the returned row, so it sits to the right of the label
        	// text.
        	buildFileCheck = new Button(row0, SWT.CHECK);
        
        // setControl registers the outer composite as the page's control, which a wizard page
        // needs before it can be shown.
        setControl(composite);
    }

    private Composite createLabeledRow(Composite parent, String labelText) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.HORIZONTAL));

        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText);
        return composite;
    }
}
