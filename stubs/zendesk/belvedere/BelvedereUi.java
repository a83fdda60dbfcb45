/*
 * Stand-in for the Zendesk Belvedere media picker (not served):  attaches the picker to an activity and opens it.
 */
package zendesk.belvedere;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class BelvedereUi {
    public static ImageStream install(AppCompatActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        ImageStream stream = (ImageStream) fragments.findFragmentByTag(ImageStream.TAG);
        if (stream == null) {
            stream = new ImageStream();
            fragments.beginTransaction().add(stream, ImageStream.TAG).commitNow();
        }
        return stream;
    }

    public static ImageStreamBuilder imageStream(Context context) {
        return new ImageStreamBuilder();
    }

    public static class ImageStreamBuilder {
        private String mimeType = "image/*";
        private boolean allowMultiple;

        public ImageStreamBuilder withDocumentIntent(String mimeType, boolean allowMultiple) {
            this.mimeType = mimeType;
            this.allowMultiple = allowMultiple;
            return this;
        }

        public void showPopup(AppCompatActivity activity) {
            install(activity).pick(mimeType, allowMultiple);
        }
    }
}
