package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.telvator.cobra.Engine;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Purchasing over the Play Billing stand-in, and the camera/photo album plugin. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndCameraPluginsTest {

    @Test
    public void purchasesAreUnpaidUnlessTheUserPaysThenOwnedUntilConsumed() throws Exception {
        Launch.loggedIn();
        Engine.await(() -> false, 300);

        JSONObject unknown = new JSONObject(Engine.result(Engine.action("Purchasing", "requestPurchase", "[\"coins_100\",\"order-1\"]")).data);
        assertEquals(1, unknown.getInt("purchaseStatus"));
        assertTrue(unknown.getString("error").contains("sku not found coins_100"));

        BillingClient.addProductForTest(new ProductDetails("coins_100", "100 Coins", "A pile of coins", "USD", 990000, "$0.99"));
        BillingClient.approvePaymentsForTest(false);
        Engine.Result cancelled = Engine.result(Engine.action("Purchasing", "requestPurchase", "[\"coins_100\",\"order-2\"]"));
        assertEquals(2, cancelled.status);
        assertEquals(2, new JSONObject(cancelled.data).getInt("purchaseStatus"));

        BillingClient.approvePaymentsForTest(true);
        Engine.Result paid = Engine.result(Engine.action("Purchasing", "requestPurchase", "[\"coins_100\",\"order-3\"]"));
        BillingClient.approvePaymentsForTest(false);
        assertEquals(1, paid.status);
        JSONObject record = new JSONObject(paid.data);
        assertEquals(0, record.getInt("purchaseStatus"));
        assertEquals("$0.99", record.getString("price"));
        String token = new JSONObject(record.getString("purchaseData")).getString("purchaseToken");

        JSONArray owned = new JSONArray(Engine.result(Engine.action("Purchasing", "checkPurchases", "[]")).data);
        assertEquals(1, owned.length());
        assertEquals(1, Engine.result(Engine.action("Purchasing", "consumePurchase", "[\"" + token + "\"]")).status);
        assertEquals(0, new JSONArray(Engine.result(Engine.action("Purchasing", "checkPurchases", "[]")).data).length());
        assertEquals(2, Engine.result(Engine.action("Purchasing", "consumePurchase", "[\"" + token + "\"]")).status);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheLibraryAndTheCroppedPhotoAreSavedUnderSaveAs() throws Exception {
        Main main = Launch.loggedIn().get();
        File picked = new File(main.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        File avatar = new File(main.getFilesDir(), "avatar.jpg");
        String library = Engine.action("CameraPhotoAlbum", "openPhotoLibrary", "{\"saveAs\":\"" + avatar.getPath() + "\"}");
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        main.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, Engine.result(library).status);
        assertEquals(300, BitmapFactory.decodeFile(avatar.getPath()).getWidth());

        File cropped = new File(main.getFilesDir(), "cropped.jpg");
        String crop = Engine.action("CameraPhotoAlbum", "crop", "{\"saveAs\":\"" + cropped.getPath() + "\",\"imageName\":\"" + picked.getPath() + "\"}");
        ShadowActivity.IntentForResult cropper = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropper.requestCode);
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, cropper.intent).create().get();
        main.onActivityResult(cropper.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, Engine.result(crop).status);
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());

        String cancelled = Engine.action("CameraPhotoAlbum", "openPhotoLibrary", "{\"saveAs\":\"" + avatar.getPath() + "\"}");
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("\"Activity Error\"", Engine.result(cancelled).data);
    }

    @Test
    public void cameraAsksForThePermissionThenSavesTheCapture() throws Exception {
        Main main = Launch.loggedIn().get();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);

        File photo = new File(main.getFilesDir(), "photo.jpg");
        String id = Engine.action("CameraPhotoAlbum", "openCamera", "{\"saveAs\":\"" + photo.getPath() + "\"}");
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
            new String[] {android.Manifest.permission.CAMERA}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "sa-temp.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, Engine.result(id).status);
        assertTrue(photo.length() > 0);
    }

    @Test
    public void cameraPermissionAfterADenialOrAnInterruptedRequest() throws Exception {
        Main main = Launch.loggedIn().get();
        String saveAs = "{\"saveAs\":\"" + new File(main.getFilesDir(), "photo.jpg").getPath() + "\"}";
        // interrupted: the system answers with empty arrays
        String interrupted = Engine.action("CameraPhotoAlbum", "openCamera", saveAs);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("\"Permissions Cancelled\"", Engine.result(interrupted).data);

        // after a denial the game's thread (no looper) asks again: the rationale shows on the UI thread
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        final Throwable[] thrown = new Throwable[1];
        Thread game = new Thread(() -> {
            try {
                Engine.action("CameraPhotoAlbum", "openCamera", saveAs);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        game.start();
        game.join();
        assertEquals(null, thrown[0]);
        assertTrue(Engine.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && "Enable Camera Permissions!".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 1000));
    }
}
