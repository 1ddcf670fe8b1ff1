package com.cynorio.socket;

import android.text.TextUtils;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.Preferences;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.socket.packet.ClientPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.msgpack.MessagePack;

/**
 * The connection to the dispatch server (Preferences' primary address and port).
 * A frame is a 4-byte big-endian length N, then the packet code (1 byte) and N - 1 bytes of
 * msgpack body, in both directions. AuthPacket goes first on every connection; received packets
 * go to the app's PacketDispatcher on the reader thread. Packets sent while not connected wait in
 * a queue.
 */
public class SocketClient {

    private static final String TAG = SocketClient.class.getSimpleName();
    /**
     * 0 means no state, after close(). The state is posted as a sticky ConnectionStateEvent.
     */
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int RECONNECT_DELAY = 3000;
    /**
     * The msgpack encoding of nil, used as the body of a packet without data.
     */
    private static final byte[] NIL = {(byte) 0xc0};

    private final App app;
    private final MessagePack msgpack = new MessagePack();
    /**
     * The queue is unbounded, so send() never blocks. Its packets outlive reconnects but not
     * close().
     */
    private final BlockingQueue<ClientPacket<?>> queue = new LinkedBlockingQueue<>();
    /**
     * Codes of sent packets whose reply has not arrived yet.
     */
    private final Set<Byte> pendingCodes = new HashSet<>();
    private Connection connection;
    private int state;

    public SocketClient(App app) {
        this.app = app;
    }

    /**
     * Starts connecting, and reconnecting after each failure, until close(); a second call does
     * nothing.
     */
    public synchronized void connect() {
        if (connection == null) {
            connection = new Connection();
            connection.start();
        }
    }

    /**
     * Queues the packet; it is written as soon as the client is connected.
     */
    public void send(ClientPacket<?> packet) {
        queue.add(packet);
    }

    /**
     * Drops the connection and connects again at once.
     */
    public synchronized void reconn() {
        if (connection == null) {
            connect();
        } else {
            // Closing the socket ends the session without counting as a failure, so the reader
            // reconnects with no delay.
            connection.drop();
        }
    }

    /**
     * Stops for good (until the next connect()), dropping the queued packets.
     */
    public void close() {
        synchronized (this) {
            if (connection != null) {
                connection.stop();
                connection = null;
            }
            queue.clear();
            // Reset so that the next connect() posts its first CONNECTING rather than skipping it
            // as a repeat.
            state = 0;
        }
        // Late subscribers then see no connection state instead of the old one.
        app.getEventBus().removeStickyEvent(SocketEvents.ConnectionStateEvent.class);
        clearPending();
    }

    public synchronized boolean isConnected() {
        return connection != null && connection.out != null;
    }

    private void postState(Connection from, int newState) {
        synchronized (this) {
            // States from a connection that close() has replaced or ended are ignored, and so are
            // repeats.
            if (connection != from || state == newState) {
                return;
            }
            state = newState;
        }
        // Posted outside the lock, so subscribers run without holding the client.
        app.getEventBus().postSticky(new SocketEvents.ConnectionStateEvent(newState));
    }

