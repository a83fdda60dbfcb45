package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;change-user-name-widget&gt;: a container for the user name change views of a scene.
 */
public class ChangeUserNameWidget extends AbsPWidgetBuilder {
}
