// Stand-in: the carrier-billing SDK's provider loader (provider.ProviderFactory), missing from the sources; written from PaymentPanelActivity's call.
package provider;

/** Builds a provider from its class name; null when the class is absent or cannot be built. */
public class ProviderFactory {
    @SuppressWarnings("unchecked")
    public static <T> T load(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
