/*
 * Serializes this task's JSON object d to a string in the background step. On completion it sends
 * that string, with the task's e value, to the state publisher's a method of each registered ad
 * session whose id is in the c set, then runs the superclass completion step.
 */
package com.iab.omid.library.fyber.walking.async;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class e extends a {
    public e(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.fyber.internal.c registry = com.iab.omid.library.fyber.internal.c.c();
        if (registry != null) {
            Iterator<com.iab.omid.library.fyber.adsession.a> it = registry.b().iterator();
            while (it.hasNext()) {
                com.iab.omid.library.fyber.adsession.a next = it.next();
                if (this.c.contains(next.getAdSessionId())) {
                    next.getAdSessionStatePublisher().a(str, this.e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... objArr) {
        JSONObject obj = this.d;
        // The text comes from the New Relic JSONObject wrapper, so any value returned here is a
        // non-null string. onPostExecute therefore publishes it without an emptiness check.
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    protected void onPostExecute(String str) {
        b(str);
        super.onPostExecute(str);
    }
}
