/*
 * Serializes the JSON object held in b and, on completion, sends the text with the c value to the
 * b method of the state publisher of each registered session whose id is in the a set.
 * doInBackground and onPostExecute only forward to the a overloads.
 */
package com.iab.omid.library.vungle.walking.a;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends a {
    public e(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.vungle.b.a registry = com.iab.omid.library.vungle.b.a.a();
        if (registry != null) {
            for (com.iab.omid.library.vungle.adsession.a session : registry.b()) {
                if (this.a.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().b(str, this.c);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        JSONObject obj = this.b;
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    protected void a(String str) {
        b(str);
        super.a(str);
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return a(objArr);
    }

    @Override
    protected void onPostExecute(Object obj) {
        // The cast matches doInBackground, which returns only the String built by a(Object...).
        a((String) obj);
    }
}
