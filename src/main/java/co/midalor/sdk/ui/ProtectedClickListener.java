package co.midalor.sdk.ui;

import android.view.View;

/**
 * A click listener that takes one click and then ignores clicks until its scene resumes, so a
 * double tap cannot start the same action twice.
 */
public abstract class ProtectedClickListener implements View.OnClickListener {

	private boolean enabled = true;

	@Override
	public final void onClick(View view) {
		if (!enabled) {
			return;
		}
		enabled = false;
		onProtectedClick(view);
	}

	protected abstract void onProtectedClick(View view);

	/** Called by the scene context when it resumes. */
	public void onResume() {
		enabled = true;
	}
}
