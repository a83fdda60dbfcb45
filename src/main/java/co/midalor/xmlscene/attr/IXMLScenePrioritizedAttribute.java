package co.midalor.xmlscene.attr;

/**
 * An attribute that is applied before or after the Normal ones.
 */
public interface IXMLScenePrioritizedAttribute extends IXMLSceneAttribute {

	AttributePriority getPriority();
}
