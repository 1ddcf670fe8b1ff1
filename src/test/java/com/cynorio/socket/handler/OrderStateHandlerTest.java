/*
 * Runs order state, order details and current order packets through the app's dispatcher while the
 * client is connected to a DispatchServer, so packets the handlers send back can be read from
 * server. orderData and details fill a complete order and its details. The first test walks an
 * accepted order through states 2 to 5. The second restores a current order from one packet and
 * clears it with a nil one.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.*;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.*;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import static com.cynorio.TestSupport.dispatch;
import static com.cynorio.db.Order.Status.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Order state, details and current order packets through the app's own dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class OrderStateHandlerTest {
    private App app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        // Login and password are stored before connect, as the client signs in with them.
        app = (App) RuntimeEnvironment.getApplication();
        server = new DispatchServer(app);
        app.getPreferences().setLogin("d");
        app.getPreferences().setPassword("p");
        app.getClient().connect();
    }

    @After
    public void tearDown() throws Exception {
        app.getClient().close();
        server.close();
    }

    public static CommonOrderData orderData(int id) {
        CommonOrderData data = new CommonOrderData();
        data.orderId = id;
        data.orderType = 1;
        data.address = "Lenina 1";
        data.lat = 43.3;
        data.lng = 68.25;
        data.date = "2020-01-01 10:00:00";
        return data;
    }

    public static OrderDetailsData details(int id) {
        OrderDetailsData data = new OrderDetailsData();
        data.orderId = id;
        data.client = "Ivan";
        data.phoneNumber = "+100";
        data.addressFrom = "Lenina 2";
        data.latFrom = 43.31;
        data.lngFrom = 68.26;
        AddressData to = new AddressData();
        to.address = "Mira 5";
        to.lat = 43.4;
        to.lng = 68.3;
        data.destinationAddresses = Collections.singletonList(to);
        data.price = 250;
        data.note = "Call me";
        data.discountSum = 10;
        data.clientBonusBalance = 15.0;
        data.paymentTypes = Collections.singletonList(1);
        data.driverExtras = Collections.singletonList(2);
        data.transfer = true;
        return data;
    }

    private Order order(int id, Order.Status status) {
        // Stores the order as reserved with the given status.
        return OrderManager.createOrder(app, orderData(id), status, Order.Kind.RESERVED, true);
    }

    private void state(int id, int state) {
        OrderStateData data = new OrderStateData();
        data.orderId = id;
        data.state = (byte) state;
        dispatch(app, ORDER_STATE_PACKET_CODE, data);
    }

    @Test
    public void statesOfAnAcceptedOrderRequestDetailsOpenItAndEndIt() throws Exception {
        Order order = order(7, ACCEPTED);
        // State 2 on an accepted order asks the server for details, opens the order screen with
        // the row id, makes the order current and stamps the start of performing.
        state(7, 2);
        // The details request carries just the order id.
        assertEquals("7", server.next(ORDER_DETAILS_PACKET_CODE).data.toString());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals((long) order.getId(), intent.getLongExtra(OrderActivity.EXTRA_ORDER_ID, 0));
        assertEquals((long) order.getId(), app.getPreferences().getCurrentOrderId());
        Date started = Order.getOrderById(7).startPerformingDate;
        assertEquals(PERFORMING, Order.getOrderById(7).status);
        assertNotNull(started);

        // Once details are stored, a second state 2 neither asks again nor reopens the screen, and
        // the start time keeps its first value.
        dispatch(app, ORDER_DETAILS_PACKET_CODE, details(7));
        state(7, 2);
        // States for unknown order 8, whether dispatched or handed straight to a new
        // OrderStateHandler, change nothing and send nothing.
        state(8, 2);
        OrderStateData unknown = new OrderStateData();
        unknown.orderId = 8;
        unknown.state = 4;
        new OrderStateHandler(app).handle(unknown);
        assertTrue(server.none(ORDER_DETAILS_PACKET_CODE));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(started, Order.getOrderById(7).startPerformingDate);
        state(7, 3);
        // State 3 stamps the arrival time, 4 moves the order on route with its time, and 5
        // finishes it and clears the current order id.
        assertNotNull(Order.getOrderById(7).arrivedDate);
        state(7, 4);
        assertEquals(ON_ROUTE, Order.getOrderById(7).status);
        assertNotNull(Order.getOrderById(7).onRouteDate);
        state(7, 5);
        assertEquals(DONE, Order.getOrderById(7).status);
        assertEquals(-1, app.getPreferences().getCurrentOrderId());
    }

    @Test
    public void currentOrderPacketRestoresTheOrderAndNilClearsIt() {
        // Order 8 is also performing; the packet for 9 removes it.
        order(8, PERFORMING);
        order(9, ACCEPTED);
        state(9, 2);
        Date started = Order.getOrderById(9).startPerformingDate;
        CurrentOrderData data = new CurrentOrderData();
        data.order = orderData(9);
        data.details = details(9);
        // State 3 in the packet sets the restored order to ARRIVED.
        data.state = 3;
        dispatch(app, CURRENT_ORDER_PACKET_CODE, data);

        Order current = Order.getCurrentOrder();
        assertEquals(9, current.orderId);
        assertEquals(ARRIVED, current.status);
        // The start time from the earlier state 2 survives the restore, and the details fill the
        // client and destination.
        assertEquals(started, current.startPerformingDate);
        assertEquals("Ivan", current.client);
        assertEquals("Mira 5", current.destinations().get(0).address);
        assertEquals((long) current.getId(), app.getPreferences().getCurrentOrderId());
        // The other performing order is deleted, leaving one current order.
        assertNull(Order.getOrderById(8));

        // A nil current order resets the stored id to -1 and leaves no current order.
        dispatch(app, CURRENT_ORDER_PACKET_CODE, null);
        assertEquals(-1, app.getPreferences().getCurrentOrderId());
        assertNull(Order.getCurrentOrder());
    }
}
