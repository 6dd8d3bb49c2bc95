/*
 * Checks the splash screen: it initializes the configuration, sends a Google Analytics hit for the
 * start of a session, and after three seconds finishes and opens AuthActivity, or MainActivity
 * once a token is stored.
 */
package cc.polka.ticketeaolimpia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cc.polka.ticketeaolimpia.Views.AuthActivity;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import polka.database.PLKSharedPreferences;
import polka.net.PLKRequest;

public class SplashActivityTest extends ServerTestCase {

    private Intent launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Nothing has started at 2.9 s and the next activity has started by 3.0 s, which fixes the
        // delay between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void initsConfigThenOpensAuthOrMainAfterThreeSeconds() {
        assertEquals(AuthActivity.class.getName(), launch().getComponent().getClassName());
        // Launching the splash sets the request prefix back to app_url, replacing the local base
        // that initApp put there.
        assertEquals(app().getString(R.string.app_url), PLKRequest.PLKRequestPrefixURL);
        Map<String, String> hit = GoogleAnalytics.getInstance(app()).getDefaultTracker().getHits().get(0);
        assertEquals("Start session", hit.get("&cd"));
        assertEquals("start", hit.get("&sc"));

        PLKSharedPreferences.setValue(app(), "token", "stored");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
