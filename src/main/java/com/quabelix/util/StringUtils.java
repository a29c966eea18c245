package com.quabelix.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotBlank(String text) {
		return text != null && !text.isBlank();
	}

	public static boolean equalsAny(String text, String... values) {
		for (String value : values) {
			if (value.equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** The text before the first separator, all of it when there is none. */
	public static String stringBefore(String text, String separator) {
		int index = text.indexOf(separator);
		return index < 0 ? text : text.substring(0, index);
	}

	/** The text after the first separator, "" when there is none. */
	public static String stringAfter(String text, String separator) {
		int index = text.indexOf(separator);
		return index < 0 ? "" : text.substring(index + separator.length());
	}

	public static boolean endsWithAny(String text, String[] suffixes) {
		for (String suffix : suffixes) {
			if (text.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
