/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  who the help requests come from.
 */
package zendesk.core;

public interface Identity {
}
