/*
 * Stand-in for the Zendesk Belvedere media picker (not served):  the answer of a media call.
 */
package zendesk.belvedere;

public abstract class Callback<T> {
    public abstract void success(T result);
}
