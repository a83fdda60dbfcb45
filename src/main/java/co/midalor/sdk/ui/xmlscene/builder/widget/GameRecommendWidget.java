package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;game-recommend-widget&gt;: a container for the game recommendation views of a scene.
 */
public class GameRecommendWidget extends AbsPWidgetBuilder {
}
