package co.midalor.sdk.ui;

/**
 * What shows the SDK's progress (MidaLor.setProgressDisplay).
 */
public interface RaveProgressDisplay {

	interface CancelHandler {
		void onCancel();
	}

	void show(CharSequence message, CancelHandler cancelHandler);

	void setMessage(CharSequence message);

	void dismiss();
}
