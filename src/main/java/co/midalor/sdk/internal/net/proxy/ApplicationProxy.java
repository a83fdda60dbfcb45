package co.midalor.sdk.internal.net.proxy;

import co.midalor.sdk.internal.dao.Application;

/**
 * An application as the server sends it (the Jackson mix-ins are registered on this type).
 */
public class ApplicationProxy extends Application {
	private static final long serialVersionUID = 1L;
}
