package com.taldevik.acecasino;

public class GenConstants
{
	public static final boolean ADMIN_BUILD = false;
	
	/**
	 * The VERSION string is "platform/version".
	 */
	public static final String VERSION = "android/9.1.4";
	
	public static final int WITH_SAKIT_BUNDLE = 1;//0 or 1

	//size of side files; 0 means we don't expect a side file
	public static final long SIDE_SIZE_MAIN = 0;
    public static final int SIDE_VERSION_MAIN = 213;

	public static final String SAKIT_CLIENT_VERSION = "0.1";
}
