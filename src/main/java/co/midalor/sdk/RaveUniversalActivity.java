package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * A see-through activity that starts another one for a result and hands the result to the connect
 * plugin that asked for it, so plugins work from any context.
 */
public class RaveUniversalActivity extends Activity {

	private static final String EXTRA_INTENT = "co.midalor.sdk.intent";
	private static final String EXTRA_REQUEST = "co.midalor.sdk.request";

	private static RaveConnectPlugin pendingPlugin;

	public static void startForResult(Context context, Intent intent, int requestCode, RaveConnectPlugin plugin) {
		pendingPlugin = plugin;
		Intent proxy = new Intent(context, RaveUniversalActivity.class);
		proxy.putExtra(EXTRA_INTENT, intent);
		proxy.putExtra(EXTRA_REQUEST, requestCode);
		if (!(context instanceof Activity)) {
			proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(proxy);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent target = getIntent().getParcelableExtra(EXTRA_INTENT);
			startActivityForResult(target, getIntent().getIntExtra(EXTRA_REQUEST, 0));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RaveConnectPlugin plugin = pendingPlugin;
		pendingPlugin = null;
		if (plugin != null) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}
}
