/*
 * Runs one event against the object passed in, holding that object's lock throughout. A
 * NEW_SESSION event replaces its field a with a new f. Any other event may bump one counter in
 * a.a, looked up by key b. In every case the object is then serialized through d.a, handed to l.a
 * as UTF-8 bytes, and the outcome is reported to listener e when one is set.
 */
package com.fyber.inneractive.sdk.cache.session;

import com.fyber.inneractive.sdk.cache.session.enums.a_2;
import com.fyber.inneractive.sdk.cache.session.enums.b;
import com.fyber.inneractive.sdk.util.l;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class c implements Runnable {

	public final d c;
	public final a_2 a_5;
	public final b b;

	public c(final d session, final a_2 eventType, final b key) {
		this.c = session;
		this.a_5 = eventType;
		this.b = key;
	}

	@Override
	public void run() {

		// Two of these tasks for the same object update, save and notify in turn, never
		// interleaved.
		synchronized (c.c) {
			switch (a_5) {
				case NEW_SESSION :
					// Discards all existing counters; no counter is incremented for this event.
					c.a = new f();
					break;
				default :

					final f records = c.a;
					e counter = records.a.get(b);

					// A key with no entry is skipped, yet the state is still serialized and saved
					// below.
					if (counter != null) {
						switch (a_5) {
							case CLICK :
								counter.b++;
								break;
							case COMPLETION :
								counter.c++;
								break;
							case IMPRESSION :
								counter.a++;
								break;
							default :
								break;
						}
					}
					break;
			}

			JSONObject json = d.a(c);

			String jsonStr = JSONObjectInstrumentation.toString((JSONObject) json);
			// Stays false if UTF-8 encoding fails, and that false is what the listener receives.
			boolean success = false;
			try {
				final byte[] data = jsonStr.getBytes("UTF-8");
				success = l.a("session_details.json", l.a, data);
			} catch (UnsupportedEncodingException e) {
			}

			final d session = c;
			final d.a_2 listener = session.e;
			// The listener gets the object, the save outcome and the same JSON that was saved.
			if (listener != null)
				listener.a(session, success, json);
		}

	}
}