    private void markPending(ClientPacket<?> packet) {
        if (packet.isResponseRequired()) {
            synchronized (pendingCodes) {
                pendingCodes.add(packet.getCode());
            }
            app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(true));
        }
    }

    private void onReply(byte code) {
        boolean cleared;
        synchronized (pendingCodes) {
            // True only when this reply removes the last waiting code.
            cleared = pendingCodes.remove(code) && pendingCodes.isEmpty();
        }
        if (cleared) {
            app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(false));
        }
    }

    private void clearPending() {
        boolean had;
        synchronized (pendingCodes) {
            had = !pendingCodes.isEmpty();
            pendingCodes.clear();
        }
        if (had) {
            app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(false));
        }
    }

    private byte[] encode(ClientPacket<?> packet) throws IOException {
        Object data = packet.getData();
        return data == null ? NIL : msgpack.write(data);
    }

    private static void writeFrame(DataOutputStream out, byte code, byte[] body) throws IOException {
        synchronized (out) {
            // The length counts the code byte: a 10-byte body is sent as length 11. The lock on
            // the stream keeps frames whole.
            out.writeInt(body.length + 1);
            out.writeByte(code);
            out.write(body);
            out.flush();
        }
    }

    /**
     * One connect() until close(): a reader thread that connects, signs in and reads, and a writer
     * thread that drains the queue.
     */
    private class Connection implements Runnable {

        /**
         * Volatile, since the reader, the writer and the callers of close() and reconn() all touch
         * these fields.
         */
        private volatile boolean running = true;
        private volatile boolean dropped;
        private volatile Socket socket;
        private volatile DataOutputStream out;
        private final Thread reader = new Thread(this, "SocketClient-reader");
        private final Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "SocketClient-writer");

        void start() {
            reader.start();
            writer.start();
        }

        void stop() {
            running = false;
            closeSocket();
            // close() can be reached from a handler on the reader thread. That thread ends through
            // running, not by an interrupt.
            if (Thread.currentThread() != reader) {
                reader.interrupt();
            }
            writer.interrupt();
        }

        void drop() {
            dropped = true;
            closeSocket();
        }

        private void closeSocket() {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                boolean failed = false;
                try {
                    session();
                } catch (IOException | RuntimeException e) {
                    // A drop by reconn() or close() is not a failure.
                    if (running && !dropped) {
                        Log.w(TAG, "Connection failed: " + e);
                        failed = true;
                        app.getEventBus().post(new SocketEvents.ExceptionEvent());
                    }
                } finally {
                    // out is cleared first, so the writer waits for the next connection rather
                    // than writing into this one.
                    out = null;
                    closeSocket();
                    socket = null;
                    // Replies lost with the connection never come, so the waiting codes are
                    // dropped.
                    clearPending();
                    if (running) {
                        postState(this, STATE_CONNECTING);
                    }
                }
                // Reset so that the next session reads again.
                dropped = false;
                // Only a failure waits 3 seconds; a drop reconnects at once.
                if (failed && running) {
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        // close() wakes the thread; the loop checks running.
                    }
                }
            }
        }

        private void session() throws IOException {
            postState(this, STATE_CONNECTING);
            Preferences preferences = app.getPreferences();
            String host = preferences.getPrimaryServerAddress();
            int port = preferences.getPrimaryServerPort();
            // A missing address counts as a failure. It posts ExceptionEvent and is retried every
            // 3 seconds.
            if (TextUtils.isEmpty(host) || port <= 0) {
                throw new IOException("No dispatch server address");
            }
            Socket s = new Socket();
            // Published before connect() so that stop() and drop() can close a connection still
            // being made.
            socket = s;
            // Checked after publishing, because a close() before that could not reach this socket.
            if (!running) {
                return;
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // Small frames go out at once instead of being held for coalescing.
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            ClientPacket<?> auth = new AuthPacket(preferences.getLogin(), preferences.getPassword());
            writeFrame(o, auth.getCode(), encode(auth));
            // The writer waits for out, so the sign-in is always the first frame.
            synchronized (this) {
                out = o;
                notifyAll();
            }
            postState(this, STATE_CONNECTED);
            // A drop stops the loop at once, even with frames still buffered.
            while (running && !dropped) {
                int length = in.readInt();
                // The length includes the code byte, so a value below 1 cannot be a frame.
                if (length < 1) {
                    throw new IOException("Bad frame length " + length);
                }
                byte code = in.readByte();
                byte[] body = new byte[length - 1];
                in.readFully(body);
                app.getDispatcher().dispatch(code, body);
                // Called after the handler, so any incoming packet clears a request that waits on
                // the same code.
                onReply(code);
            }
        }

        private synchronized DataOutputStream awaitOut(DataOutputStream broken) throws InterruptedException {
            // Also waits past a stream that failed to write, until the reader publishes a new one.
            // Returns null only after stop().
            while (running && (out == null || out == broken)) {
                wait();
            }
            return out;
        }

        private void writeLoop() {
            ClientPacket<?> packet = null;
            DataOutputStream broken = null;
            try {
                while (running) {
                    // A packet whose write failed is kept and written again on the next
                    // connection.
                    if (packet == null) {
                        packet = queue.take();
                    }
                    byte[] body;
                    try {
                        body = encode(packet);
                    } catch (Exception e) {
                        Log.e(TAG, "Packet " + packet.getCode() + " dropped: cannot encode", e);
                        packet = null;
                        continue;
                    }
                    DataOutputStream o = awaitOut(broken);
                    if (o == null) {
                        break;
                    }
                    try {
                        // Marked before the write, because the reply is read on another thread and
                        // could arrive before a mark placed after it.
                        markPending(packet);
                        writeFrame(o, packet.getCode(), body);
                        packet = null;
                    } catch (IOException e) {
                        // The reader sees the closed socket and reconnects; the packet goes out on
                        // the next connection.
                        Log.w(TAG, "Write failed: " + e);
                        // Remembered so that awaitOut does not hand the same stream back.
                        broken = o;
                        // Closing makes the reader's blocked read fail, and the reader then
                        // reconnects.
                        closeSocket();
                    }
                }
            } catch (InterruptedException e) {
                // close()
            }
        }
    }
}
