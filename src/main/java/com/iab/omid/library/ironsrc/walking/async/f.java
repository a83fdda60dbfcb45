/*
 * Serializes this task's JSON object d for the b method of each matching session's state
 * publisher, passing the task's e value along; a session matches when its id is in the c set.
 * doInBackground and onPostExecute forward to the a overloads. The background step returns null
 * without serializing when utils.c.h, given d and b.a(), returns true.
 */
package com.iab.omid.library.ironsrc.walking.async;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends a {
    public f(b.b stateProvider, HashSet<String> hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.ironsrc.internal.c registry = com.iab.omid.library.ironsrc.internal.c.c();
        if (registry != null) {
            for (com.iab.omid.library.ironsrc.adsession.a session : registry.b()) {
                if (this.c.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().b(str, this.e);
                }
            }
        }
    }

    protected String a(Object... objArr) {
        if (com.iab.omid.library.ironsrc.utils.c.h(this.d, b.a())) {
            return null;
        }
        // b.a receives d only on the path that returns text.
        b.a(this.d);
        JSONObject obj = this.d;
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    protected void a(String str) {
        // A null from the skipped path, or an empty string, bypasses publishing but still reaches
        // the superclass step.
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
