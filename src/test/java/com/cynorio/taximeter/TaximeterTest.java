/*
 * Runs the app's Taximeter through config, current-order, state, details, zone, tariff and
 * transfer packets, fed by simulated GPS fixes. It checks tariff choice, each billing algorithm,
 * minimum prices, zones, external tariffs, restore from saved state and routed GPS gaps. The
 * public static helpers build that setup. config sends a full config with order type 1 using the
 * taximeter and type 2 not. onRoute puts an order on route through a current-order packet and a
 * state 4 packet, and fix moves the device north of a fixed point. meter is the app's shared
 * instance, so stop ends it and destroys any opened screen after each test.
 */
package com.cynorio.taximeter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.*;
import com.cynorio.socket.packet.OrderDonePacket;
import com.cynorio.taximeter.state.*;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.TimeUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.cynorio.TestSupport.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Taximeter: tariff choice, algorithms, zones, transfers, external tariffs, restore and GPS gaps. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    App app = (App) RuntimeEnvironment.getApplication();
    Taximeter meter = app.getTaximeter();
    /**
     * Set only by tests that open the order screen, so stop can destroy it.
     */
    ActivityController<OrderActivity> screen;

    @After
    public void stop() {
        meter.stop();
        if (screen != null) screen.destroy();
    }

    /**
     * Builds a tariff with the given algorithm, per-km and per-minute prices and minimum price;
     * minPriceOperation is 1 unless a test changes it.
     */
    public static CommonTariffData tariff(int id, int algorithm, float km, float min, double minPrice) {
        CommonTariffData t = new CommonTariffData();
        t.tariffId = id;
        t.name = "T" + id;
        t.algorithm = algorithm;
        t.pricePerKm = km;
        t.pricePerMinute = min;
        t.minPrice = minPrice;
        t.minPriceOperation = 1;
        return t;
    }

    public static void config(App app, List<PaymentTypeData> payments, CommonTariffData... tariffs) throws Exception {
        ConfigData c = new ConfigData();
        // Every public List field of the config starts as an empty list, so list fields the test
        // does not set are empty rather than null.
        for (Field f : ConfigData.class.getFields()) {
            if (f.getType() == List.class) f.set(c, new ArrayList<>());
        }
        // A rounding step of 0 leaves prices unrounded, as OrderHelperTest shows.
        c.priceRound = 0;
        c.paymentTypes = payments;
        c.taximeterConfig = new TaximeterConfigData();
        c.taximeterConfig.tariffs = asList(tariffs);
        ZoneData zone = new ZoneData();
        zone.id = 9;
        zone.name = "Center";
        c.taximeterConfig.zones = asList(zone);
        for (int i = 5; i < 7; i++) {
            CarTypeData car = new CarTypeData();
            car.typeId = i;
            car.color = "#000000";
            c.autoTypes.add(car);
        }
        for (int i = 1; i < 3; i++) {
            OrderTypeData type = new OrderTypeData();
            type.id = i;
            type.color = "#000000";
            type.taximeter = i == 1;
            // Type 1 uses the taximeter and type 2 does not; both offer every given tariff and
            // payment type.
            type.taximeterWithPrice = i == 1 ? 0 : 2;
            type.tariffs = new ArrayList<>();
            for (CommonTariffData t : tariffs) type.tariffs.add(t.tariffId);
            type.paymentTypes = new ArrayList<>();
            for (PaymentTypeData p : payments) type.paymentTypes.add(p.id);
            c.orderTypes.add(type);
        }
        dispatch(app, CONFIG_PACKET_CODE, c);
    }

    public static Order onRoute(App app, int id, int type, int source, double price, boolean transfer) {
        CurrentOrderData c = new CurrentOrderData();
        CommonOrderData o = c.order = new CommonOrderData();
        o.orderId = id;
        o.orderType = type;
        // Car type 5 is one of the two car types the config declares.
        o.carType = 5;
        o.date = "2024-01-01 10:00:00";
        OrderDetailsData d = c.details = new OrderDetailsData();
        d.orderId = id;
        d.orderType = type;
        d.source = source;
        d.price = price;
        d.transfer = transfer;
        d.clientBonusBalance = 30d;
        dispatch(app, CURRENT_ORDER_PACKET_CODE, c);
        OrderStateData state = new OrderStateData();
        state.orderId = id;
        state.state = 4;
        // State 4 puts the order on route, which starts the meter when the order uses it.
        dispatch(app, ORDER_STATE_PACKET_CODE, state);
        return Order.getOrderById(id);
    }

    public static void fix(App app, double metresNorth, long ms) {
        Location l = new Location("gps");
        // Metres become degrees of latitude at 111194.93 m per degree, at a fixed longitude,
        // stamped with the given time in ms.
        l.setLatitude(55 + metresNorth / 111194.93);
        l.setLongitude(37);
        l.setTime(ms);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    public static ActivityController<OrderActivity> open(App app, Order o) {
        Intent intent = new Intent(app, OrderActivity.class).putExtra(OrderActivity.EXTRA_ORDER_ID, o.getId());
        // Opens the taximeter tab only when the order uses the taximeter.
        if (TaximeterHelper.isUseTaximeter(app, o)) intent.putExtra(OrderActivity.EXTRA_TAB, OrderActivity.TAXIMETER_TAB_INDEX);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup();
    }

    public static DispatchServer connect(App app) throws Exception {
        // Login and password are stored before connect, which signs in with them.
        DispatchServer server = new DispatchServer(app);
        app.getPreferences().setLogin("d");
        app.getPreferences().setPassword("p");
        app.getClient().connect();
        return server;
    }

    double price(Order o) {
        return TaximeterHelper.getPrice(app, meter, o);
    }

    /**
     * Fills an external tariff reply by reflection through field names the three reply classes
     * share. minPrice is set to the order id, so each order's expected price equals its id; the
     * object is changed in place and returned.
     */
    static Object external(Object data, int orderId) throws Exception {
        Class<?> c = data.getClass();
        c.getField("orderId").set(data, orderId);
        c.getField("tariffName").set(data, "E" + orderId);
        c.getField("minPrice").set(data, orderId);
        return data;
    }

    @Test
    public void onRouteStartsWithTheTariffForTypeCarDayAndTime() throws Exception {
        int today = TimeUtils.getWeekDay();
        // car lists only car type 6 and day lists a different weekday, so neither fits an order
        // with car type 5 today.
        CommonTariffData car = tariff(2, 0, 1, 1, 1), day = tariff(3, 0, 1, 1, 1), hour = tariff(4, 0, 1, 1, 1);
        CommonTariffData fit = tariff(1, 0, 1, 1, 1), common = tariff(5, 0, 1, 1, 1);
        car.personal = day.personal = hour.personal = fit.personal = true;
        car.autoTypes = asList(6);
        day.days = asList(today % 7 + 1);
        hour.startTimeStamp = 660;
        hour.endTimeStamp = 720;
        fit.autoTypes = asList(6, 5);
        fit.days = asList(today);
        fit.startTimeStamp = 1320;
        fit.endTimeStamp = 660;
        config(app, asList(), car, day, hour, common, fit);
        onRoute(app, 10, 1, 1, 0, false);
        // fit lists car type 5 and today, and it wins over the common tariff 5 listed before it.
        assertEquals(1, meter.getTariff().tariffId);
        assertEquals(Taximeter.Status.STARTED, meter.getStatus());
        onRoute(app, 11, 2, 1, 0, false);
        // Type 2 does not use the taximeter, so no tariff is set.
        assertNull(meter.getTariff());
        Order fixed = onRoute(app, 12, 2, 1, 500, false);
        // A type-2 order with a fixed price of 500 stays off the taximeter until its calc method
        // is forced on.
        assertFalse(TaximeterHelper.isUseTaximeter(app, fixed));
        fixed.taximeterCalcMethod = TaximeterCalcMethod.ALWAYS_ENABLED;
        assertTrue(TaximeterHelper.isUseTaximeter(app, fixed));
    }

    @Test
    public void taximeterTabPriceGrowsWithTimeAndDistance() throws Exception {
        config(app, asList(), tariff(1, 0, 1000, 60, 100));
        Order o = onRoute(app, 10, 1, 1, 0, false);
        TextView price = (screen = open(app, o)).get().findViewById(R.id.taximeter_textView_price);
        // At 60 per minute the price gains 1 each second, so the tab passes 101 shortly after the
        // 100 minimum.
        waitUntil(() -> Double.parseDouble(price.getText().toString()) >= 101);
        fix(app, 0, 0);
        double before = price(o);
        fix(app, 50, 5000);
        // 50 m at 1000 per km adds 50.
        waitUntil(() -> Double.parseDouble(price.getText().toString()) >= before + 50);
    }

    @Test
    public void timeOrDistanceBillsIdleTimeBelowIdleSpeedInKmhSplitsCrawlingAndResumesAbove20() throws Exception {
        CommonTariffData t = tariff(1, 1, 1000, 60, 0);
        // An idle speed of 36 km/h is 10 m/s.
        t.idleSpeed = 36;
        t.idleDelay = 2.5;
        config(app, asList(), t);
        onRoute(app, 10, 1, 1, 0, false);
        Statement s = meter.getStatements().get(0);
        waitUntil(() -> s.getRawPaidTime() >= 1);
        fix(app, 0, 0);
        double paid = s.getRawPaidTime();
        long ms = 0;
        for (double m : new double[]{30, 60, 90, 102, 114}) {
            // The first three steps move 30 m in 1 s, well above 10 m/s; the last two move 12 m in
            // 2 s, 6 m/s, below it.
            fix(app, m, ms += m > 90 ? 2000 : 1000);
        }
        // Of the 114 m, 109.2 m are billed as distance; the other 4.8 m are not, and paid time
        // grows by 0.6.
        assertEquals(paid + 0.6, s.getRawPaidTime(), 0.01);
        assertEquals(109.2, s.getPaidDistance(), 0.01);
        meter.pause(true);
        // 11 m in 2 s is 19.8 km/h, so the manual pause holds; 12 m in 2 s is 21.6 km/h, which
        // ends it.
        fix(app, 125, ms += 2000);
        assertTrue(meter.isPause());
        // ms is not advanced here; the fix still lands 2 s after the previous one.
        fix(app, 137, ms + 2000);
        assertFalse(meter.isPause());
    }

    @Test
    public void detailsWithAnotherTariffSwitchTheRunningTaximeter() throws Exception {
        config(app, asList(), tariff(1, 0, 1000, 0, 100), tariff(2, 0, 2000, 0, 200));
        Order o = onRoute(app, 10, 1, 1, 0, false);
        TextView name = (screen = open(app, o)).get().findViewById(R.id.taximeter_textView_tariff);
        assertEquals("T1", name.getText().toString());
        fix(app, 0, 0);
        OrderDetailsData d = new OrderDetailsData();
        d.orderId = 10;
        d.source = 1;
        d.tariff = 2;
        dispatch(app, ORDER_DETAILS_PACKET_CODE, d);
        // A details packet naming tariff 2 switches the running meter, and the tab shows its name.
        waitUntil(() -> name.getText().toString().equals("T2"));
        fix(app, 100, 10000);
        // Trace: the 200 minimum of tariff 2 plus 100 m at 2000 per km.
        assertEquals(200 + 200, price(o), 0.01);
        fix(app, 350, 20000);
        d.tariff = 1;
        dispatch(app, ORDER_DETAILS_PACKET_CODE, d);
        // Switching back opens a new statement, so the done packet carries one statement per
        // tariff in order of use.
        List<TaximeterStatementData> sent = new OrderDonePacket(app, o, asList(), meter).getData().taximeterState.statements;
        assertEquals(2, sent.get(0).tariff);
        assertEquals(1, sent.get(1).tariff);
    }

    @Test
    public void distanceOrManualTimeBillsTimeOnlyWhileIdleIsSet() throws Exception {
        config(app, asList(), tariff(1, 2, 1000, 60, 0));
        Order o = onRoute(app, 10, 1, 1, 0, false);
        fix(app, 0, 0);
        // Time passes before the idle button is pressed, yet the statement's paid time below is
        // only 1.
        waitUntil(() -> meter.getTime() >= 2);
        fix(app, 20, 1000);
        (screen = open(app, o)).get().findViewById(R.id.taximeter_button_idle).performClick();
        assertTrue(meter.isIdle());
        fix(app, 40, 2000);
        Statement s = meter.getStatements().get(0);
        assertEquals(20, s.getPaidDistance(), 0.01);
        // The first 20 m are billed as distance. After idle is pressed, the next 20 m still count
        // toward the total of 40 but are billed as the 1 s between those fixes.
        assertEquals(1, s.getRawPaidTime(), 0.01);
        assertEquals(40, meter.getDistance(), 0.01);
    }

    @Test
    public void minimumPriceCoversItsKilometresOrMinutes() throws Exception {
        CommonTariffData t = tariff(1, 0, 1000, 60, 50);
        t.minPriceIncludesKms = 0.1f;
        t.minPriceIncludesMinutes = 1;
        // The minimum price includes 0.1 km and 1 minute, with minPriceOperation 2 instead of 1.
        t.minPriceOperation = 2;
        config(app, asList(), t);
        Order o = onRoute(app, 10, 1, 1, 0, false);
        fix(app, 0, 0);
        waitUntil(() -> meter.getTime() >= 2);
        fix(app, 50, 2000);
        // After 50 m and 2 s the trip is inside both, so only the minimum of 50 is charged.
        assertEquals(50, price(o), 0.01);
        fix(app, 120, 4000);
        // The same 120 m one second later, so only time passes between these two fixes.
        fix(app, 120, 5000);
        assertEquals(50 + 70 + 1, price(o), 0.01);
    }

    @Test
    public void zonePacketMovesTheTripIntoTheZonePrices() throws Exception {
        CommonTariffData t = tariff(1, 0, 1000, 0, 100);
        TariffZoneData z = new TariffZoneData();
        z.zoneId = 9;
        z.pricePerKm = 2000;
        z.charge = 7;
        z.startCharge = 3;
        t.zones = asList(z);
        config(app, asList(), t);
        Order o = onRoute(app, 10, 1, 1, 0, false);
        fix(app, 0, 0);
        // Entering zone 9 right after the first fix.
        dispatch(app, TARIFF_ZONE_PACKET_CODE, 9);
        fix(app, 150, 5000);
        fix(app, 250, 10000);
        assertEquals("Center", meter.getTariffZone().zone.name);
        dispatch(app, TARIFF_ZONE_PACKET_CODE, -1);
        fix(app, 350, 15000);
        assertEquals(2, meter.getStatements().size());
        // Trace: the 100 minimum, the zone's start charge 3 and charge 7, and 250 m inside the
        // zone at 2000 per km, 500. The 100 m after leaving are at 1000 per km, 100; leaving
        // opened the second statement.
        assertEquals(100 + 3 + 7 + 500 + 100, price(o), 0.01);
    }

    @Test
    public void transferAndExternalOrdersAskTheServerAndItsReplyStartsTheMeter() throws Exception {
        try (DispatchServer server = connect(app)) {
            config(app, asList(), tariff(1, 0, 1000, 60, 100));
            Order o = onRoute(app, 10, 2, 1, 500, true);
            // A transfer order asks the server for its transfer with the order id and leaves the
            // meter without a tariff until the reply.
            assertEquals(10, server.next(TRANSFER).data.asIntegerValue().getInt());
            assertNull(meter.getTariff());
            TransferData t = new TransferData();
            t.transferId = 3;
            t.orderId = 10;
            t.name = "Airport";
            t.price = 700;
            t.distance = -1;
            t.time = 30;
            dispatch(app, TRANSFER, t);
            // The reply names the tariff after the transfer and fixes the price at 700.
            assertEquals("T1 (Airport)", meter.getTariff().name);
            assertEquals(700, price(o), 0.01);
            // Putting the same order on route again keeps the stored transfer price.
            assertEquals(700, Transfer.getByOrder(onRoute(app, 10, 2, 1, 500, true)).price, 0.01);
            Object[] replies = {new UpUpTariffData(), new RbtTariffData(), new ExchangerTariffData()};
            byte[] codes = {UPUP_TARIFF, RBT_TARIFF, EXCHANGE_TARIFF};
            // Sources 3, 2 and 9 ask for up-up, RBT and exchanger tariffs respectively.
            int[] sources = {3, 2, 9};
            for (int i = 0; i < 3; i++) {
                o = onRoute(app, 11 + i, 1, sources[i], 0, false);
                assertEquals(11 + i, server.next(codes[i]).data.asIntegerValue().getInt());
                assertNull(meter.getTariff());
                // external fills replies[i] in place, so the second dispatch repeats the same
                // reply; the price stays at the order id set as minimum price.
                dispatch(app, codes[i], external(replies[i], 11 + i));
                dispatch(app, codes[i], replies[i]);
                assertEquals(11 + i, price(o), 0.01);
                assertEquals(Taximeter.Status.STARTED, meter.getStatus());
                // The order's address is stored as its own row.
                assertNotNull(Order.getOrderById(11 + i).getAddress().getId());
            }
            // Closed inside the try, so the client disconnects before the server shuts.
            app.getClient().close();
        }
    }

    @Test
    public void restartGoesOnFromTheSavedStatementsAtTheSamePrice() throws Exception {
        CommonTariffData t = tariff(1, 0, 0, 60, 10);
        // 0.02 minutes, 1.2 s, are included in the minimum price of 10.
        t.minPriceIncludesMinutes = 0.02f;
        config(app, asList(), t);
        Order o = onRoute(app, 10, 1, 1, 0, false);
        waitUntil(() -> meter.getTime() >= 3);
        // Both calls pass true, so the meter stays paused through the sleep, as the restored
        // status shows.
        meter.pause(true);
        Thread.sleep(600);
        meter.pause(true);
        double price = price(o);
        // A fresh Taximeter on the same app restores from the state the running one saved.
        Taximeter restored = new Taximeter(app, app.getLocationManager());
        restored.restore();
        waitUntil(() -> restored.getTariff() != null);
        assertEquals(Taximeter.Status.PAUSED, restored.getStatus());
        // It comes back paused at the same price and carries on once unpaused.
        assertEquals(price, TaximeterHelper.getPrice(app, restored, o), 0.001);
        restored.pause(false);
        waitUntil(() -> TaximeterHelper.getPrice(app, restored, o) > price);
        TaximeterState saved = new TaximeterState(restored);
        saved.statementStates.add(new StatementState());
        // An extra blank statement state does not change the tariff the state rebuilds.
        assertEquals(1, saved.initTaximeter(new Taximeter(app, app.getLocationManager())).getTariff().tariffId);
        // The restored meter is not the app's instance, so the after-method would not stop it.
        restored.stop();
    }

    @Test
    public void gpsGapIsRoutedOverTheRoad() throws Exception {
        Map<String, String> bodies = new HashMap<>();
        // The route reply gives 1500 m and 100 s for the gap, in two steps of 500 m and 1000 m.
        bodies.put("/route/", "{\"code\":\"Ok\",\"routes\":[{\"distance\":1500,\"duration\":100,\"geometry\":\"_p~iF~ps|U_ulLnnqC\","
                + "\"legs\":[{\"steps\":[{\"distance\":500,\"duration\":40},{\"distance\":1000,\"duration\":60}]}]}]}");
        HttpServer http = httpServer(app, bodies);
        config(app, asList(), tariff(1, 0, 1000, 0, 0));
        Order o = onRoute(app, 10, 1, 1, 0, false);
        fix(app, 0, 0);
        // A 1000 m jump 100 s apart is billed as the routed 1500 m.
        fix(app, 1000, 100000);
        waitUntil(() -> meter.getDistance() > 1499);
        fix(app, 2000, 150000);
        waitUntil(() -> meter.getDistance() > 2499);
        // With the route body gone, the last gap adds its straight 1000 m.
        bodies.clear();
        fix(app, 3000, 250000);
        waitUntil(() -> meter.getDistance() > 3499);
        // 3500 m at 1000 per km: 1500 routed plus 1000 for each of the two later gaps.
        assertEquals(3500, price(o), 0.1);
        http.stop(0);
    }
}
