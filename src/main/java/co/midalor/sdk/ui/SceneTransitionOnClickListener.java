/*
 * A deprecated click listener that stores a target scene name and does nothing when clicked.
 */
package co.midalor.sdk.ui;

import android.view.View;

@Deprecated
public class SceneTransitionOnClickListener implements View.OnClickListener {
	private final String targetSceneName;
	
	public SceneTransitionOnClickListener(String target) {
		targetSceneName = target;
	}
	
	@Override
	public void onClick(View clickedObject) {
	}
}
