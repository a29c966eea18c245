package com.quabelix.actions;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action named by a string key; running it calls the function and shows the error it throws.
 */
public class QuickAction extends AbstractAction {

	private final ActionFunction function;

	public QuickAction(Model model, String name, ActionFunction function) {
		super(model.getRscString(name));
		this.function = function;
		String description = model.getRscString(name + ".shortDescription");
		if (!description.isEmpty()) {
			putValue(SHORT_DESCRIPTION, description);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			function.execute();
		} catch (Exception ex) {
			LogManager.showError(ex);
		}
	}
}
