package co.midalor.sdk.ui;

/**
 * Shared switch of a group of controls: while one of them runs its action, the others are off.
 */
public class RaveClickGroup {

	public boolean isEnabled = true;

	public void enable() {
		isEnabled = true;
	}

	public void disable() {
		isEnabled = false;
	}
}
