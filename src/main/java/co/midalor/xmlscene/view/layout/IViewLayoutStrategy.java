package co.midalor.xmlscene.view.layout;

import android.view.View;

import co.midalor.xmlscene.view.BuildingResult;

import java.util.List;

/**
 * Places the children of a built container (see the "layout" attribute).
 */
public interface IViewLayoutStrategy {

	void apply(View view, List<BuildingResult> buildedViews);
}
