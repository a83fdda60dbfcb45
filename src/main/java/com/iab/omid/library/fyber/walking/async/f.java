/*
 * Serializes this task's JSON object d and sends the text, with the task's e value, to the b
 * method of the state publisher of each registered session whose id is in the c set. The
 * background step first calls utils.c.h with d and b.a(). When h returns true it returns null
 * without serializing, and the completion step then publishes nothing.
 */
package com.iab.omid.library.fyber.walking.async;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class f extends a {
    public f(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.fyber.internal.c registry = com.iab.omid.library.fyber.internal.c.c();
        if (registry != null) {
            Iterator<com.iab.omid.library.fyber.adsession.a> it = registry.b().iterator();
            while (it.hasNext()) {
                com.iab.omid.library.fyber.adsession.a next = it.next();
                if (this.c.contains(next.getAdSessionId())) {
                    next.getAdSessionStatePublisher().b(str, this.e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... objArr) {
        if (com.iab.omid.library.fyber.utils.c.h(this.d, b.a())) {
            return null;
        }
        // b.a receives the snapshot only on the path that goes on to return text, never after h
        // returned true.
        b.a(this.d);
        JSONObject obj = this.d;
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    protected void onPostExecute(String str) {
        // TextUtils.isEmpty is true for both null and "", so the skipped path publishes nothing
        // while the superclass step still runs.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
        super.onPostExecute(str);
    }
}
