/*
 * Base for API controllers that turn IAction objects into service intents and route the results
 * back to a typed response processor. initAction packs the action, this controller as
 * ResultReceiver, the API path, session id and timeout into an Intent and hands it to the
 * IActionController; the service later delivers a Bundle to onReceiveResult. There the result is
 * dispatched reflectively to a method on the processor, while the per-call operation callback is
 * installed in mCompletionCallback so processor code can answer through publishOperationResult or
 * publishError. Results are then passed on to the action controller's Receiver.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.IScheduledTaskManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.ITimeoutProvider;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.util.logger.RaveLog;

import java.io.Serializable;
import java.lang.reflect.Method;

public abstract class AbsApiController<O extends IBaseResponseProcessor> extends ResultReceiver implements IApiController, IOperationManager,
		IScheduledTaskManager {

	public static interface Receiver {

		void onReceiveResult(int resultCode, Bundle resultData);

	}

	public static final int DEFAULT_ACTION_ID = -1;

	public static final int ACTION_ALREADY_QUEUED = -2;

	/**
	 * Static, so callback ids stay unique across every controller instance, while each controller
	 * keeps its own id-to-callback map.
	 */
	private static int callbackId = 0;

	private static final String TAG = AbsApiController.class.getSimpleName();

	private Receiver mReceiver;

	/**
	 * Filled in initAction and emptied after dispatch in onReceiveResult; the id travels inside
	 * the action as its callback hash.
	 */
	private SparseArray<IOperationManager.IOperationCallback> mActionCallbackMap = new SparseArray<IOperationManager.IOperationCallback>();

	protected IOperationManager.IOperationCallback mOperationCallback;

	private O mResponseProcessor;
	private IActionController mActionController;

	/**
	 * Guards mCompletionCallback so only one callback-scoped dispatch runs at a time.
	 */
	protected Object mCompletionLock = new Object();
	protected IOperationManager.IOperationCallback mCompletionCallback;

	protected AbsApiController(Handler responseHandler, IActionController actionController, final String pathSegment) {
		super(responseHandler);
		this.mActionController = actionController;
		this.mReceiver = this.mActionController.getReceiver();
		PATH_SEGMENT = pathSegment;
	}

	public void setResultProcessor(O handler) {
		this.mResponseProcessor = handler;
	}

	protected int getActionId() {
		if (mActionController != null) {
			return mActionController.getActionId();
		} else {
			return DEFAULT_ACTION_ID;
		}
	}

	protected int initAction(IAction<?> action) {
		return initAction(action, 0, false);
	}

	protected int initAction(IAction<?> action, long delay) {
		return initAction(action, delay, false);
	}

	protected int initAction(IAction<?> action, boolean disableReadFromCache) {
		return initAction(action, 0, disableReadFromCache);
	}

	/**
	 * Returns the id the action was sent under, or ACTION_ALREADY_QUEUED when the service manager
	 * already has that id scheduled. The operation callback current at call time is captured here,
	 * so a later setOperationCallback does not change which callback receives this action's
	 * result.
	 */
	protected int initAction(IAction<?> action, long delay, boolean disableReadFromCache) {
		if (mOperationCallback != null) {// if an operation callback is set
			mActionCallbackMap.put(++callbackId, mOperationCallback);
			// the unique id of the action
			action.setCallbackHash(callbackId);
		}

		// The action id that will uniquely identify this action
		int actionId = -1;

		// Delayed actions take their id from getScheduledActionId; immediate ones draw a new id
		// from the action controller.
		if (delay > 0) {

			actionId = getScheduledActionId(action);

		} else {
			actionId = mActionController.getActionId();
		}

		// if the action is already scheduled it will not be added anywhere
		final GGServiceManager serviceManager = GGServiceManager.getInstance();

		if (serviceManager.isActionScheduled(actionId)) {
			RaveLog.d(TAG, "Action is already queued, returning");
			return ACTION_ALREADY_QUEUED;
		}

		final Intent intent = new Intent();
		// add the action that is going to be sent to the service
		intent.putExtra("ACTION_PARAM", action);
		// the receiver of the complete notification that should be called by
		// the service
		intent.putExtra("RECEIVER_PARAM", this);

		if (!disableReadFromCache) {
			// the URI path of the API
			intent.putExtra("API_PATH_PARAM", getApiControllerPathSegment());
		}

		// The authentication manager must be a RaveCoreAuthentication at send time, or a
		// ClassCastException escapes initAction.
		intent.putExtra("SID_PARAM", ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID());

		setActionTimeout(action, intent);

		mActionController.sendAction(actionId, intent, delay);
		return actionId;
	}

	// Setting timeout for request
	private static void setActionTimeout(IAction action, Intent intent) {
		Integer networkTimeout = null;
		if (action instanceof ITimeoutProvider) {
			networkTimeout = ((ITimeoutProvider) action).getTimeout();
		} else {
			networkTimeout = RaveSettings.getAsInteger("RaveNetworkTimeout");
		}
		if (networkTimeout != null) {
			intent.putExtra("TIMEOUT", networkTimeout);
		}
	}

	/**
	 * Dispatch is skipped without a processor, an action or a result, but the Receiver is still
	 * notified afterwards. Exceptions from method lookup or invocation are logged, not rethrown.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {

		IAction<?> action = (IAction<?>) resultData.getSerializable("ACTION_PARAM");

		if (mResponseProcessor != null && action != null) {

			Serializable result = resultData.getSerializable("RESULT_PARAM");

			if (result != null) {

				String actionName = action.getClass().getSimpleName();

				RaveLog.d(TAG, "actionName:" + actionName);

				Method method;
				boolean hasResultBundle = false;
				// A result whose class equals the action's error class is a failure: status FAIL,
				// and the handler is a public method named Error whose first parameter accepts
				// that class; with several matches the last one found wins, with none nothing is
				// invoked.
				try {
					//reflectively get the handle method
                    if (result.getClass().equals(action.getErrorClass())) {
						method = null;
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.FAIL);
						for (Method m : mResponseProcessor.getClass().getMethods()) {
							if ("Error".equals(m.getName()) && m.getParameterTypes()[0].isAssignableFrom(action.getErrorClass())) {
								method = m;
							}
						}
                    } else {
                        // Otherwise the handler is named after the action's simple class name: for
                        // an action FooAction returning R, FooAction(R) is tried first, then
                        // FooAction(R, Bundle), which also receives the result bundle.
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.SUCCESS);

                        try {
                            method = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass());
                        } catch (NoSuchMethodException e) {
                            // If neither signature exists, this second NoSuchMethodException
                            // reaches the outer catch and is only logged.
                            method = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass(), Bundle.class);
                            hasResultBundle = true;
                        }
                    }
										
					
					final int key = action.getCallbackHash();
					IOperationManager.IOperationCallback callback = mActionCallbackMap.get(key);


                    if (method != null) {
                        if (callback != null) {
                            // While the handler runs, publishOperationResult and publishError
                            // reach this call's callback; the finally clears it even when
                            // invocation throws.
                            synchronized(mCompletionLock) {
                                mCompletionCallback = callback;
                                try {
                                    if (hasResultBundle) {
                                        method.invoke(mResponseProcessor, result, resultData);
                                    } else {
                                        method.invoke(mResponseProcessor, result);
                                    }
                                } finally {
                                    mCompletionCallback = null;
                                }
                                mActionCallbackMap.remove(key);
                            }
                        } else {
                            RaveLog.d(TAG, "Invoking method " + method.getName() + " with response processor " + mResponseProcessor.getClass().getName());
                            if (hasResultBundle) {
                                method.invoke(mResponseProcessor, result, resultData);
                            } else {
                                method.invoke(mResponseProcessor, result);
                            }
                        }
                    }

				} catch (Exception e) {
					RaveLog.e(TAG, "There was an error processing action " + actionName + ": " + e.getMessage(), e);
				}

			}
		}
		// Forwarded after dispatch, so the Receiver sees the RESULT_STATUS_PARAM set above
		// whenever a result was dispatched.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}

	private final String PATH_SEGMENT;

	@Override
	public String getApiControllerPathSegment() {
		return PATH_SEGMENT;
	}

	@Override
	public void terminate() {
		// Empty - specific implementation for subclasses
	}

	@Override
	public void setOperationCallback(IOperationManager.IOperationCallback callback) {
		this.mOperationCallback = callback;
	}

	/**
	 * Inside a callback-scoped dispatch the result goes to that call's callback, otherwise to the
	 * controller-wide one; throwables from either are logged and swallowed.
	 */
	@Override
	public void publishOperationResult(int operationId, final Object result) {
		if (mCompletionCallback != null) {
			try {
				mCompletionCallback.publishResult(operationId, result);
			} catch (Throwable e) {
				RaveLog.e(TAG, "An error occured inside the publishResult() callback of " + mCompletionCallback.getClass().getName(), e);
			}
		} else {
			if (mOperationCallback != null) {
				try {
					mOperationCallback.publishResult(operationId, result);
				} catch (Throwable e) {
					RaveLog.e(TAG, "An error occured inside the publishResult() callback of " + mOperationCallback.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Delivered only during a callback-scoped dispatch; at other times the error is dropped.
	 */
	@Override
	public void publishError(int operationId, final String message) {
		if (mCompletionCallback != null) {
			try {
				mCompletionCallback.error(operationId, message);
			} catch (Throwable e) {
				RaveLog.e(TAG, "An error occured inside the error() callback of " + mCompletionCallback.getClass().getName(), e);
			}
		}
	}

}
