/*
 * Gets an image from the camera, the photo library or a square crop screen and writes it as a JPEG
 * to the path given in the "saveAs" argument. execute stores that path and the caller's callback
 * in fields, and every later asynchronous step reads them: dialog listeners,
 * onRequestPermissionsResult and onActivityResult. A new call therefore replaces whatever request
 * was still pending. On the camera route, a missing permission is requested first, and a grant
 * re-enters openCamera. The capture app writes to a fixed temp file, which onActivityResult
 * decodes, downscales to at most 2048 pixels on the longer side and saves. Library and crop
 * results arrive as a content Uri that is decoded through the content resolver.
 */
package com.taldevik.acecasino;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraPhotoAlbumPlugin extends NativePlugin {
    public static final String TAG = "CameraPhotoAlbum";

    /**
     * Request code for the camera permission request; onRequestPermissionsResult acts only when it
     * sees this code.
     */
    private static final int PERMISSIONS = 0x9011;
    /**
     * Request codes for the library chooser and the capture intent; onActivityResult ignores any
     * result whose code is neither of these nor the crop library's own code.
     */
    private static final int PHOTOLIBRARY = 0x9012;
    private static final int CAMERA = 0x9013;

    /**
     * Longer-side limit used by saveImage, for example 4000x3000 becomes 2048x1536.
     */
    private static final int MAX_PHOTO_DIM = 2048;

    /**
     * Destination path taken from "saveAs" on every execute call; saveImage writes here, replacing
     * any existing file.
     */
    private String mSaveAsFileName = null;
    /**
     * The pending caller, answered later by whichever callback finishes the flow.
     */
    private CallbackContext mCallbackContext = null;


    CameraPhotoAlbumPlugin (Main main)
    {
        super(main);
    }

    @Override
    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException {
        // args must render as JSON object text; otherwise the JSONException goes back to the
        // caller of execute.
        JSONObject params = new JSONObject(args.toString());
        mSaveAsFileName = params.optString("saveAs");
        mCallbackContext = callbackContext;

        switch (action) {
            case "openCameraPhotoPickerDialog":
                openCameraPhotoPickerDialog();
                break;

            case "openCamera":
                openCamera();
                break;

            case "openPhotoLibrary":
                openPhotoLibrary();
                break;

            case "crop":
                // imageName is used as a filesystem path, and FileProvider.getUriForFile throws
                // IllegalArgumentException when the path lies outside the locations the provider
                // exposes.
                String imageName = params.optString("imageName");
                cropImage(imageName);
                break;

            default:
                mCallbackContext.error("Invalid Action");
        }
    }

    private void openCameraPhotoPickerDialog () {
        // Android dialogs must be built on the UI thread, so construction is posted there.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                final String[] items = { "Camera", "Photo Library", "Cancel" };
                new AlertDialog.Builder(activity)
                        .setTitle("Choose Photo Source")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        openCamera();
                                        break;

                                    case 1:
                                        openPhotoLibrary();
                                        break;

                                    case 2:
                                        // Cancelling, and the back button, both fire the
                                        // OnCancelListener below, which reports "Picker
                                        // Cancelled".
                                        dialog.cancel();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mCallbackContext.error("Picker Cancelled");
                            }
                        })
                        .show();
            }
        });
    }

    private String getTempFilePath () {
        // A single fixed file is reused for every capture, so each photo overwrites the last; the
        // camera app writes it and onActivityResult reads it back.
        return activity.getFilesDir() + "/sa-temp.jpg";
    }

    /**
     * Explains the camera request. OK asks again, with the answer arriving in
     * onRequestPermissionsResult, while either cancel route fails the pending call.
     */
    private void showPermissionRationale () {
        new AlertDialog.Builder(this.activity)
            .setTitle("Enable Camera Permissions!")
            .setMessage("If you want to show us your beautiful face, we need to access the camera!\n\nPlease tap OK to enable these permissions.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = { Manifest.permission.CAMERA };
                    activity.requestPermissions(permissions, PERMISSIONS);
                }
            })
            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallbackContext.error("Permissions Cancelled");
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCallbackContext.error("Permissions Cancelled");
                }
            })
            .show();
    }

    private void openCamera() {
        // Runtime permissions exist only from API 23; on older devices the permission is granted
        // at install, so capture starts directly.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showPermissionRationale();
                    }
                });
            } else {
                String[] permissions = { Manifest.permission.CAMERA };
                // No rationale is needed, so the request goes straight out, and the answer comes
                // back in onRequestPermissionsResult with PERMISSIONS.
                activity.requestPermissions(permissions, PERMISSIONS);
            }

        } else {
            // The camera app gets a content Uri from the app's FileProvider rather than a file
            // path; the authority string must match the provider declared in the manifest.
            Uri photoURI = FileProvider.getUriForFile(activity, "com.taldevik.acecasino.provider", new File(getTempFilePath()));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            if (!activityIsAvailable(intent)) {
                Toast.makeText(activity, "A Camera app is not installed, or is disabled.", Toast.LENGTH_LONG).show();
                return;
            }

            // Write and read access is granted to every app that can handle the intent, so
            // whichever one the user picks can write the output file.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // EXTRA_OUTPUT is set, so the photo is read from the temp file in onActivityResult
            // rather than from the returned intent.
            activity.startActivityForResult(intent, CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (PERMISSIONS): {
                // Only one permission is ever requested, so index 0 is the camera result; an
                // interrupted request gives an empty array.
                if (grantResults.length == 0) {
                    mCallbackContext.error("Permissions Cancelled");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once granted, openCamera passes its permission check and starts the capture.
                    openCamera();
                } else if (activity.shouldShowRequestPermissionRationale(permissions[0])){
                    // The system still allows an explanation, so it is shown again and can lead to
                    // another request.
                    showPermissionRationale();
                } else {
                    // A denial with no rationale allowed means only the Settings screen can grant
                    // the permission now, so a dialog offers to open it.
                    new AlertDialog.Builder(this.activity)
                        .setTitle("Enable Camera Permissions!")
                        .setMessage("Oops! You haven’t given us permission to use your camera.\n\nYou can update your permissions in Settings > Permissions > Camera.")
                        .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Cocos2dxHelper.getAppContext().getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton("CANCEL", null)
                        .show();
                    // The call fails straight away, while the Settings dialog is still on screen.
                    mCallbackContext.error("Permissions Denied");
                }
            }
        }
    }

    private void openPhotoLibrary() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT with the OPENABLE category asks for a Uri that can be opened as a
        // stream, which onActivityResult relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (!activityIsAvailable(intent)) {
            Toast.makeText(activity, "A Photo Library app is not installed, or is disabled.", Toast.LENGTH_LONG).show();
            return;
        }

        // The chooser lets the user pick the source app; the result returns with PHOTOLIBRARY.
        activity.startActivityForResult(Intent.createChooser(intent, "Choose Library"), PHOTOLIBRARY);
    }

    private void cropImage (String imageName) {
        Uri imageUri = FileProvider.getUriForFile(activity, "com.taldevik.acecasino.provider", new File(imageName));
        // Fixed 1:1 crop. The crop library delivers its result with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).setAspectRatio(1, 1).setFixAspectRatio(true).start(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (requestCode != PHOTOLIBRARY && requestCode != CAMERA && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            return;
        }

        // No pending call to answer, so the result is dropped.
        if (mCallbackContext == null) {
            return;
        }

        // Cancel or failure in the launched screen ends the call without touching the destination
        // file.
        if (resultCode != Activity.RESULT_OK) {
            mCallbackContext.error("Activity Error");
            return;
        }

        try {
            Bitmap selectedBitmap;

            if (requestCode == CAMERA) {
                selectedBitmap = BitmapFactoryInstrumentation.decodeFile(getTempFilePath());
            } else {
                // The library returns its Uri in the intent data, while the crop library wraps its
                // output Uri in its own result object.
                Uri imageUri = (requestCode == PHOTOLIBRARY) ? intentData.getData() : CropImage.getActivityResult(intentData).getUri();
                // decodeStream returns null for data it cannot decode, and the resulting exception
                // in saveImage is caught below.
                selectedBitmap = BitmapFactoryInstrumentation.decodeStream(activity.getContentResolver().openInputStream(imageUri));
            }

            saveImage(selectedBitmap);
            // Success is reported only after the file has been written.
            mCallbackContext.success();

        } catch (Exception exception) {
            Log.e(TAG, "onActivityResult()", exception);
            // Any failure in decoding, opening or writing ends as "Save Error", with details in
            // the log.
            mCallbackContext.error("Save Error");
        }
    }

    private void saveImage(Bitmap bitmap) throws Exception {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width > MAX_PHOTO_DIM || height > MAX_PHOTO_DIM) {
            // Only images over the limit are scaled, with one factor for both sides to keep the
            // shape; 4000x3000 gives 2048/4000 = 0.512.
            final float scale = MAX_PHOTO_DIM / (float) Math.max(width, height);
            // The int casts truncate, so 4000x3000 becomes 2048x1536, and filtering smooths the
            // downscale.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width * scale), (int)(height * scale), true);
        }
        FileOutputStream fos = new FileOutputStream(new File(mSaveAsFileName));
        // Quality 100 is the highest JPEG setting; any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    private boolean activityIsAvailable (Intent intent) {
        // resolveActivity returns null when no installed, enabled app handles the intent.
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }
}
