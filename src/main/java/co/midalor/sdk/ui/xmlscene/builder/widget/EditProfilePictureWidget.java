package co.midalor.sdk.ui.xmlscene.builder.widget;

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
 * Pegasus Widget for selecting and uploading a Profile Picture.
 *
 */
public class EditProfilePictureWidget extends AbsPWidgetBuilder {
	private static final String TAG = EditProfilePictureWidget.class.getSimpleName();

	/**
	 * [edit-profile-picture-widget] Tag to inflate a Rave EditProfilePicture Widget.
	 */
	public static final String PEGASUS_XML_TAG = "edit-profile-picture-widget";

	/**
	 * Request code used when starting the image selection activity.
	 */
	public static final int GET_PROFILE_PICTURE = 33645;

	private RaveSceneContext sceneContext;

	private ProfilePictureListener listener;

	/**
	 * Rave Profile Picture listener. Use this interface to handle Picture selection result.
	 */
	public interface ProfilePictureListener {

		/**
		 * After selecting an image, the SDK will automatically generate a path that will be passed in this method's parameter.
		 *
		 * @param fullPath Path of the temporary JPEG file holding the selected image.
		 */
		void profilePictureSelected(String fullPath);

		/**
		 * Called when the image selection cannot be started, e.g. when there is no network connection.
		 *
		 * @param error The error that occurred.
		 */
		void onError(RaveException error);
	}

	/**
	 * Registers the tap handler for the "changePicture" element. The listener must be set before
	 * the first tap, because the no-network branch calls it without a null check.
	 */
	public EditProfilePictureWidget() {
		this.addOnTapListener("changePicture", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The picker opens only when a scene context is set and the network is up. With no
				// scene context, a tap does nothing at all.
				if ((sceneContext != null) && MidaLor.isNetworkAvailable()) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// see onActivityResult
					sceneContext.startActivityForResult(intent, GET_PROFILE_PICTURE);
				} else {
					if (sceneContext != null) {
						listener.onError(new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
					}
				}
			}
		});
	}

	/**
	 * Rave's SDK implementation of the <strong>onActivityResult</strong>. Call this from your scene's <strong>onActivityResult</strong> and the listener
	 * will receive the path of the selected image once the user finishes selecting it. <br>
	 * NOTE - IF you ignore this part, the listener will not be able to return anything and it wont work.<br>
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, a cancelled pick or a null intent is ignored, so the listener is
		// not called in those cases.
		if ((requestCode == GET_PROFILE_PICTURE) && (resultCode == Activity.RESULT_OK) && (data != null)) {

			// The image is decoded asynchronously from the picked content URI. Failure and
			// cancellation are silently dropped, so the listener never hears about them.
			ImageLoader.getInstance().loadImage(data.getDataString(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String s, View view) {}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {}

				@Override
				public void onLoadingCancelled(String s, View view) {}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					// A completed load can still hand back no bitmap. This is only logged, and no
					// path is reported.
					if (bitmap == null) {
						RaveLog.w(TAG, "Bitmap is null");
						return;
					}

					try {
						// Each pick writes a new temp file that is never deleted here. The caller
						// owns the file at the returned path.
						File f = File.createTempFile("IMG_", ".jpg");
						String fullPath = Uri.fromFile(f).getPath();
						FileOutputStream fout = new FileOutputStream(fullPath);
						BufferedOutputStream bos = new BufferedOutputStream(fout);
						// Quality 100 re-encodes the bitmap as JPEG at maximum quality, whatever
						// the source format was.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.close();

						// The listener is reached only after the stream is closed, so the file is
						// complete by then. An IOException above skips this call and is only
						// logged.
						listener.profilePictureSelected(fullPath);
					} catch (java.io.IOException e) {
						RaveLog.e(TAG, e.getMessage(), e);
					}

				}
			});
		}
	}

	/**
	 * Utility method to validate and upload a photo to Rave's server.
	 *
	 * @param fullPath             Path of the file you want to upload.
	 * @param completionListener Listener used to send a callback when server finished updating.
	 */
	public void uploadPhoto(String fullPath, RaveCompletionListener completionListener) {

		RaveLog.i(TAG, "Uploading photo at path " + fullPath);

		// A null or empty path is logged, and then the upload is skipped without ever calling
		// completionListener.
		if ((fullPath != null) && !fullPath.isEmpty()) {
			MidaLor.usersManager.pushProfilePicture(fullPath, completionListener);
		}
	}

	public void setListener(ProfilePictureListener listener) {
		this.listener = listener;
	}

	public void setSceneContext(RaveSceneContext sceneContext) {
		this.sceneContext = sceneContext;
	}

}
