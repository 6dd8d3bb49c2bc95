/*
 * Checks PLKRequest and PLKNetwork against the test server. request and connected turn the async
 * callbacks into returned values: each resets done, the callback stores its value in answer and
 * sets done, and waitFor polls until then, so the calls must run one at a time. closedPort
 * supplies a URL on which nothing listens.
 */
package polka.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.ServerTestCase;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class PLKNetworkTest extends ServerTestCase {

    private Object answer;
    private boolean done;

    private static String closedPort() throws Exception {
        // Port 0 gets a free port, and try-with-resources closes it before the URL is used, so
        // connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private String request() throws Exception {
        done = false;
        PLKRequest.request("ayuda", Commons.getPostParamsForRequest(app(), new JSONObject(), true), r -> {
            answer = r;
            done = true;
        });
        waitFor(() -> done);
        return (String) answer;
    }

    private boolean connected() throws Exception {
        done = false;
        PLKNetwork.isConnected(app(), c -> {
            answer = c;
            done = true;
        });
        waitFor(() -> done);
        return (Boolean) answer;
    }

    @Test
    public void requestGivesTheRawBodyOrNullWhenRefused() throws Exception {
        logIn(register("3001901"));
        String body = request();
        // The body arrives raw, with its trailing newline kept, and is parsed only here.
        assertTrue(body.endsWith("\n"));
        assertEquals(1, new JSONObject(body).getInt("status"));
        // The prefix is static, so every later request goes to the closed port and gets null.
        PLKRequest.PLKRequestPrefixURL = closedPort();
        assertEquals(null, request());
    }

    @Test
    public void isConnectedNeedsAConnectedNetworkAndTheTestUrl() throws Exception {
        // Robolectric reports a CONNECTED network by default.
        assertEquals(true, connected());
        // The test URL has to answer the way base does; another path on the same server gives
        // false.
        PLKNetwork.PLKNetworkTestURL = base + "missing";
        assertEquals(false, connected());
        PLKNetwork.PLKNetworkTestURL = closedPort();
        assertEquals(false, connected());
        // Restores base, so only the inactive network can cause the last false.
        PLKNetwork.PLKNetworkTestURL = base;
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setDefaultNetworkActive(false);
        assertEquals(false, connected());
    }
}
