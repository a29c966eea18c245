package com.quabelix.util;

import java.util.Arrays;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/** Both arrays joined, of the first array's type. */
	public static Object[] addToArray(Object[] first, Object[] second) {
		Object[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
