/*
 * Runs password reset, sign-in, sign-up and newsletter subscription calls against the shared
 * SusiServer without blocking the caller. Each public method builds its request body and hands a
 * Runnable to runTask, so the HTTP exchange runs on an AsyncTask background thread. The parsed
 * response, or a SocketTimeoutException, then goes to sendResponse, which posts the listener
 * callback to mHandler. Sign-in and password reset send form fields through postXml; sign-up and
 * newsletter calls send JSON through post.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgutils.bfgLocaleUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SusiAPI {

    private static final String TAG = "SusiAPI";

    private static final String BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT = "/api/rave/newsletter/status";

    private static final String BFG_SUSI_SIGN_IN_ENDPOINT = "/sallig/signin";

    private static final String BFG_SUSI_FORGOT_PASSWORD_ENDPOINT = "/sallig/forgotpass";

    private static final String BFG_SUSI_SIGN_UP_ENDPOINT = "/api/rave/signup";

    private static SusiAPI sInstance;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance; that thread must have a Looper, and every listener callback runs on
     * it.
     */
    private Handler mHandler;

    public static synchronized SusiAPI getInstance() {

        if (sInstance == null) {
            sInstance = new SusiAPI();
        }
        return sInstance;
    }

    private SusiAPI() {

        mHandler = new Handler();
    }

    /**
     * Returns at once. The listener later gets the parsed response with a null error, or a timeout
     * with a null response, or two nulls when SusiServer logged and swallowed some other failure.
     */
    public void forgotPassword(final String email, final ForgotPasswordListener listener) {

        runTask(new Runnable() {

            @Override
            public void run() {

                // Only a timeout reaches the listener as an error, because SusiServer.doHTTP
                // rethrows timeouts and turns every other failure into a null return.
                SocketTimeoutException error_code = null;
                ForgotPasswordResponse response = null;

                try {
                    response = SusiServer.getInstance().postXml(BFG_SUSI_FORGOT_PASSWORD_ENDPOINT, prepareForgotPasswordData(email), ForgotPasswordResponse.class);
                } catch (SocketTimeoutException e) {
                    error_code = e;
                }

                sendResponse(response, error_code, listener);
            }
        });
    }

    /**
     * Same flow as forgotPassword, but the email and password go as form fields to the sign-in
     * endpoint and the reply is parsed into SignInResponse.
     */
    public void signIn(final String email, final String password, final SignInListener listener) {

        runTask(new Runnable() {

            @Override
            public void run() {

                SocketTimeoutException error_code = null;
                SignInResponse response = null;

                try {
                    response = SusiServer.getInstance().postXml(BFG_SUSI_SIGN_IN_ENDPOINT, prepareSignInData(email, password), SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    error_code = e;
                }

                sendResponse(response, error_code, listener);
            }
        });
    }

    /**
     * Adds the email, the SDK locale, the configured newsletter name and the password; any
     * exception while building, such as from a null locale part, is logged and yields null instead
     * of a partial object.
     */
    private JSONObject packSignUpData(String email, String password) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("email", email);
            RaveLocale raveLocale = MidaLor.getLocale();
            // Language "en" with region "us" becomes "en_US".
            jsonObject.put("locale", raveLocale.getLanguage() + "_" + raveLocale.getRegion().toUpperCase());
            jsonObject.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
            jsonObject.put("pass", password);
        } catch (Throwable e) {
            RaveLog.e(SusiAPI.TAG, "Error creating request JSON", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    public void signUp(final String email, final String password, final boolean optIn, final SignUpListener listener) {

        runTask(new Runnable() {

            @Override
            public void run() {

                JSONObject jsonObject = packSignUpData(email, password);

                SocketTimeoutException error_code = null;
                SignUpResponse response = null;

                try {
                    // If packSignUpData returned null, this put throws, the catch keeps jsonObject
                    // null, and post then sends the request with no body.
                    jsonObject.put("optIn", optIn ? "yes" : "no");
                } catch (Throwable e) {
                    RaveLog.e(SusiAPI.TAG, "Error creating request JSON", e);
                    jsonObject = null;
                }

                try {
                    response = SusiServer.getInstance().post(BFG_SUSI_SIGN_UP_ENDPOINT, jsonObject, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    error_code = e;
                }

                sendResponse(response, error_code, listener);
            }
        });
    }

    /**
     * Sends the hmid, formatted locale, newsletter name and subscribe flag as JSON; if building
     * that JSON fails, the request goes out with no body.
     */
    public void subscribeToNewsletter(final String hmid, final boolean subscribe, final NewsletterSubscriptionListener listener) {

        runTask(new Runnable() {

            @Override
            public void run() {

                SocketTimeoutException error_code = null;
                NewsletterSubscriptionResponse response = null;

                try {
                    response = SusiServer.getInstance().post(BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT, prepareNewsletterSubscriptionData(hmid, subscribe), NewsletterSubscriptionResponse.class);
                } catch (SocketTimeoutException e) {
                    error_code = e;
                }
                sendResponse(response, error_code, listener);
            }
        });
    }

    /**
     * Runs the given runnable on a background thread.
     */
    public void runTask(final Runnable runnable) {

        // Each call starts a new AsyncTask whose doInBackground only runs the runnable, so results
        // travel back through sendResponse rather than onPostExecute.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void ... params) {

                runnable.run();
                return null;
            }

        });
    }

    /**
     * The fixed action "login" travels with the email and password; SusiServer.postXml URL-encodes
     * all three.
     */
    private List<NameValuePair> prepareSignInData(String email, String password) {

        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("email_login", email));
        httpParams.add(new BasicNameValuePair("action", "login"));
        httpParams.add(new BasicNameValuePair("pass", password));

        return httpParams;
    }

    private List<NameValuePair> prepareForgotPasswordData(String email) {

        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("email_forgot", email));
        httpParams.add(new BasicNameValuePair("action", "forgot_pass"));

        return httpParams;
    }

    private JSONObject prepareNewsletterSubscriptionData(String hmid, boolean subscribe) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("hmid", hmid);
            jsonObject.put("locale", bfgLocaleUtils.getFormattedLocale());
            jsonObject.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
            // Stored as a JSON boolean, whereas sign-up sends optIn as the string "yes" or "no".
            jsonObject.put("subscribe", subscribe);
        } catch (Throwable e) {
            RaveLog.e(SusiAPI.TAG, "Error creating request JSON", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * With a null listener the result is dropped. Otherwise the listener gets the response and
     * error exactly as computed, so it must handle either one, or both, being null.
     */
    private <T> void sendResponse(final T response, final SocketTimeoutException error_code, final ResponseListener<T> listener) {

        if (listener == null) {
            return;
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                listener.onResponse(response, error_code);
            }
        });
    }
}
