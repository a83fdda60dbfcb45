/*
 * Serializes the JSON object in b for the a method of each matching session publisher, passing c
 * along; a session matches when its id is in the a set. The background step returns null without
 * serializing when d.b.b, given b and d.b(), returns true. Otherwise d.a receives b before the
 * text is built.
 */
package com.iab.omid.library.vungle.walking.a;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends a {
    public f(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.vungle.b.a registry = com.iab.omid.library.vungle.b.a.a();
        if (registry != null) {
            for (com.iab.omid.library.vungle.adsession.a session : registry.b()) {
                if (this.a.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().a(str, this.c);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        if (com.iab.omid.library.vungle.d.b.b(this.b, d.b())) {
            return null;
        }
        d.a(this.b);
        JSONObject obj = this.b;
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    protected void a(String str) {
        // isEmpty also covers the null from the skipped path, so nothing is published then, but
        // super.a still runs.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
        super.a(str);
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return a(objArr);
    }

    @Override
    protected void onPostExecute(Object obj) {
        a((String) obj);
    }
}
