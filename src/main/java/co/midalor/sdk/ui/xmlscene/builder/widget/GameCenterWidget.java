package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;game-center-widget&gt;: a container for the game center views of a scene.
 */
public class GameCenterWidget extends AbsPWidgetBuilder {
}
