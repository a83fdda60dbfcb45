package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows a user's profile picture (a web or file URL) in an image view of a scene.
 */
public class BigFishProfilePictureLoader {

    private final ImageView mImageView;

    public BigFishProfilePictureLoader(Activity activity, ImageView imageView) throws RaveException {

        if (activity == null || imageView == null) {
            throw new RaveException("No image view to show the profile picture in");
        }
        mImageView = imageView;
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
    }

    /**
     * Loads the picture into the view; a null URL leaves the view's own image.
     */
    public void loadProfilePicture(String url) {

        if (url != null) {
            ImageLoader.getInstance().displayImage(url, mImageView);
        }
    }
}
