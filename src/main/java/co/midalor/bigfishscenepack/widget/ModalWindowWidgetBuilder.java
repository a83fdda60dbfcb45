package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * The frame element of the modal scenes (modal-window-widget), a container.
 */
public class ModalWindowWidgetBuilder extends AbsPWidgetBuilder {

	public static final String PEGASUS_XML_TAG_NAME = "modal-window-widget";
}
