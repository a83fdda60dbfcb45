/*
 * Cordova plugin that gets an avatar image from the camera or a gallery picker and returns it as
 * Base64 JPEG text. execute records the callback and optional size and source arguments, starts
 * the matching activity and keeps the callback open with NO_RESULT. onActivityResult recovers the
 * source from the request code, loads the bitmap and hands it to processPicture. That step scales
 * the image to cover the avatar size, crops the centre and sends the encoded data.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AvatarFactory extends CordovaPlugin {

    private static final int PHOTOLIBRARY = 0;
    private static final int CAMERA = 1;
    private static final int SAVEDPHOTOALBUM = 2;
    /**
     * Default avatar size, replaced for later calls when execute receives width or height
     * arguments.
     */
    private float avatarWidth = 84.0f;
    private float avatarHeight = 56.0f;

    private CallbackContext mCallbackContext = null;

    private int mQuality;
    private Uri imageUri;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = action.equals("takePicture");
        if (success) {
            mCallbackContext = callbackContext;
            // Arguments are quality, then optional source type, width and height; the source
            // defaults to CAMERA. An unknown source starts no activity, yet the callback is still
            // kept open.
            int source_type = 1;

            if (args.length() > 1) {
                source_type = args.getInt(1);
            }

            if (args.length() > 2) {
                avatarWidth = args.getInt(2);
            }

            if (args.length() > 3) {
                avatarHeight = args.getInt(3);
            }
            
            if (source_type == CAMERA) {
                takePicture(args.getInt(0));
            } else if ((source_type == PHOTOLIBRARY) || (source_type == SAVEDPHOTOALBUM)) {
                getImage(args.getInt(0), source_type);
            }

            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
        return success;
    }

    public void takePicture(int quality) {
        mQuality = quality;

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File photo = new File(Environment.getExternalStorageDirectory(),  "Pic.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        // Request code is (source + 1) * 16 + 1, which gives 33 for CAMERA; onActivityResult
        // divides by 16 and subtracts 1 to get the source back.
        this.cordova.startActivityForResult(this, intent, (CAMERA + 1) * 16 + 1);
    }

    public void getImage(int quality, int srcType) {
        mQuality = quality;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        this.cordova.startActivityForResult(this, Intent.createChooser(intent, new String("Get Picture")), (srcType + 1) * 16 + 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Integer division drops the extra 1: 17, 33 and 49 map to PHOTOLIBRARY, CAMERA and
        // SAVEDPHOTOALBUM.
        int srcType = (requestCode / 16) - 1;

        if (srcType == CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Bitmap bitmap;
                    try {
                        // Reads the file the camera was told to write. If that file is missing, it
                        // falls back to the URI the camera returned.
                        bitmap = android.provider.MediaStore.Images.Media.getBitmap(this.cordova.getActivity().getContentResolver(), imageUri);
                    } catch (FileNotFoundException e) {
                        Uri uri = intent.getData();
                        ContentResolver resolver = this.cordova.getActivity().getContentResolver();
                        bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
                    }
                    processPicture(bitmap);
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failPicture("Error capturing image.");
                }
            } 
            else if (resultCode == Activity.RESULT_CANCELED) {
                failPicture("Camera cancelled.");
            } 
            else {
                failPicture("Did not complete!");
            }
        } 
        else if (srcType == PHOTOLIBRARY || srcType == SAVEDPHOTOALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                ContentResolver resolver = this.cordova.getActivity().getContentResolver();
                try {
                    Uri uri = intent.getData();
                    Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
                    if (bitmap != null) {
                        processPicture(bitmap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failPicture("Error retrieving image.");
                }
            } 
            else if (resultCode == Activity.RESULT_CANCELED) {
                failPicture("Selection cancelled.");
            } 
            else {
                failPicture("Selection did not complete!");
            }
        }
    }

    /**
     * Scales so the image covers the avatar box, then crops the centre. For 84x56 (ratio 1.5), a
     * 200x100 image is wider, so it becomes 112x56 and is cropped from x = 14. A 100x100 image
     * becomes 84x84 and is cropped from y = 14.
     */
    public void processPicture(Bitmap bitmap) {
        ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
        try {
            // The current width and height of the image
            float currentWidth = bitmap.getWidth();
            float currentHeight = bitmap.getHeight();
              
            float newHeight;
            float newWidth;
            int x;
            int y;

            float ratio = (currentWidth / currentHeight);
            float targetRatio = (avatarWidth / avatarHeight);
              
            // The new width has to be adjusted based on the difference of the ratios the current and assets
            if (ratio > targetRatio) {
                newHeight   = avatarHeight;
                newWidth    = Math.round((avatarHeight / currentHeight) * currentWidth);
                x           = Math.max(0,Math.round((newWidth / 2) - (avatarWidth / 2)));
                y           = 0;
            } 
            else {
                newHeight   = Math.round((avatarWidth / currentWidth) * currentHeight);
                newWidth    = avatarWidth;
                x           = 0;
                y           = Math.max(0,Math.round((newHeight /2) - (avatarHeight / 2)));
            }
              
            // Scale the image according to the new width and height
            newHeight = Math.min(newHeight, currentHeight);
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.round(Math.min(newWidth, currentWidth)), Math.round(newHeight), true);
              
            // Crop the image according to the assets needs
            Bitmap cropped = Bitmap.createBitmap(resized, x, y,(int)avatarWidth, (int)avatarHeight);
            // If compress returns false, no result or error is sent.
            if (cropped.compress(Bitmap.CompressFormat.JPEG, mQuality, jpeg_data)) {
                byte[] code = jpeg_data.toByteArray();
                byte[] output = Base64.encodeBase64(code);
                String js_out = new String(output);
                mCallbackContext.success(js_out);
            }
        } catch (Exception e) {
            failPicture("Error compressing image");
        }
    }

    public void failPicture(String err) {
        mCallbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, err));
    }
}
