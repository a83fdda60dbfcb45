/*
 * Static wrapper over Crittercism, where init must run first and resets a count of breadcrumbs
 * left since then. pushCrumbs records a handled Throwable only when that count is above zero, then
 * sets it back to zero.
 */
package com.taldevik.acecasino;

import android.content.Context;

import com.crittercism.app.Crittercism;

import java.util.Formatter;
import java.util.Locale;

public class ErrReporter
{
	private static int sPendingCrumbs;
	
	public static void init(Context context)
	{
		String critAppID = "YOUR_CRITTERCISM_APP_ID";
		Crittercism.initialize(context, critAppID);
		sPendingCrumbs = 0;
	}
	
	public static void setUsername(String userName)
	{
		Crittercism.setUsername(userName);
	}

	public static void leaveBreadcrumb(String crumb, Object... args)
	{
		String text = crumb;
		// Formatting only when arguments are given keeps a crumb with a literal percent sign
		// intact. Locale.US fixes number formatting regardless of the device locale.
		if(args.length > 0)
		{
			text = new Formatter().format(Locale.US, crumb, args).toString();
		}
		++sPendingCrumbs;
		Crittercism.leaveBreadcrumb(text);
	}

	public static void pushCrumbs()
	{
		if(sPendingCrumbs > 0)
		{
			logHandledException(new Throwable("test"));
			sPendingCrumbs = 0;
		}
	}

	public static void logHandledException(Throwable e)
	{
		Crittercism.logHandledException(e);
	}
}
