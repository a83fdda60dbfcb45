/*
 * Stand-in for the Zendesk Belvedere media picker (not served):  turns picked uris into local files (copies in the app's cache).
 */
package zendesk.belvedere;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Belvedere {
    private final Context context;

    private Belvedere(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Belvedere from(Context context) {
        return new Belvedere(context);
    }

    public void resolveUris(List<Uri> uris, String directory, Callback<List<MediaResult>> callback) {
        List<MediaResult> results = new ArrayList<>();
        File dir = new File(new File(context.getCacheDir(), "belvedere"), directory);
        dir.mkdirs();
        for (Uri uri : uris) {
            String name = ImageStream.nameOf(context, uri);
            File copy = new File(dir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                results.add(new MediaResult(copy, uri, name, context.getContentResolver().getType(uri)));
            } catch (Exception e) {
                results.add(new MediaResult(null, uri, name, null));
            }
        }
        callback.success(results);
    }
}
