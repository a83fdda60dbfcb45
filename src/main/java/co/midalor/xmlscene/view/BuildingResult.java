package co.midalor.xmlscene.view;

import android.view.View;

import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A built element: its view, the concrete builder that made it, and the results of its children.
 */
public class BuildingResult {
	public final View view;
	public final IXMLSceneConcreteViewBuilder builder;
	public final List<BuildingResult> children = new ArrayList<BuildingResult>();

	public BuildingResult(View view, IXMLSceneConcreteViewBuilder builder) {
		this.view = view;
		this.builder = builder;
	}

	/**
	 * The builders of this element and its descendants whose XML id is the given one, in
	 * depth-first order.
	 */
	public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(String id) {
		List<IXMLSceneConcreteViewBuilder> found = new ArrayList<IXMLSceneConcreteViewBuilder>();
		collectBuildersById(id, found);
		return found;
	}

	private void collectBuildersById(String id, List<IXMLSceneConcreteViewBuilder> found) {
		if (builder != null && id != null && id.equals(XMLSceneUtils.getId(builder))) {
			found.add(builder);
		}
		for (BuildingResult child : children) {
			child.collectBuildersById(id, found);
		}
	}
}
