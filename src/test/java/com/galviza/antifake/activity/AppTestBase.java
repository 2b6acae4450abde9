package com.galviza.antifake.activity;


import android.view.View;
import android.widget.TextView;

import com.galviza.antifake.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import stub.Phone;
import stub.ServerStub;
import stub.TagStub;

/** What the app's tests share: a phone with NFC, the server stand-in on one port, the genuine tag. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int PORT = freePort();
    /**
     * The first 16 hex digits are the 8-byte UID, and memory byte n starts at digit 16 + 2n.
     */
    static final String GENUINE = read("stubs/tags/genuine.hex").replaceAll("\\s", "");
    static final String ISSUED = "tag " + GENUINE.substring(0, 16) + " " + GENUINE.substring(16 + 2 * 20, 16 + 2 * 36) + " http://www.example.com/p/1";

    static {
        // Set while the class loads, so before any test launches the app.
        System.setProperty("antifake.baseUrl", "http://127.0.0.1:" + PORT + "/");
    }

    HttpServer server;

    @Before
    public void setUpPhone() {
        Phone.setUp(true);
    }

    @After
    public void stopServer() {
        // Null when the test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the server stand-in with these data lines. */
    void serve(String... lines) throws IOException {
        // An earlier server must be stopped first, since the new one binds the same PORT.
        Path data = Files.createTempFile("server", ".txt");
        Files.write(data, Arrays.asList(lines));
        server = ServerStub.start(PORT, data);
    }

    /** The genuine image with the hex digits at a memory offset replaced. */
    static String genuineWith(int offset, String hex) {
        // The offset counts memory bytes after the 16 UID digits, and the length is kept: offset
        // 100 with "41" gives at = 216, replacing digits 216 and 217.
        int at = 16 + 2 * offset;
        return GENUINE.substring(0, at) + hex + GENUINE.substring(at + hex.length());
    }

    /** The result screen of a tag image scanned on a freshly launched scanner. */
    static ActivityController<ResultActivity> scan(String image) {
        return Phone.scan(Phone.launch(null), TagStub.of(image));
    }

    static MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * stage is the id of a stage widget such as tcwStage1; the title is looked up inside it.
     */
    static String title(ResultActivity result, int stage) {
        return text(result.findViewById(stage), R.id.tvCertTitle);
    }

    static String content(ResultActivity result, int stage) {
        return text(result.findViewById(stage), R.id.tvCertContent);
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
