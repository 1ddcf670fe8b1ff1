package com.cynorio;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests stand the app on: a local dispatch socket that records what the app sends, a local
 * HTTP server for the config and routing requests, and packets handed to the app's own dispatcher.
 */
public final class TestSupport {

    /**
     * One MessagePack instance serves both encoding in dispatch and decoding in the reader.
     */
    private static final MessagePack MSGPACK = new MessagePack();

    private TestSupport() {
    }

    /** Hands a server packet to the app's dispatcher, as the socket's reader does. */
    public static void dispatch(App app, byte code, Object data) {
        try {
            // Null data becomes an empty body, not an encoded nil.
            app.getDispatcher().dispatch(code, data == null ? new byte[0] : MSGPACK.write(data));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Idling runs what the dispatch posted to the main thread before the test checks it.
        idle();
    }

    public static void idle() {
        // Runs only the main-thread tasks that are due now. Delayed ones wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work (AsyncTask, socket) goes on meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) {
        // Ten seconds of real time, then the test fails.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                // The condition is checked on the test thread after each idle.
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** A packet as the dispatch side received it. */
    public static class Packet {
        public final byte code;
        public final Value data;

        Packet(byte code, Value data) {
            this.code = code;
            this.data = data;
        }
    }

    /** The dispatch server side of the app's socket; the app's client is pointed at it and connected. */
    public static class DispatchServer implements AutoCloseable {
        private final ServerSocket server;
        private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();

        public DispatchServer(App app) throws IOException {
            // Port 0 picks a free port. The socket listens on loopback only with a backlog of 1.
            server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            // The address exists only in the preferences, so the app's client must connect after
            // this constructor.
            app.getPreferences().setPrimaryServerAddress("127.0.0.1");
            app.getPreferences().setPrimaryServerPort(server.getLocalPort());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            });
            // A daemon thread, so a reader blocked in accept does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        private void read() {
            // Only one connection is accepted. A reconnect after it closes is never read.
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    // Each frame is a 4-byte big-endian length counting the code byte plus the
                    // body, then the code, then the body. A length of 5 means a 4-byte body.
                    byte[] body = new byte[in.readInt() - 1];
                    byte code = in.readByte();
                    in.readFully(body);
                    // The end of the stream or any other IOException ends the reading loop.
                    received.add(new Packet(code, MSGPACK.read(body)));
                }
            } catch (IOException e) {
                // closed
            }
        }

        /** The next packet with this code that the app sent, skipping others. */
        public Packet next(byte code) throws InterruptedException {
            // Packets with other codes are taken from the queue and are gone for later calls.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Idling while waiting lets the app's main-thread work produce the packet.
                idle();
                Packet packet = received.poll(20, TimeUnit.MILLISECONDS);
                if (packet != null && packet.code == code) {
                    return packet;
                }
            }
            fail("no packet " + code);
            // fail throws, so this return is never reached.
            return null;
        }

        /** True when no packet with this code arrives within a short wait. */
        public boolean none(byte code) throws InterruptedException {
            // Waits only 500 ms and does not idle the looper, so only packets already on their way
            // count. Packets with other codes are dropped.
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                Packet packet = received.poll(20, TimeUnit.MILLISECONDS);
                if (packet != null && packet.code == code) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void close() throws IOException {
            // Closing ends a waiting accept with an IOException. An already accepted connection is
            // not closed here.
            server.close();
        }
    }

    /** Serves fixed bodies by path; the app's config and routing settings point at it. */
    public static HttpServer httpServer(App app, final Map<String, String> bodies) throws IOException {
        // Port 0 picks a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = null;
            for (Map.Entry<String, String> entry : bodies.entrySet()) {
                // Keys match as path prefixes, and the last matching entry wins. In a
                // LinkedHashMap, put the more specific path after the general one.
                if (path.startsWith(entry.getKey())) {
                    body = entry.getValue();
                }
            }
            // A path with no body gets a 404 with an empty response.
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // -1 means no response body for HttpServer. 0 would mean a chunked body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertNotNull(app);
        // commit stores both URLs before the method returns, so the app reads them on its next
        // request.
        app.getPreferences().getSharedPreferences().edit()
                .putString("pref_config_server_url", base + "/api/v1")
                .putString("pref_routing_server_url", base)
                .commit();
        return server;
    }
}
