package co.midalor.sdk.internal.core;

/**
 * The app data keys manager's side the SDK itself uses.
 */
public interface RaveCoreAppDataKeys {
}
