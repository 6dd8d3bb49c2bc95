package cc.polka.ticketeaolimpia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import cc.polka.ticketeaolimpia.Etc.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import polka.database.PLKSharedPreferences;
import polka.net.PLKNetwork;
import polka.net.PLKRequest;

/**
 * Starts a fresh backend stand-in (stubs/server.py) on a free local port for each test class, and
 * points the app's request prefix and connectivity check at it after Config.init.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected static String base;
    private static Process server;
    private static int users;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server.log")))
                .start();
        base = "http://127.0.0.1:" + port + "/";
        for (int i = 0; i < 200; i++) {
            try {
                if (((HttpURLConnection) new URL(base).openConnection()).getResponseCode() == 200) return;
            } catch (Exception e) {
                Thread.sleep(25);
            }
        }
        fail("backend stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void initApp() {
        Config.init(app());
        PLKRequest.PLKRequestPrefixURL = base;
        PLKNetwork.PLKNetworkTestURL = base;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for a message dialog (not the loader), closes it and returns its message. */
    protected static String takeAlert() throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Calls the backend stand-in directly, as the app does: one form field "json". */
    protected static JSONObject api(String path, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("json=" + URLEncoder.encode(params.toString(), "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Registers a new user with the given cédula; its password is "secreto". */
    protected static JSONObject register(String ci) throws Exception {
        JSONObject user = new JSONObject().put("firstname", "Ana").put("lastname", "Test" + ++users)
                .put("email", "user" + users + "@example.com").put("ci", ci).put("phone", "0981000000")
                .put("password", "secreto");
        api("usuarios/registro", user);
        return user;
    }

    /** Logs the user in through the backend and stores the session as the app does. */
    protected static String logIn(JSONObject user) throws Exception {
        JSONObject session = api("usuarios/login", user);
        final JSONObject data = session.getJSONObject("data");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("token", session.getString("token"));
        values.put("username", data.getString("username"));
        values.put("email", data.getString("email"));
        values.put("ci", data.getString("ci"));
        PLKSharedPreferences.setValue(app(), values);
        return session.getString("token");
    }
}
