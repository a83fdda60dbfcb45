/*
 * Serializes the JSON snapshot d in the background step. On completion it sends the text as a
 * setNativeViewHierarchy call to the publisher of each registered session whose h id is in the c
 * set, then runs the superclass step.
 */
package com.iab.omid.library.jungroup.walking;

import com.iab.omid.library.jungroup.adsession.l;
import com.iab.omid.library.jungroup.b.f;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public final class c$f extends c$b {
    @Override
    public final void a(String str) {
        com.iab.omid.library.jungroup.b.a registry = com.iab.omid.library.jungroup.b.a.c;
        if (registry != null) {
            for (l session : Collections.unmodifiableCollection(registry.a)) {
                if (this.c.contains(session.h)) {
                    com.iab.omid.library.jungroup.publisher.a publisher = session.e;
                    // Sends only when this task's e is at least the publisher's e and the
                    // publisher's d is not already 3. For example, e 500 against a publisher e of
                    // 400 sends and sets d to 3, so a later task with e 600 is skipped until d is
                    // changed, as c$g does by setting it to 2.
                    if (this.e >= publisher.e && publisher.d != 3) {
                        publisher.d = 3;
                        f.a(publisher.c(), "setNativeViewHierarchy", str);
                    }
                }
            }
        }
        super.a(str);
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        JSONObject obj = this.d;
        return !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
    }

    @Override
    public final void onPostExecute(Object obj) {
        a((String) obj);
    }

    public c$f(d stateProvider, HashSet hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }
}
