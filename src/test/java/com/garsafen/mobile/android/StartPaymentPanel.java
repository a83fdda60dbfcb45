package com.garsafen.mobile.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;

import com.garsafen.mobile.api.Transaction;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The payment panel's example (`mvn -q test -Dtest=StartPaymentPanel`, README "Start"): a game starts the
 * carrier-billing panel for a product of its own, the player presses Buy, and the game reads the result
 * intent. Writes a screenshot of the purchase page to target/start/payment-panel.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPaymentPanel {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentPanelActivity.class);
        intent.putExtra(Transaction.MERCHANT_ID, "taldevik-games");
        intent.putExtra(Transaction.API_KEY, "c2a9e4");
        intent.putExtra(Transaction.PRODUCT_DESCRIPTION, "Gold Club Pass (30 days)");
        intent.putExtra(Transaction.PRICE_INC_SALES_TAX, "4.99");
        intent.putExtra(Transaction.CURRENCY, "GBP");
        intent.putExtra(Transaction.TEST_MSISDN, "447700900123");
        intent.putExtra(Transaction.TEST_COUNTRY, "GB");
        intent.putExtra(Transaction.DEBUG_LOGS, true);
        intent.putExtra(Transaction.OFFLINE_DEMO_MODE, false);
        PaymentPanelActivity panel = PaymentPanelActivityTest.start(intent, TelephonyManager.SIM_STATE_READY);
        PaymentPanelActivityTest.await(panel, "Do you want to buy Gold Club Pass (30 days) for 4.99 GBP?");
        View decor = panel.getWindow().getDecorView();
        System.out.println("[panel] purchase page: " + PaymentPanelActivityTest.texts(decor));

        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target/start/payment-panel.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("[panel] screenshot: " + out);

        PaymentPanelActivityTest.press(panel, "Buy");
        PaymentPanelActivityTest.await(panel, "You have not been charged.");
        System.out.println("[panel] result page: " + PaymentPanelActivityTest.texts(decor));
        PaymentPanelActivityTest.press(panel, "OK");

        Intent result = org.robolectric.Shadows.shadowOf(panel).getResultIntent();
        System.out.println("[panel] result code: " + result.getStringExtra(Transaction.RESULT_CODE));
        System.out.println("[panel] message: " + result.getStringExtra(Transaction.RESULT_MESSAGE));
        System.out.println("[panel] transaction id: " + result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }
}
