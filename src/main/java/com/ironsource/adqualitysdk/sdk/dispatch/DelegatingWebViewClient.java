/*
 * Wraps two WebViewClient instances behind one client, so that every WebView callback reaches both
 * of them. For each callback the secondary client is called first, and any Throwable it raises is
 * caught and passed to ErrorReporter. Then the primary client is called, or the base WebViewClient
 * implementation when the primary is null, and that result is what the method returns. The two
 * URL-override methods also pass a forced "true" down through nested delegating clients. invoke
 * hands out either wrapped client by method name, and two private string decoders, each guarded by
 * its own shared lock, build the texts used in error reports and in invoke.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;

import java.util.List;

/**
 * Acts both as a WebViewClient and as a source of its wrapped client, and can also be called by
 * method name through invoke.
 */
public class DelegatingWebViewClient extends WebViewClient implements WrappedClientSource, BridgeInvokable {
    /**
     * Round keys for decodeWords; each call works on its own clone of this array, so the static
     * array itself is never changed.
     */
    private static int[] subkeys = {};
    /**
     * key0 to key3 are the four key chars that decodeChars mixes into every round.
     */
    private static char key2 = '\u0080';
    private static char key1 = '\u020c';
    private static char key3 = '\uc9c8';
    private static char key0 = '\ue0bd';
    /**
     * Decides the return value of most callbacks and may be null; each callback falls back to the
     * base implementation in that case.
     */
    private final WebViewClient primaryClient;
    /**
     * Observes every callback before the primary does and is never checked for null, so any
     * failure here, a NullPointerException included, is caught, reported and ignored.
     */
    private final WebViewClient secondaryClient;

    /**
     * Both clients are stored exactly as given, and nothing here checks them.
     */
    public DelegatingWebViewClient(WebViewClient primaryClient, WebViewClient secondaryClient) {
        this.primaryClient = primaryClient;
        this.secondaryClient = secondaryClient;
    }

    /**
     * Returns the primary client; invoke also uses this for one of its two names.
     */
    @Override
    public final WebViewClient getClient() {
        return primaryClient;
    }

    /**
     * Returns the secondary client typed as Object; only invoke calls this.
     */
    private Object getSecondaryClient() {
        return secondaryClient;
    }

    // True when the primary client is set and is a subclass of WebViewClient
    private boolean isDefaultClient() {
        // A primary whose class is exactly WebViewClient is skipped, because the super call at the
        // end runs that same base implementation.
        return primaryClient != null && !primaryClient.getClass().equals(WebViewClient.class);
    }

