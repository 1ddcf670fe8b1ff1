/*
 * Exercises the socket handlers that store broadcast, exchange, up-up and reserved orders,
 * dispatching packets straight into the app. Every test starts after the config packet sent in
 * setUp and closes the client afterward. Tab filters live in a per-tab SharedPreferences file that
 * edit opens. kept broadcasts one order and reports whether it reached the database, which is how
 * a filter drop is seen.
 */
package com.cynorio.socket.handler;

import android.content.SharedPreferences;
import android.location.Location;

import com.cynorio.App;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.*;
import com.cynorio.socket.data.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.cynorio.TestSupport.dispatch;
import static com.cynorio.filter.FilterPreferences.*;
import static com.cynorio.db.Order.Status.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static com.cynorio.ui.fragment.BroadcastOrdersFragmentTest.*;
import static org.junit.Assert.*;

/** Rules that broadcast orders rest on: filters, auto-accept queue, deletes, config and reserved lists. */
@RunWith(RobolectricTestRunner.class)
public class OrderPacketsTest {

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        in(CONFIG_PACKET_CODE, config());
    }

    private void in(byte code, Object data) {
        dispatch(app, code, data);
    }

    @After
    public void tearDown() {
        // Closes any connection a test opened, so the next test starts without one.
        app.getClient().close();
    }

    private SharedPreferences.Editor edit(int tabId) {
        return app.getSharedPreferences(getTabPreferencesName(tabId), 0).edit();
    }

    private boolean kept(CommonOrderData o) {
        in(BROADCAST_PACKET_CODE, list(o));
        // An order dropped by a filter is not stored, so a null lookup means it was filtered.
        return Order.getOrderById(o.orderId) != null;
    }

    private CommonOrderData to(int id, String destination, double lat) {
        // A latitude of 0 also zeroes the longitude, giving an order at 0,0.
        return make(own(id, 10, "10:00"), "destinationAddress", destination, "lat", lat, "lng", lat == 0 ? 0.0 : 37.0);
    }

    @Test
    public void filtersDropOnlyWhenOfferedAndSwitchedOn() {
        // Tab 1's price filter is set but not switched on, while tab 2's is on. commit writes at
        // once, so the next dispatch reads these values.
        edit(1).putString(KEY_PRICE_FILTER, "400").commit();
        edit(2).putBoolean(KEY_FILTER_ENABLE, true).putString(KEY_PRICE_FILTER, "400").commit();
        assertTrue(kept(own(1, 10, "10:00")));
        // Order 2 is kept although tab 2's filter is on.
        assertTrue(kept(own(2, 20, "10:00")));
        edit(1).putBoolean(KEY_FILTER_ENABLE, true).commit();
        // Once switched on, tab 1's price filter drops order 3.
        assertFalse(kept(own(3, 10, "10:00")));
        assertTrue(kept(order(new CommonOrderData(), 4, 10, "10:00", 0)));
        edit(1).putString(KEY_PRICE_FILTER, "").putString(KEY_DESTINATION_FILTER, " airport ").commit();
        // The destination filter matches after trimming and ignoring case, and an order without a
        // destination is dropped.
        assertTrue(kept(to(5, "Main Airport", 0)));
        assertFalse(kept(to(6, "Center", 0)));
        assertFalse(kept(to(7, null, 0)));
        edit(1).putString(KEY_DESTINATION_FILTER, "").putString(KEY_RADIUS_FILTER, "5").commit();
        // Before any location is known the radius filter keeps the order.
        assertTrue(kept(to(8, null, 55.1)));
        Location here = new Location("gps");
        here.setLatitude(55);
        here.setLongitude(37);
        app.getLocationManager().onLocationChanged(here);
        // One degree of latitude is about 111 km, so 55.1 lies about 11 km from the fix and is
        // dropped at a 5 km radius. 55.01, about 1.1 km away, is kept, and so is an order at 0,0.
        assertFalse(kept(to(9, null, 55.1)));
        assertTrue(kept(to(10, null, 55.01)));
        assertTrue(kept(to(11, null, 0)));
    }

    @Test
    public void autoAcceptOneAtATimeAndNotWhenRefusedOrBusy() throws Exception {
        try (DispatchServer server = connect(app)) {
            edit(2).putBoolean(KEY_AUTO_ACCEPT, true).commit();
            // Order 1 is marked not acceptable, so only order 2 is auto-accepted.
            in(BROADCAST_PACKET_CODE, Arrays.asList(make(own(1, 20, "10:00"), "acceptable", false), own(2, 20, "11:00")));
            in(EXCHANGE_ORDERS, list(order(new ExchangeOrderData(), 3, 20, "12:00", 0)));
            assertEquals(NEW, Order.getOrderById(1).status);
            assertEquals(2, server.next(ACCEPT_ORDER_PACKET_CODE).data.asIntegerValue().getInt());
            // While order 2's accept is unanswered, the exchange order's accept is held back.
            assertTrue(server.none(EXCHANGE_ORDER_ACCEPT));
            // After the reply the queued exchange accept goes out, while order 2 stays NEW and no
            // toast is shown.
            in(ACCEPT_ORDER_PACKET_CODE, result(2, 2));
            assertEquals(NEW, Order.getOrderById(2).status);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(3, server.next(EXCHANGE_ORDER_ACCEPT).data.asIntegerValue().getInt());
            Order current = Order.getOrderById(3);
            current.status = PERFORMING;
            current.save();
            // With order 3 being performed, a new broadcast order is stored but not auto-accepted.
            in(BROADCAST_PACKET_CODE, list(own(4, 20, "13:00")));
            assertEquals(NEW, Order.getOrderById(4).status);
            assertTrue(server.none(ACCEPT_ORDER_PACKET_CODE));
        }
    }

    @Test
    public void ordersKeepLinksAndTakenOnesSurviveDeletes() {
        // Of the payment ids 1 and 99, only one ends up linked to the order.
        CommonOrderData o = make(own(1, 10, "10:00"), "carExtras", list(1), "driverExtras", list(2), "paymentTypes", Arrays.asList(1, 99));
        in(BROADCAST_PACKET_CODE, Arrays.asList(o, own(2, 10, "11:00")));
        in(UPUP_ORDERS, list(order(new UpUpOrderData(), 3, 10, "12:00", 0)));
        long row = Order.getOrderById(1).getId();
        // The extras are linked by id to names from the config.
        assertEquals("AC", CarExtra.getByOrder(row).get(0).name);
        assertEquals("Smoking", DriverExtra.getByOrder(row).get(0).name);
        assertEquals(1, PaymentType.getByOrder(row).size());
        // Order 1 is accepted before the delete, so the delete packet leaves it in place.
        in(ACCEPT_ORDER_PACKET_CODE, result(1, 1));
        in(DELETE_ORDER_PACKET_CODE, 1);
        in(UPUP_ORDER_DELETE, 3);
        // The up-up delete removes order 3 and the clean packet removes broadcast order 2, while
        // order 1 survives as a reserved order.
        assertNull(Order.getOrderById(3));
        in(CLEAN_BROADCAST_PACKET_CODE, null);
        assertNull(Order.getOrderById(2));
        assertEquals(Order.Kind.RESERVED, Order.getOrderById(1).kind);
    }

    @Test
    public void configDuringOrderLeavesTablesAndNoTariffsStopsTaximeter() {
        ConfigData c = make(config(), "version", 8, "taximeterEnabled", true, "tabs", list(make(new OrderTabData(), "id", 3)));
        app.getPreferences().setCurrentOrderId(5);
        in(CONFIG_PACKET_CODE, c);
        // While a current order is set the config is not applied: the version stays -1 and tab 3
        // is not created.
        assertEquals(-1, app.getPreferences().getVersion());
        assertNull(OrderTab.getTab(3));
        app.getPreferences().setCurrentOrderId(-1);
        c.taximeterConfig.tariffs = Collections.emptyList();
        in(CONFIG_PACKET_CODE, c);
        // Applied without a current order, the config replaces the tabs, so tab 1 is gone. An
        // empty tariff list turns the taximeter off even though the config enables it.
        assertEquals(8, app.getPreferences().getVersion());
        assertNull(OrderTab.getTab(1));
        assertFalse(app.getPreferences().isTaximeterEnabled());
    }

    private static ReservedOrderData reserved(int id) {
        return make(new ReservedOrderData(), "orderId", id, "orderType", 10);
    }

    @Test
    public void reservedListReplacedButCurrentOrderKept() {
        in(RESERVED_ORDERS_PACKET_CODE, Arrays.asList(reserved(9), reserved(10)));
        Order current = Order.getOrderById(10);
        current.status = PERFORMING;
        current.save();
        // The new list replaces the old one: 9 is removed and 11 is stored as ACCEPTED, while 10,
        // being performed, keeps its status.
        in(RESERVED_ORDERS_PACKET_CODE, Arrays.asList(reserved(11), reserved(10)));
        assertNull(Order.getOrderById(9));
        assertEquals(ACCEPTED, Order.getOrderById(11).status);
        assertEquals(PERFORMING, Order.getOrderById(10).status);
    }
}
