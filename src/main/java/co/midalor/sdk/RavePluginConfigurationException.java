package co.midalor.sdk;

/**
 * Reported when a connect plugin lacks the settings it needs.
 */
public class RavePluginConfigurationException extends RaveException {
	private static final long serialVersionUID = 1L;

	public RavePluginConfigurationException(String message) {
		super(message);
	}
}
