package com.quabelix.model;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * One per application: the parameters, kept in the data directory's settings file, and the strings of
 * the application's resource bundle.
 */
public class Model {

	private final Application app;
	private final ResourceBundle strings;
	private final Properties params = new Properties();
	/** Command-line values: they win over the settings until set again, and are not saved. */
	private final Properties arguments = new Properties();
	private final ApplicationActions actionContext;

	public Model(Application app) {
		this.app = app;
		Class<?> appClass = app.getClass();
		strings = ResourceBundle.getBundle(appClass.getPackageName() + ".resources." + appClass.getSimpleName());
		File settings = getSettingsFile();
		if (settings.exists()) {
			try {
				params.putAll(IOUtils.readProperties(settings));
			} catch (IOException e) {
				LogManager.logError(e);
			}
		}
		actionContext = new ApplicationActions(this);
	}

	private File getSettingsFile() {
		return new File(IOUtils.getDataDirectory(this), "settings.properties");
	}

	public Application getApp() {
		return app;
	}

	public ApplicationActions getActionContext() {
		return actionContext;
	}

	/** The value, "" when unset. */
	public String getParam(String name) {
		return arguments.getProperty(name, params.getProperty(name, ""));
	}

	public String getParamOrDefault(String name, String defaultValue) {
		String value = getParam(name);
		return value.isEmpty() ? defaultValue : value;
	}

	public boolean getBoolParam(String name) {
		return getBoolParam(name, false);
	}

	public boolean getBoolParam(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getParamOrDefault(name, String.valueOf(defaultValue)));
	}

	public int getIntParam(String name, int defaultValue) {
		try {
			return Integer.parseInt(getParam(name).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setParam(String name, String value) {
		arguments.remove(name);
		params.setProperty(name, value);
	}

	/** A parameter given on the command line. */
	public void setArgument(String name, String value) {
		arguments.setProperty(name, value);
	}

	public void saveSettings() {
		try (FileWriter writer = new FileWriter(getSettingsFile(), StandardCharsets.UTF_8)) {
			params.store(writer, app.getClass().getSimpleName());
		} catch (IOException e) {
			LogManager.logError(e);
		}
	}

	/** The text of the key, "" when the bundle has none. */
	public String getRscString(String key) {
		return strings.containsKey(key) ? strings.getString(key) : "";
	}
}
