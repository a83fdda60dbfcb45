/*
 * Stand-in for the image cropper library's screen, not project code: it crops the source image at
 * its centre to the requested aspect ratio, writes it to the cache as a PNG and returns its URI.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int ax = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int ay = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (ax > 0 && ay > 0) {
                if ((long) w * ay > (long) h * ax) {
                    w = (int) ((long) h * ax / ay);
                } else {
                    h = (int) ((long) w * ay / ax);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            File out = new File(getCacheDir(), "cropped.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
