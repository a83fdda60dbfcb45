package co.midalor.sdk.internal.net;

/**
 * The servers the action layer can send to.
 */
public enum ServerType {
	RAVE
}
