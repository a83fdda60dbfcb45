/*
 * Lets script code take a photo with the camera or pick one from the device library, optionally
 * crop it to a square, and save the result as a JPEG at a path the caller supplies. execute stores
 * the target path and callback in instance fields, then starts a picker dialog, a camera or
 * gallery activity, or the crop activity. The outcome comes back later through onActivityResult or
 * onRequestPermissionsResult, which decode the image, downscale it and report to the stored
 * callback. Only one request can be in flight, because each execute overwrites the shared path and
 * callback.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.taldevik.acecasino.DbgUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPhotoAlbumPlugin extends NativePlugin {
    public static final String TAG = "CameraPhotoAlbum";

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult recognise their own
     * results. PERMISSIONS is used only for the camera permission request.
     */
    private static final int CAMERA       = 36883;
    private static final int PHOTOLIBRARY = 36882;
    private static final int PERMISSIONS  = 36881;

    /**
     * Largest allowed width or height of a saved image. Larger images are scaled down in saveImage
     * with their aspect ratio kept.
     */
    private static final int MAX_PHOTO_DIM = 2048;

    /**
     * Output path read from the "saveAs" field of every execute call. saveImage writes to it, so
     * it must name a writable file.
     */
    private String mSaveAsFileName;

    /**
     * Callback of the latest execute call. Every asynchronous outcome (success, cancel, denial,
     * error) is reported here.
     */
    private CallbackContext mCallbackContext;

    //--------------------------------------------------------------------------------
    public CameraPhotoAlbumPlugin() {
        mSaveAsFileName = null;
        mCallbackContext = null;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void execute(String action, Object param, CallbackContext callbackContext) throws JSONException {
        // Every action expects param to be the text of a JSON object, even when no field is read.
        // Other text makes the constructor throw a JSONException.
        JSONObject paramObj = new JSONObject(param.toString());
        mSaveAsFileName = paramObj.optString("saveAs");
        // Set before dispatching, so a result that arrives late is reported to whichever caller
        // made the most recent request.
        mCallbackContext = callbackContext;

        switch( action ) {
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
                cropImage(paramObj.optString("imageName"));
                break;

            default:
                mCallbackContext.error("Invalid Action");
                break;
        }
    }

    //--------------------------------------------------------------------------------
    private void openCameraPhotoPickerDialog() {
        // The dialog is built inside runOnUiThread because AlertDialog must be created and shown
        // on the UI thread, and execute is not assumed to run there.
        cocos.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The array positions must match the cases in onClick below: 0 is camera, 1 is
                // library, 2 is cancel.
                final String[] options = {"Camera", "Photo Library", "Cancel"};

                AlertDialog.Builder builder = new AlertDialog.Builder( cocos.getActivity() );
                builder.setTitle("Choose Photo Source").setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch( item ) {
                            case 0:
                                openCamera();
                                break;

                            case 1:
                                openPhotoLibrary();
                                break;

                            case 2:
                                // Cancelling fires the OnCancelListener, so both the Cancel item
                                // and backing out of the dialog report "Picker Cancelled".
                                dialog.cancel();
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        mCallbackContext.error("Picker Cancelled");
                    }
                }).show();
            }
        });
    }

    //--------------------------------------------------------------------------------
    private String getTempFilePath() {
        // One fixed file in the app's internal files directory. The camera writes the capture here
        // and onActivityResult decodes it from the same path, so each capture overwrites the
        // previous one.
        return cocos.getActivity().getFilesDir() + "/sa-temp.jpg";
    }

    //--------------------------------------------------------------------------------
    private void openCamera() {
        // From API 23 the camera permission must be granted at runtime. Without it the request is
        // made and this call returns. onRequestPermissionsResult calls openCamera again once the
        // permission is granted.
        if( Build.VERSION.SDK_INT >= 23) {
            if( ContextCompat.checkSelfPermission(cocos.getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                String[] permissions = new String[] { android.Manifest.permission.CAMERA };
                cocos.requestPermissions(permissions, PERMISSIONS);
                return;
            }
        }

        // FileProvider turns the private temp file into a content URI that another app can write
        // to. The authority string must match a provider declared for the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile( cocos.getActivity(),
                "com.taldevik.acecasino.provider", new File( getTempFilePath() ) );

        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Write and read access is granted to every activity that can handle the capture intent,
        // so whichever camera app the system picks can write into the URI.
        List<ResolveInfo> resInfoList =
                cocos.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for( ResolveInfo resolveInfo : resInfoList ) {
            String packageName = resolveInfo.activityInfo.packageName;
            cocos.getActivity().grantUriPermission(
                    packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The camera returns no image data in the result. It writes to EXTRA_OUTPUT, which
        // onActivityResult reads back from the temp path.
        cocos.startActivityForResult(intent, CAMERA);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        switch( requestCode ) {
            case PERMISSIONS: {
                // An empty result array means the permission request was interrupted before the
                // user answered, so it is treated as a cancel.
                if( grantResult.length == 0 ) {
                    mCallbackContext.error("Permissions Cancelled");
                }
                else if( grantResult[0] == PackageManager.PERMISSION_GRANTED ) {
                    openCamera();
                }
                else if( cocos.shouldShowRequestPermissionRationale(permissions[0]) ) {
                    (new AlertDialog.Builder(cocos.getActivity()))
                            .setTitle("Permission Denied: Camera")
                            .setMessage("If you want to show us your beautiful face, we need to access the camera!\n\nPlease tap RETRY to enable these permissions.")
                            .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton("RETRY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    cocos.requestPermissions(permissions, PERMISSIONS);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    mCallbackContext.error("Permissions Cancelled");
                                }
                            })
                            .show();
                }
                else {
                    (new AlertDialog.Builder(cocos.getActivity()))
                            .setTitle("Permission Denied: Camera")
                            .setMessage("Oops! You haven\u2019t given us permission to use your camera.\n\nYou can update your permissions in Settings > Applications.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();

                    mCallbackContext.error("Permissions Denied");
                }

                break;
            }

            default:
                break;
        }
    }

    //--------------------------------------------------------------------------------
    private void openPhotoLibrary() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a URI that can be opened as a stream,
        // which onActivityResult relies on through openInputStream. The result returns under
        // PHOTOLIBRARY.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        cocos.startActivityForResult( Intent.createChooser(intent, "Choose Library"), PHOTOLIBRARY);
    }

    //--------------------------------------------------------------------------------
    private void cropImage(String fileName) {
        // fileName must point into a directory exposed by the provider, or getUriForFile throws
        // before cropping starts.
        Uri uri = FileProvider.getUriForFile( cocos.getActivity(),
                "com.taldevik.acecasino.provider", new File(fileName) );

        // A fixed 1:1 ratio forces a square crop. The result comes back through onActivityResult
        // with CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity( uri )
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .start(cocos.getActivity(), cocos);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only the three request codes started by this plugin are handled. Any other result is
        // left alone.
        switch( requestCode ) {
            case CAMERA:
            case PHOTOLIBRARY:
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                break;

            default:
                return;
        }

        // With no stored callback there is no one to report to, so the image is neither decoded
        // nor saved.
        if( mCallbackContext == null ) {
            return;
        }

        if( resultCode == Activity.RESULT_OK ) {
            try {
                Bitmap bitmap;
                if( requestCode == CAMERA ) {
                    bitmap = BitmapFactory.decodeFile( getTempFilePath() );
                }
                else {
                    Uri uri;
                    if( requestCode == PHOTOLIBRARY ) {
                        // The library and crop branches both yield a content URI that is read
                        // through the ContentResolver, unlike the camera's plain file path.
                        uri = data.getData();
                    }
                    else {
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);
                        uri = result.getUri();
                    }

                    ContentResolver contentResolver = cocos.getActivity().getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }

                // A decode that returns null makes saveImage fail when it reads the width. That
                // exception, like any I/O failure, is reported as "Save Error".
                saveImage( bitmap );

                mCallbackContext.success();
            }
            catch( Exception e ) {
                DbgUtils.loge( e );
                mCallbackContext.error("Save Error");
            }
        }
        else {
            // Any result other than RESULT_OK, including the user backing out of the camera,
            // gallery or cropper, is reported as "Activity Error".
            mCallbackContext.error("Activity Error");
        }
    }

    //--------------------------------------------------------------------------------
    private void saveImage( Bitmap bitmap ) throws Exception {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The scale comes from the longer side. For example, 4000x3000 gives 2048/4000 = 0.512 and
        // becomes 2048x1536. Images already within 2048 on both sides are kept at their own size.
        if( width > MAX_PHOTO_DIM || height > MAX_PHOTO_DIM ) {
            float scale = MAX_PHOTO_DIM / (float)(Math.max(width, height));
            bitmap = Bitmap.createScaledBitmap(bitmap,(int)(width * scale), (int)(height * scale), true);
        }

        // An existing file at the saveAs path is overwritten. JPEG quality 100 keeps the highest
        // quality the encoder offers.
        FileOutputStream out = new FileOutputStream(new File(mSaveAsFileName));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }
}
