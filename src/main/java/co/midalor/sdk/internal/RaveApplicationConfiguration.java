package co.midalor.sdk.internal;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The application's configuration from the server: control values and the config (skin) bundle's
 * URL and MD5. Kept on disk between starts.
 */
public class RaveApplicationConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class ConfigBundle implements Serializable {
		private static final long serialVersionUID = 1L;
		private String url;
		private String md5;

		public String getUrl() {
			return url;
		}

		public String getMd5() {
			return md5;
		}

		@Override
		public String toString() {
			return "ConfigBundle [url=" + url + ", md5=" + md5 + "]";
		}
	}

	private final String control;
	private final ConfigBundle configBundle = new ConfigBundle();

	public RaveApplicationConfiguration(JSONObject control, JSONObject configBundle) {
		this.control = control != null ? control.toString() : null;
		if (configBundle != null) {
			this.configBundle.url = configBundle.isNull("url") ? null : configBundle.optString("url", null);
			this.configBundle.md5 = configBundle.isNull("md5") ? null : configBundle.optString("md5", null);
		}
	}

	public ConfigBundle getConfigBundle() {
		return configBundle;
	}

	@Override
	public String toString() {
		return "RaveApplicationConfiguration [control=" + control + ", " + configBundle + "]";
	}
}
