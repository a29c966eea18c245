/*
 * Keeps a text field and one model parameter in step. Once enabled, it also keeps a newest-first
 * list of up to ten past values as a second parameter named after the first. Every document change
 * calls setParam. Focus loss and programmatic setText add to the history, and a right-click popup,
 * rebuilt each time it is shown, offers the history again.
 */
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field bound to a parameter: it starts with its value and writes every change back.
 */
public class AdvancedTextField extends JTextField {

	private static final int HISTORY_SIZE = 10;
	private final Model model;
	private final String paramName;
	private boolean history;

	public AdvancedTextField(Model model, String paramName) {
		this.model = model;
		this.paramName = paramName;
		// The text is set before the listener is added, so the starting value is not written back.
		// history is still false here, so nothing is remembered.
		setText(model.getParam(paramName));
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Each edit replaces the parameter. setParam also drops any command-line value of
				// the same name, so after the first keystroke the field's text wins.
				model.setParam(paramName, getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				model.setParam(paramName, getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				model.setParam(paramName, getText());
			}
		});
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (history) {
			remember();
		}
	}

	/**
	 * Remembers the values the field held, kept in the settings, and offers them again from a
	 * right-click menu.
	 */
	public void enableBookmarkAndHistory() {
		history = true;
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				remember();
			}
		});
		setComponentPopupMenu(new JPopupMenu() {
			@Override
			public void show(java.awt.Component invoker, int x, int y) {
				// Items are rebuilt from the stored history at every show, so values remembered
				// since the last show appear. With an empty history the popup is not shown at all.
				removeAll();
				for (String value : getHistory()) {
					JMenuItem item = add(value);
					// Choosing an item calls the overridden setText, which moves that value to the
					// front of the history.
					item.addActionListener(ae -> setText(value));
				}
				if (getComponentCount() > 0) {
					super.show(invoker, x, y);
				}
			}
		});
	}

	private List<String> getHistory() {
		String values = model.getParam(paramName + ".history");
		// An unset parameter reads as "". The empty check avoids a list holding one empty entry,
		// and the ArrayList copy lets remember change the list.
		return new ArrayList<>(values.isEmpty() ? List.of() : Arrays.asList(values.split("\n")));
	}

	private void remember() {
		String text = getText();
		if (text.isBlank()) {
			return;
		}
		List<String> values = getHistory();
		// Worked case: history [b, a] with text a becomes [a, b]. With ten stored values, a new
		// value c goes first and the tenth value is cut off by the subList.
		values.remove(text);
		values.add(0, text);
		model.setParam(paramName + ".history", String.join("\n", values.subList(0, Math.min(values.size(), HISTORY_SIZE))));
	}
}
