package co.midalor.sdk.internal.net.controllers;

/**
 * An API controller of the action layer: one per server controller path.
 */
public interface IApiController {

	public String getApiControllerPathSegment();

	public void terminate();
}
