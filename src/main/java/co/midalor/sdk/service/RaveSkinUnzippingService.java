/*
 * Unpacks a skin archive named in the start intent into the default skin directory. onStartCommand
 * turns the given URI into a file path, querying the "_data" column for content URIs and using the
 * URI path otherwise. When a path to an existing file results, the directory is emptied and a
 * background task extracts the archive; its finish listener stops this start request and resets
 * cached resources so they are reloaded from the new files. A missing intent, path or file stops
 * the request at once.
 */
package co.midalor.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.net.action.v2.skin.UnzippingAsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.File;

public class RaveSkinUnzippingService extends Service {

    // service functions
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no archive, so the request is stopped without work.
        if (intent == null) {
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }
        Uri uri = Uri.parse(intent.getExtras().getString("gg_skin_file_path_bundle_key"));
        String filePath;
        if ("content".equals(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = getBaseContext().getContentResolver().query(uri, projection, null, null, null);
            // Stays null when the cursor is null, the column is absent or the result is empty,
            // which leads to the stop below.
            filePath = null;
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(projection[0]);
                    if (column >= 0 && cursor.moveToFirst()) {
                        filePath = cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            File file = new File(uri.getPath());
            filePath = file.getAbsolutePath();
        }
        if (TextUtils.isEmpty(filePath) || !(new File(filePath).exists())) {
            stopSelf(startId);
        } else {
            unzipFile(new File(filePath), startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private File getDefaultTargetDirectory() {
        File skinDir = new File(Constants.getSkinDefaultDirectoryPath(this));
        // Creates the directory and any missing parents; the result is not checked.
        skinDir.mkdirs();
        skinDir.mkdir();
        return skinDir;
    }

    private void unzipFile(File skinFile, final int startId) {
        File targetDir = getDefaultTargetDirectory();

        // delete everything in the target directory
        File[] children = targetDir.listFiles();
        // Emptied before extraction so files from an earlier skin do not remain beside the new
        // ones.
        deleteFiles(children);

        // start unzipping process
        UnzippingAsyncTask task = new UnzippingAsyncTask(this, targetDir);
        task.setOnUnzipFinishListener(new MyOnUnzipListener(this, startId));
        AsyncTaskInstrumentation.execute(task, skinFile);
    }

    /**
     * Depth-first: a directory's contents are removed before the directory itself, because
     * File.delete does not remove a non-empty directory.
     */
    private static void deleteFiles(File[] children) {
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteFiles(child.listFiles());
            }
            child.delete();
        }
    }

    // private classes
    private class MyOnUnzipListener implements UnzippingAsyncTask.OnUnzipFinishListener {
        private RaveSkinUnzippingService service;
        private int startId;

        public MyOnUnzipListener(RaveSkinUnzippingService service, int startId) {
            this.service = service;
            this.startId = startId;
        }

        @Override
        public void onUnzipFinish(File[] unzippedFiles) {
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            if (service != null) {
                service.stopSelf(startId);
            }
            RaveAssetsContext.getInstance().resetCachedResources();
        }
    }
}
