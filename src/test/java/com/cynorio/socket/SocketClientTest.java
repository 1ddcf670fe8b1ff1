/*
 * Drives the app's SocketClient against a loopback ServerSocket, and the app's dispatcher
 * directly. A frame on the wire is a 4-byte length that counts the code byte, then the code byte,
 * then a MessagePack body; read and write speak that format from the server side. The first test
 * follows one connection. The auth packet goes out before anything queued, a sent request raises
 * the sticky pending flag until a reply with the same code arrives, and a reconnect clears it. The
 * second test feeds raw bodies to the dispatcher to check nil handling and that malformed bodies
 * leave state unchanged.
 */
package com.cynorio.socket;

import com.cynorio.App;
import com.cynorio.Preferences;
import com.cynorio.db.Order;
import com.cynorio.socket.data.*;
import com.cynorio.socket.packet.*;

import java.io.*;
import java.net.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.cynorio.TestSupport.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static org.junit.Assert.*;

/** The socket client's sign-in, queue, pending replies and reconnection, and the dispatcher's rules. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private static final MessagePack MSGPACK = new MessagePack();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Preferences prefs = app.getPreferences();

    /**
     * Reads one frame and asserts its code; the length read first includes the code byte, hence
     * the minus one for the body.
     */
    private static byte[] read(Socket socket, byte code) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] body = new byte[in.readInt() - 1];
        assertEquals(code, in.readByte());
        in.readFully(body);
        return body;
    }

    private static void write(Socket socket, byte code, Object data) throws IOException {
        // A null payload is sent as an empty body, which the dispatcher treats as nil, as the
        // second test shows.
        byte[] body = data == null ? new byte[0] : MSGPACK.write(data);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(body.length + 1);
        out.writeByte(code);
        out.write(body);
        out.flush();
    }

    /**
     * Returns null while no pending event has been posted.
     */
    private Boolean pending() {
        SocketEvents.PendingResponseEvent event = app.getEventBus().getStickyEvent(SocketEvents.PendingResponseEvent.class);
        return event == null ? null : event.pending;
    }

    @Test
    public void signsInFirstSendsQueuedPacketsTracksRepliesAndReconnects() throws Exception {
        // Port 0 picks a free port; the 10 s timeout keeps accept from waiting forever if the
        // client never connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        prefs.setPrimaryServerAddress("127.0.0.1");
        prefs.setPrimaryServerPort(server.getLocalPort());
        prefs.setPassword("pw");
        SocketClient client = app.getClient();
        // Sent before connect, so the packet waits in the client's queue.
        client.send(new OpenSessionPacket());
        client.connect();
        Socket socket = server.accept();
        // The password goes out in the auth packet, the first frame, ahead of the queued packet.
        assertEquals("pw", MSGPACK.read(read(socket, AUTH_PACKET_CODE), AuthData.class).password);
        // 0xc0 is the MessagePack nil, the body of a packet that carries no data.
        assertArrayEquals(new byte[]{(byte) 0xc0}, read(socket, OPEN_SESSION_PACKET_CODE));
        waitUntil(client::isConnected);
        assertEquals(4, app.getEventBus().getStickyEvent(SocketEvents.ConnectionStateEvent.class).state);

        client.send(new AcceptOrderPacket(5));
        assertEquals(5, (int) MSGPACK.read(read(socket, ACCEPT_ORDER_PACKET_CODE), Integer.class));
        // A request awaiting its reply sets the pending flag.
        assertTrue(pending());
        // Neither an ack nor a reply under another code clears the flag; waiting for the session
        // to open shows that second packet was handled before the check.
        write(socket, ACK_PACKET_CODE, null);
        write(socket, SESSION_OPENED_PACKET_CODE, true);
        waitUntil(() -> prefs.isSessionOpened());
        assertTrue(pending());
        write(socket, ACCEPT_ORDER_PACKET_CODE, new AcceptResultData());
        // Only the accept-order reply clears it.
        waitUntil(() -> !pending());

        client.send(new AcceptOrderPacket(6));
        read(socket, ACCEPT_ORDER_PACKET_CODE);
        assertTrue(pending());
        // reconn closes the old socket, which the server then reads as end of stream, and signs in
        // on a new one. The request left unanswered on the old socket no longer counts as pending.
        client.reconn();
        Socket again = server.accept();
        read(again, AUTH_PACKET_CODE);
        assertEquals(-1, socket.getInputStream().read());
        waitUntil(() -> !pending() && client.isConnected());

        client.close();
        // close drops the connection state event as well as the socket.
        assertFalse(client.isConnected());
        assertNull(app.getEventBus().getStickyEvent(SocketEvents.ConnectionStateEvent.class));
        assertEquals(-1, again.getInputStream().read());
        server.close();
    }

    @Test
    public void nilBodiesReachHandlersAsNullAndBadPacketsEndOnlyThemselves() {
        CurrentOrderData current = new CurrentOrderData();
        current.order = new CommonOrderData();
        current.order.orderId = 9;
        // Both an empty body and a lone MessagePack nil must count as nil.
        for (byte[] nil : new byte[][]{{}, {(byte) 0xc0}}) {
            dispatch(app, CURRENT_ORDER_PACKET_CODE, current);
            // Dispatching the same current order twice still leaves one stored order, whose row id
            // goes to the preferences.
            dispatch(app, CURRENT_ORDER_PACKET_CODE, current);
            assertEquals(1, Order.getReservedAndCurrentOrdersQuery().execute().size());
            assertEquals((long) Order.getCurrentOrder().getId(), prefs.getCurrentOrderId());
            // A nil current order clears the current order and resets the stored id to -1.
            app.getDispatcher().dispatch(CURRENT_ORDER_PACKET_CODE, nil);
            assertNull(Order.getCurrentOrder());
            assertEquals(-1, prefs.getCurrentOrderId());
        }
        int version = prefs.getVersion();
        // Each of these handlers gets a body that is not valid data for it. The loop completing
        // and the unchanged version show that none of them threw out of dispatch or applied
        // anything.
        for (byte code : new byte[]{CONFIG_PACKET_CODE, ACK_PACKET_CODE, PARKINGS_QUEUES_PACKET_CODE})
            app.getDispatcher().dispatch(code, new byte[]{1, 2});
        assertEquals(version, prefs.getVersion());
        dispatch(app, SESSION_OPENED_PACKET_CODE, true);
        assertTrue(prefs.isSessionOpened());
        // A nil session-opened body reads as closed.
        dispatch(app, SESSION_OPENED_PACKET_CODE, null);
        assertFalse(prefs.isSessionOpened());
    }
}
