package cc.polka.ticketeaolimpia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import polka.net.PLKNetwork;
import polka.net.PLKRequest;

/**
 * Starts the app in its host, Robolectric, from SplashActivity, against the backend stand-in that
 * must already listen at R.string.app_url (README: "Start the app"). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        System.out.println("SplashActivity shown; the app's requests go to " + PLKRequest.PLKRequestPrefixURL);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("After 3 s the splash opened " + next.getComponent().getClassName());

        final Boolean[] connected = {null};
        PLKNetwork.PLKNetworkTestURL = PLKRequest.PLKRequestPrefixURL;
        PLKNetwork.isConnected(splash, isConnected -> connected[0] = isConnected);
        ServerTestCase.waitFor(() -> connected[0] != null);
        System.out.println("Backend stand-in reachable: " + connected[0]);
    }
}
