package cc.polka.ticketeaolimpia.Etc;

import android.content.Context;

import cc.polka.ticketeaolimpia.R;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

/**
 * Wraps Google Analytics: start creates the tracker from the ga_trackingId resource and makes it
 * the default, and send reuses that default tracker, so start has to run first.
 */
public class GATracker {
	
	public static void start(Context context, String screenName)
	{
		Tracker easyTracker = GoogleAnalytics.getInstance(context).getTracker(context.getResources().getString(R.string.ga_trackingId));		
		GoogleAnalytics.getInstance(context).setDefaultTracker(easyTracker);
		MapBuilder mapBuilder = MapBuilder.createAppView(); 
		// "&sc" set to "start" marks this hit as opening a new session.
		mapBuilder.set("&sc", "start");
		// Set on the tracker rather than on the hit, so this screen name stays on the tracker
		// after this hit.
		easyTracker.set("&cd", screenName);
		easyTracker.send( mapBuilder.build() );
	}
	
	public static void send(Context context, String screenName, String title)
	{
		Tracker easyTracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
		HashMap<String, String> hit = new HashMap<String, String>();
		hit.put("&dt", title);
		hit.put("&cd", screenName);
		// Each hit carries its own "&cd" screen name, "&dt" title and "appview" hit type ("&t").
		hit.put("&t", "appview");
		easyTracker.send(hit);
	}
	
}
