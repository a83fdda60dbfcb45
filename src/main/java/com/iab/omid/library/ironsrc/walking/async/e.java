/*
 * Turns this task's JSON object d into a string and, on completion, sends it with the task's e
 * value to the a method of the state publisher of each registered ad session whose id is in the c
 * set. doInBackground and onPostExecute only forward to the a overloads, which hold the logic.
 */
package com.iab.omid.library.ironsrc.walking.async;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends a {
    public e(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.ironsrc.internal.c registry = com.iab.omid.library.ironsrc.internal.c.c();
        if (registry != null) {
            for (com.iab.omid.library.ironsrc.adsession.a session : registry.b()) {
                if (this.c.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().a(str, this.e);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        JSONObject obj = this.d;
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
