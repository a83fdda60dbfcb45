/*
 * Fetches the contacts of a given Android account from Google and hands them to a contacts
 * listener. doInBackground gets an OAuth2 token for the read-only contacts scope off the main
 * thread, and stores any failure in mException. onPostExecute then either reports that failure or
 * sends a Volley GET to the People API connections endpoint, with the token as a bearer
 * Authorization header. A successful JSON response is turned into contacts by parseContacts and
 * parseConnection, and each result or error reaches the listener through callSafely.
 */
package co.midalor.sdk.internal.plugin;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.util.logger.RaveLog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGoogleContactsTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = GetGoogleContactsTask.class.getSimpleName();

    /**
     * When the token is requested, this scope gets the "oauth2:" prefix that GoogleAuthUtil
     * expects for scope strings.
     */
    public static final String CONTACTS_READONLY_SCOPE = "https://www.googleapis.com/auth/contacts.readonly";

    public static final String PEOPLE_CONNECTIONS_API = "https://people.googleapis.com/v1/people/me/connections";

    private Context mContext;

    private Account mAccount;

    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after it. A
     * non-null value means the token step failed, so no HTTP request is sent.
     */
    private RaveException mException;

    private RaveContactsManager.RaveContactsListener mListener;

    public GetGoogleContactsTask(Context context, Account account, RaveContactsManager.RaveContactsListener listener) {
        mContext = context;
        mAccount = account;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // getToken blocks on network and account work, which is why it runs in doInBackground
            // and not on the main thread.
            String token = GoogleAuthUtil.getToken(mContext, mAccount, "oauth2:" + CONTACTS_READONLY_SCOPE);
            // The result is the complete Authorization header value, for example "Bearer abc123",
            // and getHeaders uses it unchanged.
            return "Bearer " + token;
        } catch (GoogleAuthException e) {
            mException = new RaveException("Error authenticating with google", e);
        } catch (IOException e) {
            mException = new RaveException("Error fetching google token", e);
        }
        // This line is reached only after one of the two caught failures, so a null authString
        // always comes with a non-null mException.
        return null;
    }

    @Override
    protected void onPostExecute(final String authString) {
        if (mException != null) {
            callSafely(TAG, mListener, null, mException);
            return;
        }

        // Each run of the task builds a new request queue from the application context.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());

        // personFields limits the response to names, photos and metadata, the only fields
        // parseConnection reads.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET,
                PEOPLE_CONNECTIONS_API + "?personFields=names,photos,metadata", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callSafely(TAG, mListener, parseContacts(response), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callSafely(TAG, mListener, null, new RaveException("Error fetching google contacts", error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", authString);
                return headers;
            }
        });
    }

    /**
     * Returns an empty list when "connections" is absent, for example for an account with no
     * contacts. Otherwise it returns one contact per array element, in order, even when that
     * element yields only null fields.
     */
    protected ArrayList<RaveContact> parseContacts(JSONObject jsonObject) {
        ArrayList<RaveContact> contacts = new ArrayList<RaveContact>();

        JSONArray connections = jsonObject.optJSONArray("connections");
        if (connections != null) {
            for (int i = 0; i < connections.length(); ++i) {
                RaveContact contact = parseConnection(connections.optJSONObject(i));
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * In each of the three loops a later match overwrites an earlier one, because none of them
     * breaks. With two names marked primary, the second displayName wins. A field with no match
     * stays null; for example, a connection with no PROFILE source gets a null id.
     */
    protected RaveContact parseConnection(JSONObject connection) {
        JSONObject metadata = connection.optJSONObject("metadata");
        JSONArray names = connection.optJSONArray("names");
        JSONArray photos = connection.optJSONArray("photos");

        String id = null;
        String displayName = null;
        String imageUrl = null;

        if (metadata != null) {
            JSONArray sources = metadata.optJSONArray("sources");
            if (sources != null) {
                for (int i = 0; i < sources.length(); ++i) {
                    JSONObject source = sources.optJSONObject(i);
                    if ("PROFILE".equals(source.optString("type"))) {
                        id = source.optString("id", null);
                    }
                }
            }
        }
        if (names != null) {
            for (int i = 0; i < names.length(); ++i) {
                JSONObject name = names.optJSONObject(i);
                JSONObject metaInfo = name.optJSONObject("metadata");
                if (metaInfo != null && metaInfo.optBoolean("primary")) {
                    displayName = name.optString("displayName", null);
                }
            }
        }
        if (photos != null) {
            for (int i = 0; i < photos.length(); ++i) {
                JSONObject photo = photos.optJSONObject(i);
                JSONObject metaInfo = photo.optJSONObject("metadata");
                if (metaInfo != null && metaInfo.optBoolean("primary")) {
                    imageUrl = photo.optString("url", null);
                }
            }
        }

        // Every contact built here is tagged with the "Google" source label.
        return new RaveContactImpl("Google", id, displayName, imageUrl);
    }

    /**
     * Does nothing when the listener is null. The Throwable catch stops a failing listener from
     * throwing into AsyncTask or into Volley's response delivery; such a failure is only logged.
     */
    protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> contacts, RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(contacts, error);
            } catch (Throwable throwable) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), throwable);
            }
        }
    }
}
