package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Which kind of user a cached user row is (stored as the ordinal).
 */
public enum UserKind {
	ACTIVE,
	FRIEND,
	OTHER
}
