package com.quabelix.ui;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.model.Model;

import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * The actions of an application, and its File and Help menus.
 */
public class ApplicationActions {

	private final Model model;
	private Action showDialogAction;

	public ApplicationActions(Model model) {
		this.model = model;
	}

	public Action getAction(String name, ActionFunction function) {
		return new QuickAction(model, name, function);
	}

	/** The action that shows the supplied panel in a dialog; the File menu shows it too. */
	public Action getShowDialogAction(String name, Supplier<? extends JComponent> panel) {
		showDialogAction = getAction(name, () -> {
			JComponent component = panel.get();
			component.setName(name);
			WindowUtils.showDialog(model, component);
			return true;
		});
		return showDialogAction;
	}

	/** The given actions, the dialog action, and Exit. */
	public JMenu createFileMenu(Action... actions) {
		JMenu menu = new JMenu(model.getRscString("File"));
		for (Action action : actions) {
			menu.add(action);
		}
		menu.addSeparator();
		if (showDialogAction != null) {
			menu.add(showDialogAction);
		}
		menu.add(getAction("Exit", () -> {
			model.getApp().exit();
			return true;
		}));
		return menu;
	}

	public JMenu createHelpMenu() {
		JMenu menu = new JMenu(model.getRscString("Help"));
		menu.add(getAction("About", () -> {
			JOptionPane.showMessageDialog(model.getApp().getMainFrame(), model.getRscString("About.message"),
					model.getRscString("About"), JOptionPane.INFORMATION_MESSAGE);
			return true;
		}));
		return menu;
	}
}
