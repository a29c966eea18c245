/*
 * Reads the width and height of the first image behind a URL, using the first ImageIO reader that
 * claims the stream's format.
 */
package com.quabelix.ui;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class GraphicsUtils {

	private GraphicsUtils() {
	}

	/** The image's size read from its header, null when no reader knows its format. */
	public static Dimension getImageSize(URL url) throws IOException {
		try (InputStream in = url.openStream(); ImageInputStream stream = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			// An unknown format gives null rather than an exception, so callers must handle a
			// missing size.
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(stream);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				// dispose runs even when getWidth or getHeight throw. The try-with-resources then
				// closes both streams.
				reader.dispose();
			}
		}
	}
}
