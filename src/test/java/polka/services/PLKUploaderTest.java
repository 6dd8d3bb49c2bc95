/*
 * Checks the PLKUploader service against a local HttpServer that stores each posted body in posted
 * and answers with status. A job intent carries the destination URL, the file path and an object
 * tag. The service broadcasts NOTIFICATION with the same path and tag plus an UPLOADED flag, and
 * the receiver registered before each test collects these in results. upload runs one job and
 * returns the flag of the first broadcast.
 */
package polka.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cc.polka.ticketeaolimpia.ServerTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PLKUploaderTest extends ServerTestCase {

    /**
     * Bound to port 0, so the system picks a free port; it is stopped after each test.
     */
    private HttpServer server;
    private byte[] posted;
    /**
     * The status each upload gets back; 200 unless a test changes it, as to 500.
     */
    private int status = 200;
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void startUploadServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads the whole request body before answering.
            posted = exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(PLKUploader.NOTIFICATION));
    }

    @After
    public void stopUploadServer() {
        server.stop(0);
    }

    private Intent job(String path, String object) {
        // The port is read from the running server because it was bound to port 0.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return new Intent(app(), PLKUploader.class).putExtra(PLKUploader.DESTURL, url)
                .putExtra(PLKUploader.FILEPATH, path).putExtra(PLKUploader.OBJECT, object);
    }

    private boolean upload(String path) throws Exception {
        results.clear();
        // Creates the service and delivers the job with flags 0 and start id 1.
        Robolectric.buildService(PLKUploader.class, job(path, "ticket-7")).create().startCommand(0, 1);
        waitFor(() -> !results.isEmpty());
        Intent result = results.get(0);
        assertEquals(path, result.getStringExtra(PLKUploader.FILEPATH));
        assertEquals("ticket-7", result.getStringExtra(PLKUploader.OBJECT));
        // A broadcast without UPLOADED counts as not uploaded.
        return result.getBooleanExtra(PLKUploader.UPLOADED, false);
    }

    @Test
    public void uploadsTheFileAndBroadcastsTheOutcome() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        byte[] bytes = {1, 2, 3, 'o', 'k'};
        Files.write(file.toPath(), bytes);
        assertTrue(upload(file.getPath()));
        // The server gets the file's bytes exactly as written.
        assertArrayEquals(bytes, posted);

        // A second job handed in before the first upload ends keeps its own path and object.
        String second = File.createTempFile("upload", ".bin").getPath();
        // One service instance gets both jobs, with start ids 1 and 2.
        PLKUploader service = Robolectric.buildService(PLKUploader.class).create().get();
        results.clear();
        service.onStartCommand(job(file.getPath(), "ticket-1"), 0, 1);
        service.onStartCommand(job(second, "ticket-2"), 0, 2);
        waitFor(() -> results.size() == 2);
        List<String> done = new ArrayList<String>();
        for (Intent each : results) {
            done.add(each.getStringExtra(PLKUploader.OBJECT) + " " + each.getStringExtra(PLKUploader.FILEPATH));
        }
        // Broadcasts may come in either order, so the lines are sorted, by tag first, before
        // comparing.
        done.sort(null);
        assertEquals(List.of("ticket-1 " + file.getPath(), "ticket-2 " + second), done);
    }

    @Test
    public void missingFileServerErrorOrRefusedPortIsNotUploaded() throws Exception {
        // A missing file is reported with UPLOADED false.
        assertFalse(upload("/nonexistent/photo.jpg"));
        String file = File.createTempFile("upload", ".bin").getPath();
        status = 500;
        // A 500 answer is also reported as not uploaded.
        assertFalse(upload(file));
        // With the server stopped, the port refuses, and the upload fails too.
        server.stop(0);
        assertFalse(upload(file));
    }
}
