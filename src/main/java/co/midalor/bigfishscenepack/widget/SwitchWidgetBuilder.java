package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * The switch element of the scenes (switch), a container.
 */
public class SwitchWidgetBuilder extends AbsPWidgetBuilder {

	public static final String PEGASUS_XML_TAG_NAME = "switch";
}
