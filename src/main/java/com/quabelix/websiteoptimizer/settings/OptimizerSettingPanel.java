/*
 * Settings page titled "Optimizer" that shows two label and text field rows, one for
 * HTMLExtensions and one for ReplacePropertiesFile, each field bound to the model key of the same
 * name.
 */
package com.quabelix.websiteoptimizer.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.ui.settings.SettingPanel;

import javax.swing.JLabel;

final class OptimizerSettingPanel extends SettingPanel {
    OptimizerSettingPanel(Model model) {
        super(model, "Optimizer");
    }
    
    @Override
    protected final void initUI() {
    	JLabel htmlLabel = getLabel("HTMLExtensions");
        AdvancedTextField htmlTextField = new AdvancedTextField(model, "HTMLExtensions");
        add(htmlLabel);
        // The "wrap" constraint ends the row after each field, so each setting gets its own line.
        add(htmlTextField, "wrap");
        JLabel propertiesLabel = getLabel("ReplacePropertiesFile");
        AdvancedTextField propertiesFileTextField = new AdvancedTextField(model, "ReplacePropertiesFile");
        add(propertiesLabel);
        add(propertiesFileTextField, "wrap");
    }
}
