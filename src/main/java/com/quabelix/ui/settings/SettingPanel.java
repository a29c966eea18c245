package com.quabelix.ui.settings;

import com.quabelix.model.Model;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * One tab of the settings, named by the key of its title.
 */
public abstract class SettingPanel extends JPanel {

	protected Model model;

	protected SettingPanel(Model model, String name) {
		super(new MigLayout("", "[pref!][grow,fill]"));
		this.model = model;
		setName(name);
		initUI();
	}

	protected abstract void initUI();

	protected JLabel getLabel(String key) {
		return new JLabel(model.getRscString(key));
	}
}
