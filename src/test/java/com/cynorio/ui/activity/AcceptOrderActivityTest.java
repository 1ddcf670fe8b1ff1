/*
 * Tests the personal order offer flow against a signed-in App connected to a local DispatchServer.
 * Each test pushes a config packet and then order packets through TestSupport.dispatch. It then
 * picks up the AcceptOrderActivity that the app starts and builds it with Robolectric. Finally it
 * checks the screen's texts, the posted notifications, the packets the server receives and the
 * stored Order rows. Every screen opened through show is recorded in a static list, so close can
 * destroy it before the client and server are shut down.
 */
package com.cynorio.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.TestSupport;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.Order;
import com.cynorio.json.Company;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.*;
import com.cynorio.socket.packet.PacketCode;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The personal order offer: accept screen, route distance, countdown, accept, reject, timeout, pending overlay. */
@RunWith(RobolectricTestRunner.class)
public class AcceptOrderActivityTest {

    /**
     * Shared by every test because it is static; close destroys each controller and then empties
     * the list, so a test never sees a screen from an earlier one.
     */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts signed in and already connected, so offers can be dispatched at once.
        server = signIn(app);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so the static screen list and the sockets are
        // reset.
        close(app, server);
    }

    /**
     * Stores a company, login and password before the client connects. The DispatchServer is built
     * before connect is called, so it already exists when the client dials out.
     */
    static DispatchServer signIn(App app) throws Exception {
        Company company = new Company();
        company.name = "Taxi";
        app.getPreferences().setCompany(company);
        app.getPreferences().setLogin("d");
        app.getPreferences().setPassword("p");
        DispatchServer server = new DispatchServer(app);
        connect(app);
        return server;
    }

    private static void connect(App app) {
        app.getClient().connect();
        // Blocks until the sticky ConnectionStateEvent exists and carries state 4. The null check
        // comes first because there is no sticky event before the first state change.
        TestSupport.waitUntil(() -> app.getEventBus().getStickyEvent(SocketEvents.ConnectionStateEvent.class) != null
                && app.getEventBus().getStickyEvent(SocketEvents.ConnectionStateEvent.class).state == 4);
    }

    /**
     * Posts the service StopEvent first, then destroys the recorded screens, and only then closes
     * the client and the server.
     */
    static void close(App app, DispatchServer server) throws Exception {
        app.getEventBus().post(new MainService.StopEvent());
        for (ActivityController<?> screen : SCREENS) {
            screen.destroy();
        }
        SCREENS.clear();
        app.getClient().close();
        server.close();
    }

    /**
     * setup takes the activity through create, start and resume; the controller is kept so that
     * close can destroy it.
     */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(screen);
        return screen.get();
    }

    /**
     * applyOrderTimeout sets the offer countdown; with 3 the reject button shows Reject(2) and
     * then Reject(1).
     */
    static ConfigData config(int timeout) throws Exception {
        ConfigData config = filled(new ConfigData());
        config.taximeterConfig = filled(new TaximeterConfigData());
        config.applyOrderTimeout = timeout;
        return config;
    }

    /**
     * Sets each public field whose declared type is exactly List and is null to a new empty
     * ArrayList. Fields of other types, including other list classes, are left unchanged.
     */
    static <T> T filled(T data) throws Exception {
        for (Field field : data.getClass().getFields()) {
            if (field.getType() == List.class && field.get(data) == null) {
                field.set(data, new ArrayList<>());
            }
        }
        return data;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int notifications(App app) {
        // Counts the notifications currently held by Robolectric's shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Each posted notification opens the order whose address it shows. */
    static void assertEachNotificationOpensItsOrder(App app) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Reads EXTRA_ID from the intent saved in the notification's content PendingIntent,
            // defaulting to 0, and loads that Order.
            Order order = Order.get(shadowOf(n.contentIntent).getSavedIntent().getLongExtra(AcceptOrderActivity.EXTRA_ID, 0));
            assertEquals(order.address, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    /**
     * Takes the next packet with the given code and reads its data as an array. Only the first
     * values.length elements are compared, so (501, -1) checks the order id and the reason.
     */
    static void assertPacket(DispatchServer server, byte code, int... values) throws Exception {
        Value[] data = server.next(code).data.asArrayValue().getElementArray();
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], data[i].asIntegerValue().getInt());
        }
    }

    /**
     * The config goes first, so the timeout is in place before any order arrives. Every order has
     * the address "Lenina <id>" and the same coordinates.
     */
    private void offer(int timeout, int... ids) throws Exception {
        TestSupport.dispatch(app, PacketCode.CONFIG_PACKET_CODE, config(timeout));
        for (int id : ids) {
            CommonOrderData data = new CommonOrderData();
            data.orderId = id;
            data.address = "Lenina " + id;
            data.lat = 55.75;
            data.lng = 37.62;
            data.date = "2026-12-13 10:00:00";
            TestSupport.dispatch(app, PacketCode.ORDER_PACKET_CODE, data);
        }
    }

    private AcceptOrderActivity started() {
        // Takes the next intent that the app started and asserts that it targets
        // AcceptOrderActivity before building the screen from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptOrderActivity.class.getName(), intent.getComponent().getClassName());
        return show(AcceptOrderActivity.class, intent);
    }

    private AcceptOrderActivity screen() {
        AcceptOrderActivity activity = started();
        // The screen counts as ready only once its address text is filled and at least one
        // notification is posted.
        TestSupport.waitUntil(() -> text(activity, R.id.order_textView_address).startsWith("Lenina") && notifications(app) > 0);
        return activity;
    }

    @Test
    public void orderOpensScreenWithRouteDistanceForDriverLocation() throws Exception {
        // The driver stands at 55.7,37.6. The route stub below is keyed on the URL listing driver
        // then order as lng,lat with six decimals, and its distance of 2500 is shown as "2.5 km".
        Location location = new Location("gps");
        location.setLatitude(55.7);
        location.setLongitude(37.6);
        app.getLocationManager().onLocationChanged(location);
        TestSupport.httpServer(app, Collections.singletonMap("/route/v1/driving/37.600000,55.700000;37.620000,55.750000",
                "{\"code\":\"Ok\",\"routes\":[{\"distance\":2500,\"duration\":300,\"geometry\":\"_p~iF~ps|U\",\"legs\":[]}]}"));
        offer(3, 501);
        AcceptOrderActivity activity = screen();
        assertEquals("Lenina 501", text(activity, R.id.order_textView_address));
        TestSupport.waitUntil(() -> text(activity, R.id.order_textView_pickup_distance).equals("2.5 km"));
        assertEquals(1, notifications(app));
    }

    @Test
    public void rejectButtonCountsDownFromConfigTimeout() throws Exception {
        offer(3, 501);
        AcceptOrderActivity activity = screen();
        TestSupport.waitUntil(() -> text(activity, R.id.order_button_reject).equals("Reject(2)"));
        TestSupport.waitUntil(() -> text(activity, R.id.order_button_reject).equals("Reject(1)"));
    }

    @Test
    public void acceptSendsServerIdAndStopsCountdown() throws Exception {
        offer(30, 501);
        AcceptOrderActivity activity = screen();
        activity.findViewById(R.id.order_button_accept).performClick();
        // The accept packet carries a plain integer, the server's order id.
        assertEquals(501, server.next(PacketCode.ACCEPT_ORDER_PACKET_CODE).data.asIntegerValue().getInt());
        assertTrue(activity.isFinishing());
        // An accepted order stays stored, but its offer notification is removed.
        assertNotNull(Order.getOrderById(501));
        assertEquals(0, notifications(app));
    }

    @Test
    public void rejectSendsReasonMinusOneRemovesOrderAndStopsCountdown() throws Exception {
        offer(30, 501);
        AcceptOrderActivity activity = screen();
        activity.findViewById(R.id.order_button_reject).performClick();
        // A manual reject sends reason -1 and deletes the order.
        assertPacket(server, PacketCode.CANCEL_ORDER_PACKET_CODE, 501, -1);
        assertNull(Order.getOrderById(501));
        assertTrue(activity.isFinishing());
        assertEquals(0, notifications(app));
    }

    @Test
    public void runningOutSendsMinusTwoRemovesOrderAndClosesScreen() throws Exception {
        // Uses started rather than screen, because the one-second timeout removes the notification
        // that screen would wait for; the expiry sends reason -2.
        offer(1, 501);
        AcceptOrderActivity activity = started();
        assertPacket(server, PacketCode.CANCEL_ORDER_PACKET_CODE, 501, -2);
        assertNull(Order.getOrderById(501));
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(0, notifications(app));
    }

    @Test
    public void secondOrderWaitsBehindCountingOneAndLaterOrderOpensAfterIt() throws Exception {
        offer(30, 501, 502);
        AcceptOrderActivity activity = screen();
        // While 501 is counting down, 502 opens no second screen; it is only notified.
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.waitUntil(() -> notifications(app) == 2);
        assertEachNotificationOpensItsOrder(app);
        activity.findViewById(R.id.order_button_accept).performClick();
        offer(30, 503);
        // After 501 is accepted, 503 still opens no screen. Only after the StopEvent does 504 get
        // a screen of its own.
        assertNull(shadowOf(app).getNextStartedActivity());
        app.getEventBus().post(new MainService.StopEvent());
        offer(30, 504);
        assertEquals(504, Order.get(screen().getIntent().getLongExtra(AcceptOrderActivity.EXTRA_ID, 0)).orderId);
    }

    @Test
    public void connectionChangeStopsCountdown() throws Exception {
        offer(2, 501);
        // A reconnect clears the notifications. The 2500 ms sleep outlasts the 2-second timeout,
        // so an expiry still running would have deleted the order.
        app.getClient().reconn();
        TestSupport.waitUntil(() -> notifications(app) == 0);
        Thread.sleep(2500);
        assertNotNull(Order.getOrderById(501));
    }

    @Test
    public void tickFiredBeforeCancelDoesNotReject() throws Exception {
        offer(30, 501);
        // The runner is built directly and cancelled before run, which stands for a tick that was
        // already queued when the cancel happened.
        AcceptOrderActivity.AcceptOrderActivityRunner runner = new AcceptOrderActivity.AcceptOrderActivityRunner(app, Order.getOrderById(501));
        runner.cancel();
        runner.run();
        assertNotNull(Order.getOrderById(501));
    }

    @Test
    public void overlayShowsUntilAcceptIsAnswered() throws Exception {
        // Replaces the DispatchServer with a raw socket, so the accept reply can be held back. The
        // thread skips two length-prefixed frames (readInt length, then skip), waits on the latch,
        // writes a fixed reply frame carrying the accept code, and then blocks reading until the
        // socket closes.
        app.getClient().close();
        CountDownLatch reply = new CountDownLatch(1);
        ServerSocket replier = new ServerSocket(0);
        // Port 0 gives a free port, which is stored as the primary server port before connect.
        app.getPreferences().setPrimaryServerPort(replier.getLocalPort());
        new Thread(() -> {
            try (Socket socket = replier.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                in.skipBytes(in.readInt());
                in.skipBytes(in.readInt());
                reply.await();
                socket.getOutputStream().write(new byte[] {0, 0, 0, 4, PacketCode.ACCEPT_ORDER_PACKET_CODE, (byte) 0x92, 1, 2});
                in.read();
            } catch (Exception closed) {
            }
        }).start();
        connect(app);
        // MainActivity hosts the progress overlay; it is shown before the offer so that the
        // overlay exists when accept is clicked.
        View progress = show(MainActivity.class, null).findViewById(R.id.progress_layout);
        offer(30, 501);
        screen().findViewById(R.id.order_button_accept).performClick();
        // The overlay stays visible while the accept has no answer.
        TestSupport.waitUntil(() -> progress.getVisibility() == View.VISIBLE);
        reply.countDown();
        // Each check advances the main looper by 100 ms until the overlay hides after the released
        // reply.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress.getVisibility() == View.GONE;
        });
    }
}
