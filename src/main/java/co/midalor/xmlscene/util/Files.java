package co.midalor.xmlscene.util;

import java.io.File;

public final class Files {

	private Files() {
	}

	/** "dir/a.b.png" gives "a.b". */
	public static String getNameWithoutExtension(String file) {
		String fileName = new File(file).getName();
		int dotIndex = fileName.lastIndexOf('.');
		return (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
	}

	/** "dir/a.b.png" gives "png"; no dot gives "". */
	public static String getFileExtension(String fullName) {
		String fileName = new File(fullName).getName();
		int dotIndex = fileName.lastIndexOf('.');
		return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
	}
}
