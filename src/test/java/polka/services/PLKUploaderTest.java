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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PLKUploaderTest extends ServerTestCase {

    private HttpServer server;
    private byte[] posted;
    private int status = 200;
    private Intent result;

    @Before
    public void startUploadServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent;
            }
        }, new IntentFilter(PLKUploader.NOTIFICATION));
    }

    @After
    public void stopUploadServer() {
        server.stop(0);
    }

    private boolean upload(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Intent intent = new Intent(app(), PLKUploader.class).putExtra(PLKUploader.DESTURL, url)
                .putExtra(PLKUploader.FILEPATH, path).putExtra(PLKUploader.OBJECT, "ticket-7");
        result = null;
        Robolectric.buildService(PLKUploader.class, intent).create().startCommand(0, 1);
        waitFor(() -> result != null);
        assertEquals(path, result.getStringExtra(PLKUploader.FILEPATH));
        assertEquals("ticket-7", result.getStringExtra(PLKUploader.OBJECT));
        return result.getBooleanExtra(PLKUploader.UPLOADED, false);
    }

    @Test
    public void uploadsTheFileAndBroadcastsTheOutcome() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        byte[] bytes = {1, 2, 3, 'o', 'k'};
        Files.write(file.toPath(), bytes);
        assertTrue(upload(file.getPath()));
        assertArrayEquals(bytes, posted);
    }

    @Test
    public void missingFileServerErrorOrRefusedPortIsNotUploaded() throws Exception {
        assertFalse(upload("/nonexistent/photo.jpg"));
        String file = File.createTempFile("upload", ".bin").getPath();
        status = 500;
        assertFalse(upload(file));
        server.stop(0);
        assertFalse(upload(file));
    }
}
