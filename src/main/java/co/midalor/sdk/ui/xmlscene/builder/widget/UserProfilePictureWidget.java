package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.core.RaveUser;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * &lt;user-profile-picture-widget&gt;: shows a user's picture in the first image inside it; the
 * skin's default avatar until (or unless) the picture loads.
 */
public class UserProfilePictureWidget extends AbsPWidgetBuilder {

	public static final String DEFAULT_AVATAR = "Images/universal-avatar-default";

	public void setUser(RaveUser user) {
		BuildingResult result = getBuildingResultResult();
		ImageView imageView = result == null ? null : findImageView(result.view);
		if (imageView == null) {
			return;
		}
		Bitmap avatar = RaveAssetsContext.getInstance().getImage(imageView.getContext(), DEFAULT_AVATAR);
		if (avatar != null) {
			imageView.setImageBitmap(avatar);
		}
		String url = user == null ? null : user.getPictureURL();
		if (url != null && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(url, imageView);
		}
	}

	private static ImageView findImageView(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ImageView found = findImageView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
