/*
 * Robolectric tests for the order reminder: the app is fed packets through TestSupport.dispatch
 * while a fake dispatch server from signIn records what the app sends back. The configure,
 * reserved and state helpers build config, reserved-order and order-state packets. started drains
 * the queue of launched activities to find a reminder. The tests then press the activity's buttons
 * and check the outgoing packets with assertPacket. Statically imported helpers from
 * AcceptOrderActivityTest supply the server, the screens and the notification count.
 */
package com.cynorio.ui.activity;

import android.content.*;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.TestSupport;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.Order;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.*;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.cynorio.ui.activity.AcceptOrderActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The order reminder: opened by state 5 with a reserved order due; accept, reject with a reason. */
@RunWith(RobolectricTestRunner.class)
public class OrderReminderActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Filled only by onEvent, and only in the test that registers this object on the app's event
     * bus.
     */
    private final List<Integer> states = new ArrayList<>();
    private DispatchServer server;
    /**
     * Address prefix for each reserved order. The resent-list test changes it so a refreshed
     * reminder shows a different address.
     */
    private String street = "Mira ";

    @Before
    public void setUp() throws Exception {
        server = signIn(app);
    }

    @After
    public void tearDown() throws Exception {
        close(app, server);
    }

    /**
     * Reject reasons get ids from 7 upward in argument order. configure(true, "Far", "Busy") gives
     * Far = 7 and Busy = 8, and the reject test expects id 8 in its packet. Order type 1 gets
     * reminder time 15 and the given cancel flag.
     */
    private void configure(boolean canCancel, String... reasons) throws Exception {
        ConfigData config = config(30);
        OrderTypeData type = filled(new OrderTypeData());
        type.id = 1;
        type.orderReminderTime = 15;
        type.driverCanCancel = canCancel;
        config.orderTypes.add(type);
        for (String name : reasons) {
            RejectReasonData reason = new RejectReasonData();
            reason.id = 7 + config.rejectReasons.size();
            reason.name = name;
            config.rejectReasons.add(reason);
        }
        TestSupport.dispatch(app, PacketCode.CONFIG_PACKET_CODE, config);
    }

    /**
     * Each id becomes a reserved order of type 1 with the address street + id.
     */
    private void reserved(int... ids) {
        List<ReservedOrderData> list = new ArrayList<>();
        for (int id : ids) {
            ReservedOrderData data = new ReservedOrderData();
            data.orderId = id;
            data.orderType = 1;
            data.address = street + id;
            // Order 100 is dated 86400000 ms (one day) ahead and every other id 300000 ms (five
            // minutes) ahead. In these tests only the other ids come up for a reminder.
            data.date = new SimpleDateFormat(TimeUtils.SERVER_DATE_FORMAT)
                    .format(new Date(System.currentTimeMillis() + (id == 100 ? 86400000 : 300000)));
            list.add(data);
        }
        TestSupport.dispatch(app, PacketCode.RESERVED_ORDERS_PACKET_CODE, list);
    }

    private void state(int id, int state) {
        OrderStateData data = new OrderStateData();
        data.orderId = id;
        // Narrowed to a byte because the packet field holds the state in one byte.
        data.state = (byte) state;
        TestSupport.dispatch(app, PacketCode.ORDER_STATE_PACKET_CODE, data);
    }

    /**
     * Skips activities of other classes. Returns the next reminder intent, or null once the queue
     * is empty, so assertNull(started()) means no reminder opened since the last drain.
     */
    private Intent started() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(OrderReminderActivity.class.getName()));
        return intent;
    }

    /**
     * Makes order 100 current with state 2, then sends a list where order 200 is near. Neither
     * step may open a reminder yet.
     */
    private void currentOrderWithReservedDue() {
        reserved(100);
        assertNull(started());
        state(100, 2);
        reserved(100, 200);
        assertNull(started());
    }

    /**
     * State 5 on the current order opens the reminder for order 200. EXTRA_ID holds a local row
     * id, which Order.get resolves so its orderId can be checked.
     */
    private OrderReminderActivity reminder() {
        currentOrderWithReservedDue();
        state(100, 5);
        Intent intent = started();
        assertEquals(200, Order.get(intent.getLongExtra(OrderReminderActivity.EXTRA_ID, 0)).orderId);
        OrderReminderActivity activity = show(OrderReminderActivity.class, intent);
        TestSupport.waitUntil(() -> text(activity, R.id.order_textView_address).equals("Mira 200"));
        return activity;
    }

    private AlertDialog reasons(OrderReminderActivity activity) {
        activity.findViewById(R.id.order_button_reject).performClick();
        // Lets the dialog fragment's transaction run so it can be looked up by its class-name tag.
        TestSupport.idle();
        return (AlertDialog) ((CancelOrderDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CancelOrderDialogFragment.class.getName())).getDialog();
    }

    /**
     * Public so the event bus can deliver connection-state events once the test registers this
     * object.
     */
    public void onEvent(SocketEvents.ConnectionStateEvent event) {
        states.add(event.state);
    }

    @Test
    public void orderDoneWithReservedOrderDueOpensReminderOnce() throws Exception {
        configure(true);
        reminder();
        assertEquals(1, notifications(app));
        // Repeating state 5 must not open a second reminder.
        state(100, 5);
        assertNull(started());
    }

    @Test
    public void eachReminderNotificationOpensItsOwnOrder() throws Exception {
        configure(true);
        reserved(100);
        state(100, 2);
        // Orders 200 and 300 are both near, so two notifications are expected, one for each order.
        reserved(100, 200, 300);
        state(100, 5);
        TestSupport.waitUntil(() -> notifications(app) == 2);
        assertEachNotificationOpensItsOrder(app);
    }

    @Test
    public void resentListKeepsTheReminderOfAListedOrderOpenAndClosesItWhenDropped() throws Exception {
        configure(true);
        OrderReminderActivity activity = reminder();
        street = "Lenina ";
        // A resent list that still holds 200 refreshes the open reminder's address. A list without
        // 200 finishes the reminder.
        reserved(200, 300);
        TestSupport.waitUntil(() -> text(activity, R.id.order_textView_address).equals("Lenina 200"));
        assertFalse(activity.isFinishing());
        reserved(300);
        TestSupport.waitUntil(activity::isFinishing);
    }

    @Test
    public void acceptSendsStatePerforming() throws Exception {
        configure(true);
        OrderReminderActivity activity = reminder();
        activity.findViewById(R.id.order_button_accept).performClick();
        // Accepting sends an order-state packet for order 200 with state 2. It also finishes the
        // screen and clears the notification.
        assertPacket(server, PacketCode.ORDER_STATE_PACKET_CODE, 200, 2);
        assertTrue(activity.isFinishing());
        assertEquals(0, notifications(app));
    }

    @Test
    public void rejectOpensReasonsAndSendsChosenOneWithServerId() throws Exception {
        configure(true, "Far", "Busy");
        AlertDialog dialog = reasons(reminder());
        assertEquals("Busy", dialog.getListView().getAdapter().getItem(1));
        // Position 1 is "Busy", so its server id 8 goes into the cancel packet.
        dialog.getListView().performItemClick(null, 1, 1);
        assertPacket(server, PacketCode.CANCEL_ORDER_PACKET_CODE, 200, 8);
    }

    @Test
    public void withoutReasonsRejectConfirmsAndSendsDriverReject() throws Exception {
        configure(true);
        // With no configured reasons the dialog only confirms, and the cancel packet carries -1.
        reasons(reminder()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertPacket(server, PacketCode.CANCEL_ORDER_PACKET_CODE, 200, -1);
    }

    @Test
    public void rejectHiddenWhenTypeForbidsCancel() throws Exception {
        configure(false);
        assertEquals(View.GONE, reminder().findViewById(R.id.order_button_reject).getVisibility());
    }

    @Test
    public void staleConfigVersionReconnectsInsteadOfReminding() throws Exception {
        configure(true);
        currentOrderWithReservedDue();
        // A second config arrives before state 5. Instead of a reminder, the test waits for a
        // connection-state event with value 3.
        configure(true);
        app.getEventBus().register(this);
        state(100, 5);
        assertNull(started());
        TestSupport.waitUntil(() -> states.contains(3));
    }
}
