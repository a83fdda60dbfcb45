/*
 * Stand-in for the Zendesk Belvedere media picker (not served):  the picker attached to an activity (a headless fragment). showPopup opens
 * the system's document picker; the files the player picks are told to the listeners, then that
 * the picker was dismissed.
 */
package zendesk.belvedere;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ImageStream extends Fragment {
    static final String TAG = "belvedere_image_stream";
    private static final int PICK_REQUEST = 9;

    public interface Listener {
        void onVisible();

        void onMediaSelected(List<MediaResult> mediaResults);

        void onMediaDeselected(List<MediaResult> mediaResults);

        void onDismissed();
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    void pick(String mimeType, boolean allowMultiple) {
        for (Listener listener : listeners) {
            listener.onVisible();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        startActivityForResult(intent, PICK_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST) {
            return;
        }
        List<MediaResult> picked = new ArrayList<>();
        if (data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                picked.add(new MediaResult(null, uri, nameOf(requireContext(), uri), requireContext().getContentResolver().getType(uri)));
            }
        }
        for (Listener listener : listeners) {
            if (!picked.isEmpty()) {
                listener.onMediaSelected(picked);
            }
            listener.onDismissed();
        }
    }

    static String nameOf(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "attachment" : last;
    }
}
