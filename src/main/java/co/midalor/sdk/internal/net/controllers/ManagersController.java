/*
 * Keeps one instance per API controller class and acts as their shared IActionController. It
 * creates each controller reflectively, handing it a response Handler and itself, issues
 * increasing action ids and forwards action intents to the GGServiceManager singleton, which it
 * initializes at construction. Controllers must be registered through addToRegistry before
 * getController can return them.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.GGStartActionServiceException;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagersController implements AbsApiController.Receiver, IActionController {

	private static final String TAG = ManagersController.class.getSimpleName();

	private Context context;

	private Map<Class<? extends IApiController>, IApiController> mManagersMap;
	private GGServiceManager mServiceManager;
	/**
	 * Ids start at 1 and rise by one per call across every registered controller.
	 */
	private AtomicInteger mActionCounter = new AtomicInteger();

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs this
	 * controller; results delivered to the controllers' ResultReceivers run on that thread.
	 */
	private Handler mResponseHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}
	};

	public ManagersController(Context context) {
		this.context = context;

		mManagersMap = new HashMap<Class<? extends IApiController>, IApiController>();
		mServiceManager = GGServiceManager.getInstance();
		mServiceManager.initialize(this.context);
	}

	public GGServiceManager getServiceManager() {
		return mServiceManager;
	}

	/**
	 * A null class is ignored and a class already present throws. The class must declare a
	 * constructor taking exactly (Handler, IActionController), whatever its visibility, or
	 * NoSuchMethodException is thrown.
	 */
	public void addToRegistry(Class<? extends AbsApiController<?>> controllerClass) throws NoSuchMethodException, IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, Exception {
		IApiController managerController = null;

		if (controllerClass != null) {
			if (mManagersMap.containsKey(controllerClass)) {
				throw new Exception("Controller already registred");
			} else {
				Constructor<?> constructor =
						controllerClass.getDeclaredConstructor(new Class[] { Handler.class, IActionController.class });
				constructor.setAccessible(true);
				Object object = null;
				if (constructor != null) {
					object = constructor.newInstance(mResponseHandler, this);
				}
				managerController = (IApiController) object;
				mManagersMap.put(controllerClass, managerController);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getController(Class<T> controllerClass) {
		// Returns null for a class that was never registered; the cast is unchecked.
		return (T) mManagersMap.get(controllerClass);
	}

	@Override
	public int getActionId() {
		return mActionCounter.incrementAndGet();
	}

	@Override
	public void sendAction(int actionId, Intent baseIntent, long delay) {
		if (mServiceManager != null) {
			try {
				mServiceManager.startAction(actionId, baseIntent, delay);
			} catch (GGStartActionServiceException e) {
				RaveLog.e(TAG, null, e);
			}
		} else {
			RaveLog.e(TAG, "Service manager is null - Cannot start actions");
		}
	}

	@Override
	public AbsApiController.Receiver getReceiver() {
		return this;
	}

	@Override
	public void onReceiveResult(int actionId, Bundle resultData) {
	}

}
