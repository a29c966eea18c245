package com.quabelix.ui;

import com.quabelix.io.LogManager;
import com.quabelix.model.Model;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Base of an application: its model, its window and menus, and its start from the command line.
 */
public abstract class Application {

	/** Set by an application that is sold: the free-use limit applies to it. */
	protected boolean isPro;
	protected JMenuBar menuBar;
	private Model model;
	private JFrame mainFrame;

	public Model getModel() {
		return model;
	}

	/** The window, null when none is shown. */
	public JFrame getMainFrame() {
		return mainFrame;
	}

	public boolean isPro() {
		return isPro;
	}

	protected abstract void initData() throws Exception;

	public abstract JPanel createUserInterface();

	public abstract JMenuBar getMenuBar();

	/** A window with the menu bar and the content panel; closing it saves the settings and exits. */
	public void showInterface() {
		mainFrame = new JFrame(model.getRscString("Application.title"));
		menuBar = getMenuBar();
		mainFrame.setJMenuBar(menuBar);
		mainFrame.setContentPane(createUserInterface());
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		mainFrame.pack();
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
	}

	public void exit() {
		model.saveSettings();
		System.exit(0);
	}

	/** The names accepted as command-line parameters. */
	public String[] getParameterNames() {
		return new String[] { "nogui", "NoGUI" };
	}

	/** Starts the application class that calls it. */
	public static void startUpApplication(String[] args) {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		startUpApplication(caller.asSubclass(Application.class), args);
	}

	/**
	 * Creates the application and its model, takes the parameters "Name=value" (a bare "Name" means
	 * true), then initializes it and shows it.
	 */
	public static <T extends Application> T startUpApplication(Class<T> type, String[] args) {
		try {
			Application app = type.getDeclaredConstructor().newInstance();
			app.model = new Model(app);
			for (String arg : args) {
				String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
				if (Arrays.asList(app.getParameterNames()).contains(name)) {
					app.model.setArgument(name, arg.contains("=") ? arg.substring(name.length() + 1) : "true");
				} else {
					LogManager.logInfo("Unknown parameter: " + arg);
				}
			}
			app.initData();
			app.showInterface();
			return type.cast(app);
		} catch (Exception e) {
			throw new IllegalStateException("Couldn't start " + type.getName(), e);
		}
	}
}
