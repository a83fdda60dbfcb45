/*
 * Fetches a file over HTTP GET with Volley, stores the raw bytes as resources.zip in the app's
 * private files directory, then announces the saved path with a broadcast. Each call builds its
 * own request queue, and nothing is returned to the caller: success shows only as the broadcast,
 * failure only in the log.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;

public class GGSkinDownloader {

	private static final String SKIN_FILE_NAME = "resources.zip";
	
	private static final String TAG = GGSkinDownloader.class.getSimpleName();

	public void downloadSkin(final Context context, final Uri uri) {
		final ByteArrayRequest byteArrayRequest = new ByteArrayRequest(Request.Method.GET, uri.toString(), new Response.Listener<byte[]>() {

			@Override
			public void onResponse(byte[] response) {
				FileOutputStream output = null;
				// A null body is ignored silently: nothing is written and no broadcast is sent.
				if (response != null) {
					try {
						// MODE_PRIVATE replaces any earlier download of the same name; the
						// broadcast is sent only after the write and close succeed.
						output = context.openFileOutput(SKIN_FILE_NAME, Context.MODE_PRIVATE);
						output.write(response);
						output.close();
						final Intent intent = new Intent();
						intent.setAction("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");
						final Bundle bundle = new Bundle();
						bundle.putString("gg_skin_file_path_bundle_key", context.getFilesDir() + "/" + SKIN_FILE_NAME);
						intent.putExtras(bundle);
						context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.e(TAG, "Exception downloading " + uri.toString() + ": " + e.getLocalizedMessage());
					}
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "VolleyError downloading " + uri.toString() + ": " + error.getLocalizedMessage());
			}

		});

		RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack());

		queue.add(byteArrayRequest);
	}
}
