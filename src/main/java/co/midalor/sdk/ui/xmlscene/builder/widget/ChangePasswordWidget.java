package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;change-password-widget&gt;: a container for the password change views of a scene.
 */
public class ChangePasswordWidget extends AbsPWidgetBuilder {
}
