package co.midalor.bigfishscenepack.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Widget that lets the user pick a profile picture from the device's image storage.
 * 
 */
public class CustomEditProfilePictureWidget extends AbsPWidgetBuilder {

    private static final String TAG = "EditProfilePictureWidget";

    public static final String PEGASUS_XML_TAG = "custom-edit-profile-picture-widget";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results carrying any
     * other code, so it must stay unique among requests routed through the same scene context.
     */
    public static final int GET_PROFILE_PICTURE = 33645;

    /**
     * Interface to receive callbacks from Profile Picture Widget
     * 
     */
    public interface ProfilePictureListener {

        /**
         * Called when there's an error in the process of selecting a profile picture
         *
         * @param error {@link RaveException}
         */
        void onError(RaveException error);

        /**
         * Called when the profile picture was correctly selected
         * 
         * @param path
         *            Path of the new profile picture
         */
        void profilePictureSelected(String path);
    }

    private RaveSceneContext sceneContext;

    private ProfilePictureListener listener;

    public CustomEditProfilePictureWidget() {

        // Nothing happens on tap until setSceneContext has been called. With a context but no
        // network, the error goes to the listener, so setListener must be called first or this
        // throws.
        addOnTapListener("changePicture", new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Create intent to Open Image applications like Photos and Camera
                if ((sceneContext != null) && (MidaLor.isNetworkAvailable())) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    // Start the Intent
                    sceneContext.startActivityForResult(intent, GET_PROFILE_PICTURE);
                } else if (sceneContext != null) {

                    listener.onError(new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
                }
            }
        });
    }

    /**
     * Handles the result of the image picker started by this widget.
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful pick with returned data is handled; cancellation, other request codes
        // and a null intent are ignored without notifying the listener.
        if (requestCode == GET_PROFILE_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked content URI is decoded asynchronously; the callbacks below run later, and
            // only onLoadingComplete does any work. Failed or cancelled loads report nothing to
            // the listener.
            ImageLoader.getInstance().loadImage(data.getDataString(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    if (loadedImage == null) {
                        
                        RaveLog.w(TAG, "Bitmap is null");
                        
                        return;
                    }

                    try {

                        // The bitmap is re-encoded as JPEG at quality 100 into a new temp file, so
                        // the listener always gets a local file path rather than the picker's
                        // content URI.
                        File f = File.createTempFile("IMG_", ".jpg");
                        String filePath = Uri.fromFile(f).getPath();
                        FileOutputStream fOut = new FileOutputStream(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);

                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // The stream is closed only on success; if compress or close throws, the
                        // IOException is logged and profilePictureSelected is not called.
                        bos.close();

                        // Report the path of the saved file to the listener
                        listener.profilePictureSelected(filePath);

                    } catch (IOException e) {
                        RaveLog.e(TAG, e.getMessage(), e);
                    }

                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Uploads the specified file to the server
     * 
     * @param path
     *            Image file path
     */
    public void uploadPhoto(String path, RaveCompletionListener completionListener) {

        RaveLog.i(TAG, "Uploading photo at path " + path);

        // Null or empty paths are skipped without calling completionListener, so callers waiting
        // on it get no callback.
        if (path != null && !path.isEmpty()) {
            MidaLor.usersManager.pushProfilePicture(path, completionListener);
        }
    }

    public void setListener(ProfilePictureListener listener) {
        this.listener = listener;
    }

    public void setSceneContext(RaveSceneContext sceneContext) {
        this.sceneContext = sceneContext;
    }
}
