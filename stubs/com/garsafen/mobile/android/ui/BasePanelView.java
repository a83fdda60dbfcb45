// Stand-in: the carrier-billing SDK's panel view base (ui.BasePanelView), missing from the sources; written from PanelHandler's and PaymentPanelActivity's calls.
package com.garsafen.mobile.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.LocaleStrings;

import java.lang.ref.WeakReference;
import java.util.Map;

import result.MessageEntry;

/**
 * The panel drawn with plain views: a header, a text and up to two buttons. On the purchase page Buy
 * starts the payment and Cancel ends the view; a result page's OK ends it; Back ends it on any page.
 */
public abstract class BasePanelView implements PanelView {
    private final Handler handler;
    private final LinearLayout view;
    private final TextView header;
    private final TextView text;
    private final Button positive;
    private final Button negative;

    protected BasePanelView(WeakReference<Activity> activityRef, DisplayMetrics displayMetrics, LocaleStrings strings,
            String localesBasePath, Handler handler) {
        this.handler = handler;
        Activity activity = activityRef.get();
        int padding = Math.round(16 * displayMetrics.density);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(padding, padding, padding, padding);
        header = textView(activity, 22, padding);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        text = textView(activity, 18, padding);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        negative = new Button(activity);
        positive = new Button(activity);
        buttons.addView(negative);
        buttons.addView(positive);
        view.addView(header);
        view.addView(text);
        view.addView(buttons);
        show(null, null, null, null);
    }

    public abstract void startPayment();

    public abstract void onViewFinished(ViewResult result);

    public abstract void showTransparentBackground();

    public abstract void showDialogBackground();

    public abstract void onNetworkError();

    public Handler getHandler() {
        return handler;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void showPurchase(Map<String, MessageEntry> messages) {
        showDialogBackground();
        show(textOf(messages, "HEADER_CONFIRM_PAYMENT"), textOf(messages, "PURCHASE_MESSAGE"),
                textOf(messages, "BUY_BUTTON_LC"), textOf(messages, "CANCEL"));
        positive.setOnClickListener(v -> startPayment());
        negative.setOnClickListener(v -> onViewFinished(ViewResult.CANCELLED));
    }

    @Override
    public void showResult(Map<String, MessageEntry> messages) {
        showDialogBackground();
        show(textOf(messages, "HEADER_RESULT"), textOf(messages, "RESULT_MESSAGE"), textOf(messages, "BUTTON_OK"), null);
        positive.setOnClickListener(v -> onViewFinished(ViewResult.CLOSED));
    }

    @Override
    public boolean handleKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return true;
        onViewFinished(ViewResult.CANCELLED);
        return false;
    }

    private void show(String headerText, String bodyText, String positiveText, String negativeText) {
        header.setText(headerText);
        text.setText(bodyText);
        positive.setText(positiveText);
        positive.setVisibility(positiveText == null ? View.GONE : View.VISIBLE);
        negative.setText(negativeText);
        negative.setVisibility(negativeText == null ? View.GONE : View.VISIBLE);
    }

    private static TextView textView(Activity activity, int sizeSp, int padding) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(sizeSp);
        textView.setPadding(0, 0, 0, padding);
        return textView;
    }

    private static String textOf(Map<String, MessageEntry> messages, String key) {
        MessageEntry entry = messages.get(key);
        return entry == null ? null : entry.getText();
    }
}
