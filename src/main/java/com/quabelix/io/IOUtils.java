/*
 * Static file helpers: a per-application folder in the user's home, UTF-8 reading of text and
 * properties, and copying of files and streams. Each method stands alone; the model is used only
 * to name that folder after the application class.
 */
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class IOUtils {

	private IOUtils() {
	}

	/** The application's folder in the user's home, created when missing. */
	public static File getDataDirectory(Model model) {
		// For an application class named WebsiteOptimizer this is the folder .WebsiteOptimizer in
		// the home directory. mkdirs runs on every call and does nothing once the folder exists.
		File directory = new File(System.getProperty("user.home"), "." + model.getApp().getClass().getSimpleName());
		directory.mkdirs();
		return directory;
	}

	public static File createTempFile(Model model, String prefix, String suffix) throws IOException {
		// Temporary files go into the data folder rather than the system temp folder.
		return File.createTempFile(prefix, suffix, getDataDirectory(model));
	}

	public static String readFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	public static Properties readProperties(File file) throws IOException {
		Properties properties = new Properties();
		// Passing a UTF-8 reader to load keeps non-Latin text as written, where the InputStream
		// form would read Latin-1.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	public static void copyFile(File source, File destination) throws IOException {
		// Without REPLACE_EXISTING the copy would throw when the destination already exists.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// transferTo closes neither stream, so the caller still owns both.
		in.transferTo(out);
	}
}
