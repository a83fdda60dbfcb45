package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * The badge element of the scenes (messages-badge-widget), a container.
 */
public class MessagesBadgeWidgetBuilder extends AbsPWidgetBuilder {

	public static final String PEGASUS_XML_TAG_NAME = "messages-badge-widget";
}
