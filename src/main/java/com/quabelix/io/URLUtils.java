package com.quabelix.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class URLUtils {

	private URLUtils() {
	}

	/** The UTF-8 text at the URL. */
	public static String readUrl(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** True when the text starts with a scheme, such as "http://". */
	public static boolean isFullUrl(String url) {
		return url.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}
}
