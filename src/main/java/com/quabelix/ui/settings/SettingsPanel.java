package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The setting panels as tabs, each titled by the string of its name.
 */
public class SettingsPanel extends JPanel {

	protected Model model;

	public SettingsPanel(Model model) {
		super(new BorderLayout());
		this.model = model;
		JTabbedPane tabs = new JTabbedPane();
		for (JPanel panel : getSettingPanels()) {
			tabs.addTab(model.getRscString(panel.getName()), panel);
		}
		add(tabs);
	}

	/** A mutable list that subclasses add their panels to. */
	protected List<JPanel> getSettingPanels() {
		return new ArrayList<>();
	}
}
