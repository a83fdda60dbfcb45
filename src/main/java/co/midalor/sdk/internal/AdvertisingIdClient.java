package co.midalor.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' identifier service on a worker thread;
 * the listener hears of a failure when the service is not there.
 */
public class AdvertisingIdClient {

	public interface Listener {
		public void onAdvertisingIdClientFinish(AdInfo adInfo);

		public void onAdvertisingIdClientFail(Exception exception);
	}

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static void getAdvertisingId(final Context context, final Listener listener) {
		if (context.getPackageManager().resolveService(serviceIntent(), 0) == null) {
			listener.onAdvertisingIdClientFail(new IllegalStateException("Advertising id service not installed"));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onAdvertisingIdClientFinish(getAdvertisingIdInfo(context));
				} catch (Exception e) {
					listener.onAdvertisingIdClientFail(e);
				}
			}
		}, "AdvertisingIdClient").start();
	}

	private static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					queue.offer(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if (!context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE)) {
			throw new IllegalStateException("Advertising id service not available");
		}
		try {
			IBinder binder = queue.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IllegalStateException("Advertising id service did not connect");
			}
			return new AdInfo(call(binder, 1, null), "1".equals(call(binder, 2, Boolean.TRUE)));
		} finally {
			context.unbindService(connection);
		}
	}

	private static Intent serviceIntent() {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		return intent;
	}

	private static String call(IBinder binder, int code, Boolean arg) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			if (arg != null) {
				data.writeInt(arg ? 1 : 0);
			}
			binder.transact(code, data, reply, 0);
			reply.readException();
			return code == 1 ? reply.readString() : String.valueOf(reply.readInt());
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