    // WebViewClient direct methods
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Public entry point; passes false so the secondary client's answer alone decides whether
        // the load is forced.
        return shouldOverrideUrlLoadingInternal(view, url, false);
    }

    /**
     * Example: A wraps primary B and secondary S1, and B is itself delegating with secondary S2.
     * If S1 returns true, B is called with the flag true, so S2 still sees the URL, and A returns
     * true without asking B's own primary. If S1 returns false, the primary's answer is used.
     */
    private boolean shouldOverrideUrlLoadingInternal(WebView view, String url, boolean secondaryClientDecider) {
        try {
            // The secondary is called even when the flag is already true, so it observes every
            // URL; the flag then forces the override whatever it answers.
            if (secondaryClient.shouldOverrideUrlLoading(view, url) || secondaryClientDecider) {
                // Recurses only so that the nested secondaries are notified; the nested return
                // value is ignored because this level already answers true.
                if (primaryClient instanceof DelegatingWebViewClient) {
                    ((DelegatingWebViewClient) primaryClient).shouldOverrideUrlLoadingInternal(view, url, true);
                }
                // If the secondary throws, execution skips this return and falls through to the
                // primary, even when the flag was true.
                return true;
            }
        } catch (Throwable e) {
            // Both report texts come from the decoders, and the length each is cut to is computed
            // from a platform call plus an offset; every catch block below follows this pattern.
            String type = decodeWords(new int[]{}, View.resolveSizeAndState(0, 0, 0) + 22).intern();
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            ErrorReporter.report(type,
                    decodeChars("", (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 50).intern(), e, false);
        }

        // Unlike the request overload, this one asks the primary only when isDefaultClient holds.
        if (isDefaultClient()) {
            try {
                return primaryClient.shouldOverrideUrlLoading(view, url);
            } catch (Throwable e) {
                String type = decodeWords(new int[]{}, android.os.Process.getGidForName("") + 23).intern();
                float maxVolume = AudioTrack.getMaxVolume();
                ErrorReporter.report(type,
                        decodeWords(new int[]{}, 53 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)).intern(), e, false);
            }
        }
        // Reached when the secondary did not force an override and the primary was skipped, threw
        // or was null.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same forcing scheme as the String overload, but for the WebResourceRequest callback.
        return shouldOverrideRequestInternal(view, request, false);
    }

    /**
     * Mirrors shouldOverrideUrlLoadingInternal, including passing the flag into a delegating
     * primary.
     */
    private boolean shouldOverrideRequestInternal(WebView view, WebResourceRequest request, boolean secondaryClientDecider) {
        try {
            if (secondaryClient.shouldOverrideUrlLoading(view, request) || secondaryClientDecider) {
                if (primaryClient instanceof DelegatingWebViewClient) {
                    ((DelegatingWebViewClient) primaryClient).shouldOverrideRequestInternal(view, request, true);
                }
                return true;
            }
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 22 - ExpandableListView.getPackedPositionType(0L)).intern(),
                    decodeChars("", 54 - (android.os.Process.myPid() >> 22)).intern(), e, false);
        }

        // Here a non-null primary is asked even when its class is exactly WebViewClient.
        if (primaryClient != null) {
            try {
                return primaryClient.shouldOverrideUrlLoading(view, request);
            } catch (Throwable e) {
                ErrorReporter.report(decodeWords(new int[]{}, 22 - TextUtils.indexOf("", "")).intern(),
                        decodeChars("", 56 - Color.green(0)).intern(), e, false);
            }
        }
        // Falls back to the base answer when the primary is null or threw.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            // Called before the primary so it sees the event first; a failure here never stops the
            // primary from being notified.
            secondaryClient.onPageStarted(view, url, favicon);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 21 - MotionEvent.axisFromString("")).intern(),
                    decodeWords(new int[]{}, 34 - KeyEvent.getDeadChar(0, 0)).intern(), e, false);
        }

        if (primaryClient != null) {
            // Failures from the primary are not caught and propagate to the caller, as in every
            // void callback below.
            primaryClient.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            secondaryClient.onPageFinished(view, url);
        } catch (Throwable e) {
            float scrollFriction = ViewConfiguration.getScrollFriction();
            ErrorReporter.report(decodeWords(new int[]{}, 23 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)).intern(),
                    decodeWords(new int[]{}, TextUtils.getOffsetBefore("", 0) + 35).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        try {
            secondaryClient.onLoadResource(view, url);
        } catch (Throwable e) {
            String type = decodeWords(new int[]{}, (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 22).intern();
            float minVolume = AudioTrack.getMinVolume();
            ErrorReporter.report(type,
                    decodeWords(new int[]{}, 35 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            // The secondary's response is discarded; only the primary (or base) response is served
            // to the WebView.
            secondaryClient.shouldInterceptRequest(view, url);
        } catch (Throwable e) {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            ErrorReporter.report(decodeWords(new int[]{}, 23 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)).intern(),
                    decodeChars("", android.os.Process.getGidForName("") + 44).intern(), e, false);
        }
        // Any exception from the primary's interception propagates to the caller.
        return primaryClient != null ? primaryClient.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // As in the String overload, the secondary may inspect the request but cannot supply
            // the response.
            secondaryClient.shouldInterceptRequest(view, request);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 22 - TextUtils.getTrimmedLength("")).intern(),
                    decodeChars("", TextUtils.lastIndexOf("", '0', 0, 0) + 44).intern(), e, false);
        }
        return primaryClient != null ? primaryClient.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        try {
            secondaryClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 22).intern(),
                    decodeWords(new int[]{}, 39 - ExpandableListView.getPackedPositionType(0L)).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            secondaryClient.onReceivedError(view, errorCode, description, failingUrl);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 21 - ExpandableListView.getPackedPositionChild(0L)).intern(),
                    decodeChars("", ExpandableListView.getPackedPositionType(0L) + 36).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        try {
            secondaryClient.onFormResubmission(view, dontResend, resend);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 22 - KeyEvent.keyCodeFromString("")).intern(),
                    decodeChars("", 39 - View.resolveSize(0, 0)).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        try {
            secondaryClient.doUpdateVisitedHistory(view, url, isReload);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, (KeyEvent.getMaxKeyCode() >> 16) + 22).intern(),
                    decodeChars("", (ViewConfiguration.getWindowTouchSlop() >> 8) + 43).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            secondaryClient.onReceivedSslError(view, handler, error);
        } catch (Throwable e) {
            String type = decodeWords(new int[]{}, 21 - android.os.Process.getGidForName("")).intern();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            ErrorReporter.report(type,
                    decodeChars("", (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 38).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        try {
            secondaryClient.onReceivedClientCertRequest(view, request);
        } catch (Throwable e) {
            String type = decodeWords(new int[]{}, 22 - (ViewConfiguration.getTouchSlop() >> 8)).intern();
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            ErrorReporter.report(type,
                    decodeWords(new int[]{}, (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 48).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        try {
            secondaryClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        } catch (Throwable e) {
            String type = decodeWords(new int[]{}, android.os.Process.getGidForName("") + 23).intern();
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            ErrorReporter.report(type,
                    decodeChars("", 46 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1)).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        try {
            // The secondary's answer is ignored, so only the primary decides whether the key event
            // is consumed.
            secondaryClient.shouldOverrideKeyEvent(view, event);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 22 - (android.os.Process.getThreadPriority(0) + 20 >> 6)).intern(),
                    decodeChars("", 43 - TextUtils.getTrimmedLength("")).intern(), e, false);
        }

        // With no primary, the base implementation decides.
        return primaryClient != null ? primaryClient.shouldOverrideKeyEvent(view, event) : super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        try {
            secondaryClient.onUnhandledKeyEvent(view, event);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, Gravity.getAbsoluteGravity(0, 0) + 22).intern(),
                    decodeWords(new int[]{}, 40 - TextUtils.indexOf("", "", 0)).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        try {
            secondaryClient.onScaleChanged(view, oldScale, newScale);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, Color.red(0) + 22).intern(),
                    decodeWords(new int[]{}, ExpandableListView.getPackedPositionType(0L) + 35).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        try {
            secondaryClient.onReceivedLoginRequest(view, realm, account, args);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, (ViewConfiguration.getPressedStateDuration() >> 16) + 22).intern(),
                    decodeChars("", TextUtils.getCapsMode("", 0, 0) + 43).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        try {
            secondaryClient.onPageCommitVisible(view, url);
        } catch (Throwable e) {
            float length = PointF.length(0.0F, 0.0F);
            ErrorReporter.report(decodeWords(new int[]{}, (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 22).intern(),
                    decodeWords(new int[]{}, Color.blue(0) + 34).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        try {
            secondaryClient.onReceivedError(view, request, error);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, ImageFormat.getBitsPerPixel(0) + 23).intern(),
                    decodeChars("", (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 36).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        try {
            secondaryClient.onReceivedHttpError(view, request, errorResponse);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, 21 - TextUtils.indexOf("", '0')).intern(),
                    decodeWords(new int[]{}, TextUtils.indexOf("", "", 0) + 40).intern(), e, false);
        }

        if (primaryClient != null) {
            primaryClient.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // The secondary's boolean is discarded, so it cannot change whether the app treats the
            // crash as handled.
            secondaryClient.onRenderProcessGone(view, detail);
        } catch (Throwable e) {
            ErrorReporter.report(decodeWords(new int[]{}, TextUtils.indexOf("", '0', 0) + 23).intern(),
                    decodeChars("", Color.argb(0, 0, 0, 0) + 40).intern(), e, false);
        }

        // A null primary yields true, so the WebView is told the gone render process was handled;
        // otherwise the primary's answer is returned.
        return primaryClient == null || primaryClient.onRenderProcessGone(view, detail);
    }

    @Override
    public final Object invoke(String methodName, List<Object> arguments, BridgeArguments bridgeArguments) {
        // The hash is checked first, and then equals confirms the exact name, because different
        // strings can share a hash.
        int hashCode = methodName.hashCode();
        if (hashCode == 368095040) {
            // Matching this decoded name returns the secondary client.
            if (methodName.equals(decodeChars("", 18 - (ViewConfiguration.getDoubleTapTimeout() >> 16)).intern())) {
                return getSecondaryClient();
            }
        } else if (hashCode == 381550901
                && methodName.equals(decodeChars("", (ViewConfiguration.getScrollBarSize() >> 8) + 23).intern())) {
            // Matching the second decoded name returns the primary client.
            return getClient();
        }
        // Any other name gives null, and neither the argument list nor bridgeArguments is read.
        return null;
    }

    // Decodes an obfuscated string stored as pairs of 32-bit words
    private static String decodeWords(int[] data, int length) {
        String result;
        // index, left and right are static fields of FeistelState shared by all callers, so the
        // whole decode must hold its lock.
        synchronized (FeistelState.lock) {
            char[] block = new char[4];
            // Two chars per int, since each int is split into its high and low 16 bits.
            char[] chars = new char[data.length << 1];
            // Working on a copy keeps permute's changes from reaching the shared subkeys.
            int[] keys = subkeys.clone();
            FeistelState.index = 0;
            // Reads data[index + 1], so data must hold an even count of ints.
            while (FeistelState.index < data.length) {
                block[0] = (char) (data[FeistelState.index] >> 16);
                block[1] = (char) data[FeistelState.index];
                block[2] = (char) (data[FeistelState.index + 1] >> 16);
                block[3] = (char) data[FeistelState.index + 1];
                // The four chars are joined back into two 32-bit halves; the chars are unsigned,
                // so the low half does not sign-extend.
                FeistelState.left = (block[0] << 16) + block[1];
                FeistelState.right = (block[2] << 16) + block[3];
                // permute runs on the copied keys before and after each block, so every block
                // starts from the same key state.
                FeistelState.permute(keys);
                for (int round = 0; round < 16; round++) {
                    // Each round first XORs the left half with that round's key, then XORs the
                    // mixed left into the right half, and then swaps the halves.
                    FeistelState.right = FeistelState.mix(FeistelState.left ^= keys[round]) ^ FeistelState.right;
                    int swap = FeistelState.left;
                    FeistelState.left = FeistelState.right;
                    FeistelState.right = swap;
                }
                // Undoes the swap from the last round before the two final key XORs with keys 16
                // and 17.
                int swap = FeistelState.left;
                FeistelState.left = FeistelState.right;
                FeistelState.right = swap;
                FeistelState.right = swap ^ keys[16];
                FeistelState.left ^= keys[17];
                // The unsigned shift splits each half into a high char and a low char in the same
                // order they were read.
                block[0] = (char) (FeistelState.left >>> 16);
                block[1] = (char) FeistelState.left;
                block[2] = (char) (FeistelState.right >>> 16);
                block[3] = (char) FeistelState.right;
                FeistelState.permute(keys);
                chars[FeistelState.index << 1] = block[0];
                chars[(FeistelState.index << 1) + 1] = block[1];
                chars[(FeistelState.index << 1) + 2] = block[2];
                chars[(FeistelState.index << 1) + 3] = block[3];
                FeistelState.index += 2;
            }
            // Only the first length chars are kept, so length must not exceed twice the int count.
            result = new String(chars, 0, length);
        }
        return result;
    }

    // Decodes an obfuscated string stored as pairs of chars
    private static String decodeChars(String data, int length) {
        // A null data leaves encoded null, and reading its length below throws
        // NullPointerException.
        char[] encoded = data != null ? data.toCharArray() : null;
        String result;
        // TeaState.index is shared static state, so the loop runs under its lock.
        synchronized (TeaState.lock) {
            char[] decoded = new char[encoded.length];
            TeaState.index = 0;
            char[] pair = new char[2];
            while (TeaState.index < encoded.length) {
                pair[0] = encoded[TeaState.index];
                pair[1] = encoded[TeaState.index + 1];
                // sum starts from a fixed value and drops by a fixed step each round, so every
                // round mixes in a different constant.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    // Addition binds tighter than XOR, so this is (p0 + sum) ^ ((p0 << 4) + key2)
                    // ^ ((p0 >>> 5) + key3), and the compound -= narrows the result back to 16
                    // bits.
                    pair[1] -= pair[0] + sum ^ (pair[0] << 4) + key2 ^ (pair[0] >>> 5) + key3;
                    pair[0] -= pair[1] + sum ^ (pair[1] << 4) + key0 ^ (pair[1] >>> 5) + key1;
                    // Decreases the round constant; after 16 rounds it has dropped by sixteen
                    // steps from its start.
                    sum -= 40503;
                }
                // Each decoded pair goes back to the same positions it was read from.
                decoded[TeaState.index] = pair[0];
                decoded[TeaState.index + 1] = pair[1];
                TeaState.index += 2;
            }
            // As in decodeWords, length picks how many decoded chars are kept.
            result = new String(decoded, 0, length);
        }
        return result;
    }

}
