package co.midalor.sdk.internal.util;

import java.io.File;

/**
 * File name helpers.
 */
public class Files {

	/** The extension without its dot ("a.b.ttf" gives "ttf"), or "" when the name has none. */
	public static String getFileExtension(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}
}
