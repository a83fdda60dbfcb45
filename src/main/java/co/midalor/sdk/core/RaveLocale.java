package co.midalor.sdk.core;

import java.util.Locale;

/**
 * The language and region the social SDK speaks to the user in (lower-case codes, e.g. "en", "us").
 */
public class RaveLocale {

	private final String language;
	private final String region;

	public RaveLocale(Locale locale) {
		this.language = locale.getLanguage().toLowerCase(Locale.US);
		this.region = locale.getCountry().toLowerCase(Locale.US);
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return region;
	}
}
