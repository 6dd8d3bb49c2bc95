/*
 * Holds app-wide constants, and through init sets the static shared-preferences namespace and
 * request URL prefix, then starts the analytics session; these static fields are shared by every
 * later caller.
 */
package cc.polka.ticketeaolimpia.Etc;

import android.content.Context;

import cc.polka.ticketeaolimpia.R;

import polka.database.PLKSharedPreferences;
import polka.net.PLKRequest;

public class Config {
	
	public static final int SPLASH_TIMER = 3 * 1000;
	public static final String LOG_TAG = "-- Ticketea --";
	
	public static void init(Context context)
	{
		PLKSharedPreferences.PLKSharedPreferencesNamespace = "cc.polka.ticketeaolimpia.SharedPreferencesKey";
		PLKRequest.PLKRequestPrefixURL = context.getResources().getString(R.string.app_url);
		GATracker.start(context, "Start session");
	}
	
}
