/*
 * Robolectric tests that send config and order packets through dispatch and check the database
 * tables and the main screen's order tabs. make fills public fields by reflection. config builds a
 * config with one entry in each lookup list, two tabs (1 "City" with filters, 2 "Airport" with
 * auto-accept) and order types 10 and 20 shown on those tabs. setUp sends that config before every
 * test and tearDown closes the client. Tests that need outgoing packets open a DispatchServer
 * through connect, and page, waitRows and click drive the fragments.
 */
package com.cynorio.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.TestSupport;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.*;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.socket.data.*;
import com.cynorio.ui.activity.*;
import com.cynorio.ui.fragment.dialog.AcceptOrderDialogFragment;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.cynorio.TestSupport.dispatch;
import static com.cynorio.db.Order.Status.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static com.cynorio.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Configuration and broadcast orders on the main screen, from packets through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastOrdersFragmentTest {

    private App app;
    private MainActivity main;

    /**
     * Takes the fields as name, value pairs. An unknown field name is rethrown as AssertionError.
     * An odd number of arguments runs past the end of the array.
     */
    public static <T> T make(T o, Object... fields) {
        try {
            for (int i = 0; i < fields.length; i += 2) {
                o.getClass().getField((String) fields[i]).set(o, fields[i + 1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return o;
    }

    public static ConfigData config() {
        return make(new ConfigData(), "currency", "RUB",
                "parkings", list(make(new ParkingData(), "id", 1)),
                "messages", list(make(new MessageData(), "id", 1)),
                "questions", list(make(new QuestionData(), "id", 1, "answers", list(make(new AnswerData(), "id", 1)))),
                "rejectReasons", list(make(new RejectReasonData(), "id", 1)),
                "webApps", list(make(new WebAppData(), "id", 1, "type", 1)),
                "carExtras", list(make(new ExtrasData(), "id", 1, "name", "AC")),
                "driverExtras", list(make(new ExtrasData(), "id", 2, "name", "Smoking")),
                "autoTypes", list(make(new CarTypeData(), "typeId", 5, "name", "Comfort", "color", "#FFFFFF")),
                "paymentTypes", list(make(new PaymentTypeData(), "id", 1)),
                "tabs", Arrays.asList(make(new OrderTabData(), "id", 1, "name", "City", "priceFilter", true, "radiusFilter", true, "destinationFilter", true),
                        make(new OrderTabData(), "id", 2, "name", "Airport", "autoAccept", true)),
                "orderTypes", Arrays.asList(type(10, 1), type(20, 2)),
                "taximeterConfig", make(new TaximeterConfigData(), "zones", list(make(new ZoneData(), "id", 3)),
                        "tariffs", list(make(new CommonTariffData(), "tariffId", 100,
                                "zones", list(make(new TariffZoneData(), "zoneId", 3))))));
    }

    /**
     * Returns an immutable single-item list.
     */
    public static <T> List<T> list(T item) {
        return Collections.singletonList(item);
    }

    /**
     * Each type is linked to tariff 100 and payment type 1, which exist in config(). The tab
     * argument decides which tab lists its orders.
     */
    static OrderTypeData type(int id, int tab) {
        return make(new OrderTypeData(), "id", id, "name", "Type" + id, "color", "#000000", "orderTab", tab,
                "tariffs", list(100), "paymentTypes", list(1));
    }

    /**
     * Orders fall on one day, so the time decides the order of rows. carType 5 matches the Comfort
     * car type, and distance 2500 shows as "2.5 km".
     */
    public static <T extends OrderData> T order(T o, int id, int type, String time, double price) {
        return make(o, "orderId", id, "orderType", type, "address", "Street " + id,
                "date", "2030-01-01 " + time + ":00", "carType", 5, "price", price, "distance", 2500);
    }

    /**
     * Price 300 with the config currency shows as "300 RUB".
     */
    public static CommonOrderData own(int id, int type, String time) {
        return order(new CommonOrderData(), id, type, time, 300);
    }

    public static AcceptResultData result(int orderId, int result) {
        return make(new AcceptResultData(), "orderId", orderId, "result", result);
    }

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
        // Closes the client after each test. Servers opened with connect are closed by their try
        // blocks.
        app.getClient().close();
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return controller;
    }

    /**
     * Polls until a fragment of the type matches the tab id. A fragment without arguments also
     * matches, which is how ReservedOrdersFragment is found with 0. The last match wins.
     */
    private <F extends BaseOrdersFragment> F page(Class<F> type, int tabId) {
        Object[] found = new Object[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && (f.getArguments() == null || f.getArguments().getInt(BroadcastOrdersFragment.TAB_ID_ARG) == tabId)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private BroadcastOrdersFragment tab(int tabId) {
        return page(BroadcastOrdersFragment.class, tabId);
    }

    /**
     * Polls until the adapter's order ids equal the expected list in order. No arguments waits for
     * an empty list.
     */
    private void waitRows(BaseOrdersFragment f, Integer... expected) {
        waitUntil(() -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < f.listView.getAdapter().getCount(); i++) {
                ids.add(((Order) f.listView.getAdapter().getItem(i)).orderId);
            }
            return ids.equals(Arrays.asList(expected));
        });
    }

    private View row(BroadcastOrdersFragment f, int position) {
        // Builds a fresh row each time by passing no view to reuse.
        return f.listView.getAdapter().getView(position, null, f.listView);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(BroadcastOrdersFragment f, int position) {
        f.listView.getWrappedList().performItemClick(null, position, f.listView.getAdapter().getItemId(position));
        // Idles so a dialog or toast started by the click is in place before the caller checks it.
        TestSupport.idle();
    }

    private void toast(int text) {
        // Checks the latest toast at once, without waiting.
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private AcceptOrderDialogFragment dialog() {
        return (AcceptOrderDialogFragment) main.getSupportFragmentManager().findFragmentByTag(AcceptOrderDialogFragment.class.getName());
    }

    public static DispatchServer connect(App app) throws Exception {
        // The server is created before the client connects, so the connection reaches it.
        DispatchServer server = new DispatchServer(app);
        app.getClient().connect();
        return server;
    }

    @Test
    public void configFillsTablesAndTabs() {
        for (Class<?> c : Arrays.asList(Parking.class, Message.class, Question.class, Answer.class, RejectReason.class,
                WebApp.class, CarExtra.class, DriverExtra.class, CarType.class, PaymentType.class, Zone.class, Tariff.class, TariffZone.class)) {
            assertEquals(1, new Select().from((Class) c).execute().size());
        }
        // Two order types with one tariff and one payment type each give two rows in each join
        // table.
        for (Class<?> c : Arrays.asList(OrderTab.class, OrderType.class, TariffOrderType.class, OrderTypePaymentType.class)) {
            assertEquals(2, new Select().from((Class) c).execute().size());
        }
        // A config with version 5 and null messages leaves the stored version at -1 and keeps the
        // message row.
        in(CONFIG_PACKET_CODE, make(config(), "version", 5, "messages", null));
        assertEquals(-1, app.getPreferences().getVersion());
        assertEquals(1, new Select().from(Message.class).execute().size());
        start();
        // Two config tabs make four navigation items.
        waitUntil(() -> main.getSupportActionBar().getNavigationItemCount() == 4);
        assertEquals("City", main.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Airport", main.getSupportActionBar().getTabAt(1).getText());
    }

    @Test
    public void ordersListedPerTabInDateOrder() {
        in(CONFIG_PACKET_CODE, make(config(), "autoTypes", list(make(new CarTypeData(), "typeId", 5, "name", "Comfort", "color", "#FF000000"))));
        start();
        // Order 4 has car type 0, which matches no configured car type.
        in(BROADCAST_PACKET_CODE, Arrays.asList(own(1, 10, "12:00"), own(2, 20, "11:00"), make(own(4, 10, "13:00"), "carType", 0)));
        in(UPUP_ORDERS, list(order(new UpUpOrderData(), 3, 10, "09:30", 0)));
        BroadcastOrdersFragment city = tab(1);
        // Type 10 orders go to tab 1 sorted by time: 3 at 09:30, 1 at 12:00 and 4 at 13:00. Order
        // 2, of type 20, goes to tab 2.
        waitRows(city, 3, 1, 4);
        waitRows(tab(2), 2);
        View row = row(city, 1);
        assertEquals("Street 1", text(row, R.id.order_textView_address));
        assertEquals("300 RUB", text(row, R.id.order_textView_company));
        assertEquals("2.5 km", text(row, R.id.order_textView_distance));
        assertEquals("Comfort", text(row, R.id.order_textView_carType));
        // The car type color is #FF000000 here, yet the text must be white.
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.order_textView_carType)).getCurrentTextColor());
        // Reuses row 1's view for order 4. The car type text must be cleared rather than left as
        // "Comfort".
        assertEquals("", text(city.listView.getAdapter().getView(2, row, city.listView), R.id.order_textView_carType));
        assertEquals("Type10", text(row, R.id.order_textView_orderType));
        // Tab 2 turns its filters off, so its filters button is hidden. Tab 1 opens the filter
        // settings with its tab id.
        assertEquals(View.GONE, tab(2).getView().findViewById(R.id.broadcast_button_filters).getVisibility());
        city.getView().findViewById(R.id.broadcast_button_filters).performClick();
        Intent filters = shadowOf(main).getNextStartedActivity();
        assertEquals(1, filters.getIntExtra(BroadcastFilterSettingsActivity.EXTRA_TAB_ID, 0));
    }

    @Test
    public void notAcceptableOrderDimmedAndRefused() {
        start();
        in(SESSION_OPENED_PACKET_CODE, true);
        in(BROADCAST_PACKET_CODE, Arrays.asList(make(own(1, 10, "12:00"), "acceptable", false), own(2, 10, "13:00")));
        BroadcastOrdersFragment city = tab(1);
        waitRows(city, 1, 2);
        // An order marked not acceptable is drawn at half alpha, and tapping it only shows a
        // toast.
        assertEquals(0.5f, row(city, 0).getAlpha(), 0.01);
        assertEquals(1f, row(city, 1).getAlpha(), 0.01);
        click(city, 0);
        toast(R.string.order_accept_not_allowed);
        assertNull(dialog());
    }

    @Test
    public void tapAcceptsOnlyInOpenSessionWithPacketOfSource() throws Exception {
        try (DispatchServer server = connect(app)) {
            ActivityController<MainActivity> screen = start();
            in(UPUP_ORDERS, Arrays.asList(order(new UpUpOrderData(), 3, 10, "09:30", 0),
                    order(new UpUpOrderData(), 4, 10, "10:30", 0)));
            BroadcastOrdersFragment city = tab(1);
            waitRows(city, 3, 4);
            click(city, 0);
            // A tap before the session opens is refused with a toast.
            toast(R.string.open_session_to_perform_action);
            // The session opens while the screen is stopped. The test then checks that the tap
            // works after resume.
            screen.pause().stop();
            in(SESSION_OPENED_PACKET_CODE, true);
            screen.start().resume();
            Order current = Order.getOrderById(4);
            current.status = PERFORMING;
            current.save();
            // Makes order 4 current with status PERFORMING, which turns the tap into a reservation
            // warning. ON_ROUTE lets the accept dialog open.
            app.getPreferences().setCurrentOrderId(current.getId());
            click(city, 0);
            toast(R.string.order_reservation_warning);
            current.status = ON_ROUTE;
            current.save();
            click(city, 0);
            ((AlertDialog) dialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Order 3 came from the up-up list, so accepting it sends the up-up accept packet with
            // its id.
            assertEquals(3, server.next(ACCEPT_UPUP_ORDER).data.asIntegerValue().getInt());
        }
    }

    @Test
    public void acceptResultsOpenOrderOrRefuse() {
        start();
        in(BROADCAST_PACKET_CODE, Arrays.asList(own(1, 10, "12:00"), own(2, 10, "13:00")));
        BroadcastOrdersFragment city = tab(1);
        waitRows(city, 1, 2);
        // Result 1 opens OrderActivity with the order's local id and removes the order from the
        // list.
        in(ACCEPT_ORDER_PACKET_CODE, result(1, 1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Order.getOrderById(1).getId().longValue(), intent.getLongExtra(OrderActivity.EXTRA_ORDER_ID, -1));
        waitRows(city, 2);
        // Result 2 refuses with a toast. The order stays NEW and no screen opens.
        in(ACCEPT_ORDER_PACKET_CODE, result(2, 2));
        toast(R.string.not_allowed_accept_order);
        assertEquals(NEW, Order.getOrderById(2).status);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void autoAcceptTabAcceptsAndNotifies() throws Exception {
        try (DispatchServer server = connect(app)) {
            BroadcastFilterSettingsActivity settings = Robolectric.buildActivity(BroadcastFilterSettingsActivity.class,
                    new Intent().putExtra(BroadcastFilterSettingsActivity.EXTRA_TAB_ID, 2)).setup().get();
            PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            // Tab 2 has no filters, so its settings screen offers auto-accept without the filter
            // switch.
            assertNull(screen.findPreference(FilterPreferences.KEY_FILTER_ENABLE));
            ((CheckBoxPreference) screen.findPreference(FilterPreferences.KEY_AUTO_ACCEPT)).setChecked(true);
            in(RBT_ORDERS, list(order(new RbtOrderData(), 7, 20, "10:00", 0)));
            // Order 7 has type 20, so it belongs to the auto-accept tab and the app sends the
            // accept packet for it without a tap.
            assertEquals(7, server.next(ACCEPT_RBT_ORDER).data.asIntegerValue().getInt());
            in(RBT_ORDER_ACCEPTED, result(7, 1));
            Intent notice = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
            View shown = Robolectric.buildActivity(NotificationActivity.class, notice).setup().get().getWindow().getDecorView();
            assertEquals(app.getString(R.string.order_auto_accepted, "Street 7"), text(shown, R.id.notification_textView_message));
            // The notification screen shows the order's address, and building it also starts
            // OrderActivity.
            assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deleteAndCleanRemoveOrders() {
        start();
        in(BROADCAST_PACKET_CODE, Arrays.asList(own(1, 10, "12:00"), own(2, 10, "13:00"), own(3, 20, "13:00")));
        BroadcastOrdersFragment city = tab(1);
        waitRows(city, 1, 2);
        in(DELETE_ORDER_PACKET_CODE, 1);
        waitRows(city, 2);
        // Order 1 is deleted by id. Cleaning the broadcast list then empties both tabs, including
        // order 3 on tab 2.
        in(CLEAN_BROADCAST_PACKET_CODE, null);
        waitRows(city);
        waitRows(tab(2));
    }

    @Test
    public void reservedOrdersListedInMyOrders() {
        start();
        in(RESERVED_ORDERS_PACKET_CODE, list(make(new ReservedOrderData(), "orderId", 9, "orderType", 10)));
        // Navigation item 2 is My orders, where the reserved order 9 must be listed.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        waitRows(page(ReservedOrdersFragment.class, 0), 9);
    }
}
