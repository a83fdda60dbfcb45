package co.midalor.xmlscene.constants;

import com.valrabex.cssengine.R;

public final class XMLSceneGlobalConstants {

	/** Tag key under which a built view keeps the id its XML element gave it. */
	public static final int XML_SCENE_VIEW_ID_TAG_KEY = R.id.xml_scene_view_id_tag;

	/** The tap attribute: its value names a listener of the scene's tap listener provider. */
	public static final String ON_TAP_ATTRIBUTE_NAME = "onTap";

	private XMLSceneGlobalConstants() {
	}
}
