/*
 * Publishes the JSON snapshot d as a setNativeViewHierarchy call, as c$f does. Here, though, the
 * background step returns null whenever d.b.a returns true for d and the a field of the state
 * provider cast to d. Otherwise it stores d in that same field before serializing, so a later call
 * of that check reads it.
 */
package com.iab.omid.library.jungroup.walking;

import android.text.TextUtils;

import com.iab.omid.library.jungroup.adsession.l;
import com.iab.omid.library.jungroup.b.f;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public final class c$g extends c$b {
    @Override
    public final void a(String str) {
        // Null text from the skipped path, or an empty string, publishes nothing, though super.a
        // still runs.
        if (!TextUtils.isEmpty(str)) {
            com.iab.omid.library.jungroup.b.a registry = com.iab.omid.library.jungroup.b.a.c;
            if (registry != null) {
                for (l session : Collections.unmodifiableCollection(registry.a)) {
                    if (this.c.contains(session.h)) {
                        com.iab.omid.library.jungroup.publisher.a publisher = session.e;
                        // Unlike c$f there is no check on the publisher's d, so every accepted
                        // call sends again and sets d to 2. For example, e 500 against a publisher
                        // e of 400 sends, while 300 does not.
                        if (this.e >= publisher.e) {
                            publisher.d = 2;
                            f.a(publisher.c(), "setNativeViewHierarchy", str);
                        }
                    }
                }
            }
        }
        super.a(str);
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        String result;
        if (com.iab.omid.library.jungroup.d.b.a(this.d, ((d) this.b).a)) {
            result = null;
        } else {
            c$c.b stateProvider = this.b;
            JSONObject obj = this.d;
            ((d) stateProvider).a = obj;
            result = !(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString((JSONObject) obj);
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object obj) {
        a((String) obj);
    }

    public c$g(d stateProvider, HashSet hashSet, JSONObject json, long timestamp) {
        super(stateProvider, hashSet, json, timestamp);
    }
}
