package co.midalor.sdk.ui.xmlscene.attr;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * transitionTo="SceneName": a tap opens that scene (SceneName.xml, styled by SceneName.css) over
 * the current one.
 */
public class SceneTransitionAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result == null || result.view == null || getValue() == null) {
			return;
		}
		final String sceneName = getValue().trim();
		result.view.setClickable(true);
		result.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				if (context instanceof Activity) {
					showScene((Activity) context, sceneName);
				}
			}
		});
	}

	static RaveSceneContext showScene(Activity activity, final String sceneName) {
		RaveSceneContext scene = new RaveSceneContext(activity) {
			@Override
			public android.view.ViewGroup createDefaultRootView() {
				android.view.ViewGroup root = super.createDefaultRootView();
				loadSceneXML(sceneName + ".xml", root);
				applyCSS(sceneName + ".css", root);
				return root;
			}
		};
		SceneContextView view = new SceneContextView(activity);
		view.setSceneContext(scene);
		scene.setSceneContextView(view);
		view.show();
		return scene;
	}
}
