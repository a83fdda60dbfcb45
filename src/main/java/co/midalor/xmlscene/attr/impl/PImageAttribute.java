/*
 * Loads an image through the builder's IAssetsContext and attaches it to a built view: as the
 * image of an ImageView, the left compound drawable of a TextView, or the indeterminate drawable
 * of a ProgressBar. apply(Context, XMLSceneViewBuilder) must run before apply(BuildingResult) to
 * capture the assets context, and setupValue must supply a non-empty path, or nothing is set. For
 * ImageView and TextView the new drawable goes into a StateListDrawable under getState(), keeping
 * the previous drawable. For a ProgressBar, numbered frame files beside the image are loaded and
 * played as a looping animation.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.util.Files;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.File;
import java.util.ArrayList;

/**
 * Sets an image on an ImageView, TextView or ProgressBar
 */
public class PImageAttribute implements IXMLSceneAttribute {

	private String imageUri;

	/**
	 * State set the image is registered under; WILD_CARD matches any state.
	 */
	private int[] state = StateSet.WILD_CARD;
	
	private IAssetsContext assetsContext;
	
	private static final String extensionSeparator = ".";
    private static final String ninePatchExtension = ".9";
	private static final String animationDrawableNumberSeparator = "_";
	
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// The only place assetsContext is set; without this call apply(BuildingResult) returns
		// early.
		assetsContext = builder.getAssetsContext();
	}

	public void setupValue(String imageUri) {
		this.imageUri = imageUri;
	}
	

	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder builder,
			IXMLSceneConcreteViewBuilder parentBuilder) {
	}

	public void apply(BuildingResult result) {
		if (result == null || result.view == null || assetsContext == null || TextUtils.isEmpty(imageUri)) {
			return;
		}
		// The loaded bitmap may be null; setImage passes that on as a null drawable.
		setImage(result.view, assetsContext.getImage(result.view.getContext(), imageUri));
	}
	
	private void setImage(View view, Bitmap bitmap) {
		BitmapDrawable drawable = null;
		if (bitmap != null) {
			drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
		}
		
		// Views of any other type are left unchanged.
		if (view instanceof ImageView) {
			setupView((ImageView)view, drawable);
		}
		else if (view instanceof TextView) {
			setupView((TextView)view, drawable);
		}
		else if (view instanceof ProgressBar) {
			setupView((ProgressBar)view, drawable);
		}
	}


	private void setupView(ProgressBar progressBar, BitmapDrawable drawable) {
		File file = new File(imageUri);
		String fileName = file.getName();
		// Directory part of the path, empty when there is no separator; frame paths are built in
		// the same directory.
		int separatorIndex = imageUri.lastIndexOf(File.separator);
		String dir = (separatorIndex < 0 ? "" : imageUri.substring(0, separatorIndex));
		String imageResourcePath = Files.getNameWithoutExtension(fileName);
		String ext = "";
		// The extension keeps a leading dot so it can be appended straight back after the frame
		// number.
		if (!imageResourcePath.equals("")) {
			ext = Files.getFileExtension(fileName);
			if (!TextUtils.isEmpty(ext)) {
				ext = '.' + ext;
			}
		}

		// Nine-patch names keep ".9" as part of the extension: if Files strips only the last
		// suffix, "img/spin.9.png" ends up as dir "img", name "spin", ext ".9.png".
		if (imageResourcePath.endsWith(ninePatchExtension) ) {
			ext = ninePatchExtension + ext;
			imageResourcePath = Files.getNameWithoutExtension(imageResourcePath);
		}
		
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		if (assetsContext != null) {
			// Frames are loaded as name_1, name_2, and so on until the first missing number, so a
			// gap ends the sequence.
			for (int i = 1; ; i++) {
				String path = createAnimationDrawableFilePath(dir, imageResourcePath, ext, i);
				Bitmap bitmap = assetsContext.getImage(progressBar.getContext(), path);
				if (bitmap != null) {
					drawables.add(new BitmapDrawable(bitmap));
				}
				else {
					break;
				}
			}
		}
		// Total animation length in milliseconds, spread evenly over the frames; a PProgressBar
		// supplies its own value.
		float duration = 2000;
		if (progressBar instanceof PProgressBar) {
			duration = ((PProgressBar)progressBar).getAnimationDuration();
		}
		
		if (drawables.size() > 0) {
			AnimationDrawable animationDrawable = new AnimationDrawable();
			// Truncated per frame: 2000 over 3 frames gives 666 ms each.
			int frameDuration = Float.valueOf(duration / drawables.size()).intValue();
			for (Drawable d : drawables) {
				animationDrawable.addFrame(d, frameDuration);
			}
			animationDrawable.setOneShot(false);
			progressBar.setIndeterminateDrawable(animationDrawable);
		}
		else {
			// With no numbered frames the single image, possibly null, is used as is.
			progressBar.setIndeterminateDrawable(drawable);
		}
	}

	/**
	 * Example: dir "img", name "spin", ext ".png", number 2 gives "img/spin_2.png" on Android; an
	 * empty dir drops the prefix.
	 */
	private static String createAnimationDrawableFilePath(String basePath,
			String imageResourceName, String ext, int number) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(basePath)) {
			builder.append(basePath);
			builder.append(File.separator);
		}
		builder.append(imageResourceName);
		builder.append(animationDrawableNumberSeparator);
		builder.append(Integer.toString(number));
		if (!TextUtils.isEmpty(ext)) {
			builder.append(ext);
		}
		String path = builder.toString();
		return path;
	}

	private void setupView(ImageView image, Drawable drawable) {
		Drawable d;
		Drawable prevDrawable = image.getDrawable();
		
		d = getDrawableState(prevDrawable, drawable);
		
		image.setImageDrawable(d);
	}

	private void setupView(TextView label, Drawable drawable) {
		// Order is left, top, right, bottom; only the left slot is replaced.
		Drawable[] drawables = label.getCompoundDrawables();
		Drawable d;
		
		d = getDrawableState(drawables[0], drawable);
		drawables[0] = d;
		if (drawables[0] != null) {
			// setCompoundDrawables does not size drawables itself, so bounds are set to the
			// intrinsic size here.
			drawables[0].setBounds(0, 0, drawables[0].getIntrinsicWidth(), drawables[0].getIntrinsicHeight());
		}
		label.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}
	
	private Drawable getDrawableState(Drawable prevDrawable, Drawable drawable) {
		StateListDrawable d;
		// An existing StateListDrawable is reused, so repeated applications add entries to the
		// same list instead of nesting lists.
		if (prevDrawable instanceof StateListDrawable) {
			d = (StateListDrawable) prevDrawable;
		}
		else {
			d = new StateListDrawable();
			d.addState(getState(), drawable);
			// Keeps the previous drawable as a wildcard fallback. It is added after the new
			// state, so the new state is matched before it.
			d.addState(StateSet.WILD_CARD, prevDrawable);
			return d;
		}
		
		d.addState(getState(), drawable);
		return d;
	}

	/**
	 * Protected so a subclass can register the image under another state set.
	 */
	protected int[] getState() {
		return state;
	}

}
