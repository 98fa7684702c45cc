/*
 * Base for the HTTP tests. Before each test it clears the app's static fields, copies
 * stubs/sys/class onto /sys/class, lets the subclass prepare hardware in device() and then starts
 * the service; after each test it destroys the service. Each request is written by hand on a plain
 * socket from a chosen loopback address to port 8080 under /v1, on a worker thread, while the test
 * thread keeps idling the Robolectric main looper so work the server posts there can finish. Each
 * answer is split into status, header text, raw body bytes and a trimmed body.
 */
package com.sollario.qjetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollario.common.QbicInterfaceInstance;
import com.sollario.qjetty.webapp.EthernetControl;
import com.sollario.qjetty.webapp.SecureFilter;
import com.sollario.qjetty.webapp.SettingControl;
import com.sollario.qjetty.webapp.network.BeaconControl;
import com.sollario.qjetty.webapp.network.WifiControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts QJettyService on the host for each test, as a new process of the device would, and
 * talks HTTP to it on localhost while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * send() binds to one of these two loopback addresses, so a test can pose as either of two
     * clients; the server is always reached on LOCAL.
     */
    protected static final String LOCAL = "127.0.0.1";
    protected static final String REMOTE = "127.0.0.2";
    /**
     * The content type that post() sends with every JSON body.
     */
    protected static final String JSON = "application/json;charset=UTF-8";

    private ServiceController<QJettyService> mService;

    @Before
    public void startServer() throws Exception {
        // The app's singletons live as long as the process; each test is a new process.
        for (Object[] singleton : new Object[][] {{SettingControl.class, "sInstance"},
                {EthernetControl.class, "sInstance"}, {WifiControl.class, "sInstance"},
                {BeaconControl.class, "sInstance"}, {QbicInterfaceInstance.class, "instance"},
                {SecureFilter.class, "authAccessToken"}, {SecureFilter.class, "authRefreshToken"}}) {
            // Each row names a class and one of its static fields; getDeclaredField reaches
            // private fields, and a name that does not exist fails the setup with
            // NoSuchFieldException.
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        resetNodes();
        device();
        mService = QJettyHost.start();
    }

    /**
     * Sets the device's sysfs nodes back to the stand-in's: stubs/bin/sysfs shows a copy of
     * stubs/sys/class at /sys/class.
     */
    private static void resetNodes() throws IOException {
        // Refuses to run on the real sysfs, because the copy below would then write into this
        // machine's own device nodes.
        if ("sysfs".equals(Files.getFileStore(Paths.get("/sys/class")).type())) {
            throw new IllegalStateException("this machine's own /sys/class is here: run the tests through stubs/bin/sysfs");
        }
        QJettyHost.copyTree(Paths.get("stubs", "sys", "class"), Paths.get("/sys/class"));
    }

    /**
     * What a sysfs node holds, such as node("leds/red/brightness").
     */
    protected static String node(String path) throws IOException {
        // trim drops the newline that the two-argument node() writes after each value.
        return new String(Files.readAllBytes(Paths.get("/sys/class", path)), UTF_8).trim();
    }

    /**
     * Writes a sysfs node as the device's driver would.
     */
    protected static void node(String path, String value) throws IOException {
        Files.write(Paths.get("/sys/class", path), (value + "\n").getBytes(UTF_8));
    }

    /**
     * Sets up a device part before the service is created.
     */
    protected void device() throws Exception {
    }

    protected QJettyService service() {
        return mService.get();
    }

    @After
    public void stopServer() {
        mService.destroy();
    }

    /**
     * The actions of every broadcast sent so far.
     */
    protected static List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected Response get(String path) throws Exception {
        return send(LOCAL, "GET", path, null, null);
    }

    protected Response post(String path, String json) throws Exception {
        return send(LOCAL, "POST", path, JSON, json.getBytes(UTF_8));
    }

    protected Response delete(String path) throws Exception {
        return send(LOCAL, "DELETE", path, null, null);
    }

    /**
     * Sends one request from the given loopback address while the main looper keeps running.
     */
    protected Response send(String from, String method, String path, String contentType, byte[] body,
                            String... headers) throws Exception {
        // The exchange runs on its own thread because the server may need the main looper to
        // answer. The loop advances the looper by 10 ms of its clock and sleeps 5 ms of real time
        // until the answer is in, and get() rethrows any failure of the exchange wrapped in an
        // ExecutionException.
        FutureTask<Response> exchange = new FutureTask<>(() -> exchange(from, method, path, contentType, body, headers));
        new Thread(exchange).start();
        while (!exchange.isDone()) {
            idle(10);
            Thread.sleep(5);
        }
        return exchange.get();
    }

    private static Response exchange(String from, String method, String path, String contentType, byte[] body,
                                     String[] headers) throws Exception {
        try (Socket socket = new Socket()) {
            // Port 0 lets the system pick a free local port; only the source address matters,
            // since it is how the server tells the clients apart.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress(LOCAL, 8080), 5000);
            // A 60 s read timeout makes a server that never answers fail the test instead of
            // hanging it.
            socket.setSoTimeout(60000);
            // HTTP/1.0 without keep-alive makes the server close the connection after its answer,
            // which is what ends the read loop below.
            StringBuilder head = new StringBuilder(method + " /v1" + path + " HTTP/1.0\r\nHost: localhost\r\n");
            if (body != null) {
                // Content-Length is the body's length in bytes, not in characters.
                head.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ")
                        .append(body.length).append("\r\n");
            }
            for (String header : headers) {
                head.append(header).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            // Reads until the server closes the connection, so the whole answer, headers included,
            // is in received.
            for (int read; (read = in.read(buffer)) != -1; ) {
                received.write(buffer, 0, read);
            }
            return new Response(received.toByteArray());
        }
    }

    protected static class Response {
        public final int status;
        public final String headers;
        public final byte[] bytes;
        public final String body;

        Response(byte[] raw) {
            String text = new String(raw, UTF_8);
            // The first blank line ends the head; an answer without one leaves end at -1, and
            // substring then throws.
            int end = text.indexOf("\r\n\r\n");
            headers = text.substring(0, end);
            // The second word of the status line, as in "HTTP/1.1 200 OK" giving 200.
            status = Integer.parseInt(headers.split(" ")[1]);
            // The body offset is counted in bytes, the head's byte length plus 4 for CRLF CRLF, so
            // binary bodies such as a PNG are cut from the raw bytes at the right place.
            int start = headers.getBytes(UTF_8).length + 4;
            bytes = Arrays.copyOfRange(raw, start, raw.length);
            // body is trimmed for string comparisons, while bytes keeps the exact content.
            body = new String(bytes, UTF_8).trim();
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
