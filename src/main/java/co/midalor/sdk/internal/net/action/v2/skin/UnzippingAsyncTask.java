package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.os.AsyncTask;

import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a downloaded skin archive into a target directory in the background and tells its
 * listener which files it wrote (none when the archive could not be read).
 */
public class UnzippingAsyncTask extends AsyncTask<File, Void, File[]> {

	private static final String TAG = "UnzippingAsyncTask";

	public interface OnUnzipFinishListener {
		public void onUnzipFinish(File[] unzippedFiles);
	}

	private final Context context;
	private final File targetDir;
	private OnUnzipFinishListener listener;

	public UnzippingAsyncTask(Context context, File targetDir) {
		this.context = context;
		this.targetDir = targetDir;
	}

	public void setOnUnzipFinishListener(OnUnzipFinishListener listener) {
		this.listener = listener;
	}

	@Override
	protected File[] doInBackground(File... archives) {
		List<File> written = new ArrayList<File>();
		for (File archive : archives) {
			try {
				unzip(archive, written);
			} catch (IOException e) {
				RaveLog.e(TAG, "Could not unzip " + archive, e);
			}
		}
		return written.toArray(new File[written.size()]);
	}

	private void unzip(File archive, List<File> written) throws IOException {
		String root = targetDir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(targetDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					RaveLog.w(TAG, "Skipping entry outside the skin directory: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(zip, out, buffer);
				} finally {
					out.close();
				}
				written.add(file);
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	@Override
	protected void onPostExecute(File[] files) {
		if (listener != null) {
			listener.onUnzipFinish(files);
		}
	}
}
