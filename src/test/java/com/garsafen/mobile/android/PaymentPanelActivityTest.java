package com.garsafen.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsafen.mobile.api.Transaction;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaymentPanelActivityTest {

    @Test
    public void buyAgainstTheBillingStandInComesBackUnpaid() throws Exception {
        PaymentPanelActivity panel = start(gameIntent(false), TelephonyManager.SIM_STATE_READY);
        await(panel, "Do you want to buy 500 Chips for 0.50 USD?");
        press(panel, "Buy");
        await(panel, "Your payment for 500 Chips (0.50 USD) was not completed. You have not been charged.");
        press(panel, "OK");

        assertTrue(panel.isFinishing());
        Intent result = shadowOf(panel).getResultIntent();
        assertEquals(String.valueOf(TransactionResults.NOT_CHARGED), result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals("Not charged: no carrier billing here", result.getStringExtra(Transaction.RESULT_MESSAGE));
        assertNotNull(result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }

    @Test
    public void offlineDemoModeReturnsItsOwnResult() throws Exception {
        PaymentPanelActivity panel = start(gameIntent(true), TelephonyManager.SIM_STATE_READY);
        await(panel, "Do you want to buy 500 Chips for $1.00?");
        press(panel, "Buy");
        await(panel, "Payment in Progress");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(panel.isFinishing());
        Intent result = shadowOf(panel).getResultIntent();
        assertEquals("0", result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals("Success", result.getStringExtra(Transaction.MESSAGE));
        assertEquals("1234567890", result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }

    @Test
    public void deviceWithoutSimGetsTheUnsupportedDeviceResult() throws Exception {
        PaymentPanelActivity panel = start(gameIntent(false), TelephonyManager.SIM_STATE_ABSENT);
        await(panel, "This device cannot pay by mobile phone bill");
        press(panel, "OK");

        Intent result = shadowOf(panel).getResultIntent();
        assertEquals(String.valueOf(TransactionResults.UNSUPPORTED_DEVICE), result.getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void aPanelDestroyedWithoutFinishingLetsGoOfItsSmsReceiver() throws Exception {
        ActivityController<PaymentPanelActivity> controller = Robolectric.buildActivity(PaymentPanelActivity.class, gameIntent(false));
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService("phone");
        shadowOf(phone).setSimOperator("310260");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        await(controller.setup().get(), "Do you want to buy 500 Chips for 0.50 USD?");
        assertEquals(1, smsReceivers());

        controller.pause().stop().destroy();
        assertEquals(0, smsReceivers());
    }

    private static long smsReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("android.provider.Telephony.SMS_RECEIVED")).count();
    }

    /** The start intent a game builds from the api's constants. */
    static Intent gameIntent(boolean demo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentPanelActivity.class);
        intent.putExtra(Transaction.MERCHANT_ID, "acecasino");
        intent.putExtra(Transaction.API_KEY, "key-7f3a");
        intent.putExtra(Transaction.PRODUCT_DESCRIPTION, "500 Chips");
        intent.putExtra(Transaction.PRICE_INC_SALES_TAX, "0.50");
        intent.putExtra(Transaction.CURRENCY, "USD");
        intent.putExtra(Transaction.TEST_MSISDN, "15550001111");
        intent.putExtra(Transaction.TEST_COUNTRY, "US");
        intent.putExtra(Transaction.OFFLINE_DEMO_MODE, demo);
        return intent;
    }

    /** Starts the panel on a phone with a SIM of a US operator in the given state. */
    static PaymentPanelActivity start(Intent intent, int simState) {
        ActivityController<PaymentPanelActivity> controller = Robolectric.buildActivity(PaymentPanelActivity.class, intent);
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService("phone");
        shadowOf(phone).setSimOperator("310260");
        shadowOf(phone).setSimState(simState);
        return controller.setup().get();
    }

    /** Runs the main looper until the panel shows the text (the stand-in answers on its own threads). */
    static void await(PaymentPanelActivity panel, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (texts(panel.getWindow().getDecorView()).contains(text)) return;
        }
        throw new AssertionError("the panel never showed \"" + text + "\"; it shows: " + texts(panel.getWindow().getDecorView()));
    }

    static void press(PaymentPanelActivity panel, String label) {
        View button = find(panel.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
