/*
 * Builds the settings view from the base class's pages, with the Optimizer page added to that
 * list.
 */
package com.quabelix.websiteoptimizer.settings;

import com.quabelix.model.Model;
import com.quabelix.ui.settings.SettingsPanel;

import java.util.List;

import javax.swing.JPanel;

public final class OptimizerSettingsPanel extends SettingsPanel {
	
	public OptimizerSettingsPanel(Model model) {
		super(model);
	}
	
	@Override
	protected final List<JPanel> getSettingPanels() {
        List<JPanel> panels = super.getSettingPanels();
        // Appended after the base pages, so the Optimizer page comes last.
        panels.add(new OptimizerSettingPanel(model));
        return panels;
	}
}
