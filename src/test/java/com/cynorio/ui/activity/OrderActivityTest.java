/*
 * Tests OrderActivity for order 7, created through OrderManager.createOrder with a saved OrderType
 * of typeId 1. Each test drives the screen with packets dispatched into the app and with clicks,
 * menu items and dialog buttons. It checks the visible views, toasts and started intents, and the
 * packets the DispatchServer receives, compared by the text form of their data. The controller and
 * activity fields always hold the screen under test. open tears down the previous screen, so a
 * test can change the OrderType and reopen.
 */
package com.cynorio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.*;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.*;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.*;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.ui.fragment.*;
import com.cynorio.ui.fragment.dialog.OrderPriceDialogFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cynorio.R.id.*;
import static com.cynorio.TestSupport.*;
import static com.cynorio.db.Order.Status.*;
import static com.cynorio.socket.handler.OrderStateHandlerTest.details;
import static com.cynorio.socket.handler.OrderStateHandlerTest.orderData;
import static com.cynorio.socket.packet.PacketCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The order screen: tabs, state buttons, dialogs and menu, driven by packets and clicks. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    private App app;
    private DispatchServer server;
    private ActivityController<OrderActivity> controller;
    private OrderActivity activity;
    /**
     * Saved in setUp and shared by every order; tests change its flags and save it again before
     * reopening.
     */
    private OrderType type;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The server is built before the client connects to it.
        server = new DispatchServer(app);
        app.getPreferences().setLogin("d");
        app.getPreferences().setPassword("p");
        app.getClient().connect();
        type = new OrderType();
        type.typeId = 1;
        type.color = "#FFFFFF";
        type.save();
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed before the client and server close.
        close();
        app.getClient().close();
        server.close();
    }

    /**
     * Makes a reserved order 7. For every status except ACCEPTED it also becomes the current order
     * in preferences, so an ACCEPTED order is never current at start.
     */
    private Order order(Order.Status status) {
        Order order = OrderManager.createOrder(app, orderData(7), status, Order.Kind.RESERVED, true);
        if (status != ACCEPTED) {
            app.getPreferences().setCurrentOrderId(order.getId());
        }
        return order;
    }

    /**
     * Turns taximeter on for the shared type before the order is made, and sets the order's price
     * to 0.
     */
    private Order taximeterOrder(Order.Status status) {
        type.taximeter = true;
        type.save();
        Order order = order(status);
        order.price = 0;
        order.save();
        return order;
    }

    private void webApps() {
        // Id 900 becomes an order tab and id 901 an order menu item;
        // webAppTabAndMenuItemOpenTheirUrls clicks menu id 901 directly.
        new WebApp(900, "Chat", "http://h/chat", WebApp.Type.ORDER_TAB).save();
        new WebApp(901, "Help", "http://h/help", WebApp.Type.ORDER_MENU).save();
    }

    private void open(Intent intent, Bundle saved) {
        // The new controller is built before the old one is torn down. A saved bundle, if given,
        // goes to setup, and the visible danger button marks the screen as ready.
        ActivityController<OrderActivity> built = Robolectric.buildActivity(OrderActivity.class, intent);
        close();
        controller = saved == null ? built.setup() : built.setup(saved);
        activity = controller.get();
        waitUntil(() -> visible(toolbar_button_danger));
    }

    private void close() {
        if (controller != null) {
            // Runs the full pause, stop, destroy sequence on the previous screen.
            controller.pause().stop().destroy();
        }
    }

    private void open(Order order) {
        open(new Intent(app, OrderActivity.class).putExtra(OrderActivity.EXTRA_ORDER_ID, order.getId()), null);
    }

    /**
     * Simulates the server changing the state of order 7; the int is narrowed to a byte.
     */
    private void state(int state) {
        OrderStateData data = new OrderStateData();
        data.orderId = 7;
        data.state = (byte) state;
        dispatch(app, ORDER_STATE_PACKET_CODE, data);
    }

    private String sent(byte code) throws Exception {
        // Returns the text form of the next packet's data with that code, such as "[7,2]" for
        // order 7 and state 2, or "\"Late\"" for a message.
        return server.next(code).data.toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The item's visibility is recorded first, and then the click is delivered through
     * onMenuItemClick even if the item is hidden, so a test can assert that an item was hidden.
     */
    private boolean menu(int id) {
        MenuItem item = ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(id);
        boolean shown = item.isVisible();
        activity.onMenuItemClick(item);
        idle();
        return shown;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static void item(ListView list, int position) {
        // Builds the row view from the adapter and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private View fragmentView(Class<? extends Fragment> cls) {
        // Returns the view of the first fragment of the given class, or null when none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    private ActionBar bar() {
        return activity.getSupportActionBar();
    }

    private String selectedTab() {
        return bar().getSelectedTab().getText().toString();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean toasted(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Feeds a GPS fix at the given latitude and longitude 68.25, the order's own longitude per the
     * geo link below.
     */
    private void at(double lat) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(68.25);
        app.getLocationManager().onLocationChanged(location);
    }

    @Test
    public void detailsPacketFillsTheDetailsTab() {
        // The extra and the payment type are saved, so the ids in the details resolve to the names
        // shown.
        DriverExtra extra = new DriverExtra();
        extra.extraId = 2;
        extra.name = "Child seat";
        extra.save();
        PaymentType cash = new PaymentType();
        cash.typeId = 1;
        cash.name = "Cash";
        cash.save();
        long id = order(PERFORMING).getId();
        open(Order.get(id));
        OrderDetailsData west = details(7);
        west.destinationAddresses.get(0).lng = -68.3;
        // The same details are dispatched twice, and then details for order 99, which is not
        // stored. Only two addresses are kept, and no order 99 is created.
        dispatch(app, ORDER_DETAILS_PACKET_CODE, west);
        dispatch(app, ORDER_DETAILS_PACKET_CODE, west);
        dispatch(app, ORDER_DETAILS_PACKET_CODE, details(99));
        View view = fragmentView(OrderDetailsFragment.class);
        waitUntil(() -> text(view, order_details_textView_client).contains("Ivan")
                && ((ViewGroup) view.findViewById(order_details_layout_destinations)).getChildCount() > 0
                && !text(view, order_details_textView_extras).isEmpty());
        assertEquals("Lenina 2", text(view, order_details_textView_addressFrom));
        TextView destination = (TextView) ((ViewGroup) view.findViewById(order_details_layout_destinations)).getChildAt(0);
        assertEquals("Mira 5", destination.getText().toString());
        assertTrue(destination.hasOnClickListeners());
        assertTrue(text(view, order_details_textView_price).contains("250"));
        assertEquals("Child seat", text(view, order_details_textView_extras));
        assertEquals("Cash", text(view, order_details_textView_payment_types));
        assertEquals("Call me", text(view, order_details_textView_note));
        Order stored = Order.get(id);
        // Joins five stored fields into one string so a single assert covers them.
        assertEquals("+100 10.0 15.0 true OWN", stored.phoneNumber + " " + stored.discountSum + " "
                + stored.clientBonusBalance + " " + stored.transfer + " " + stored.source);
        assertEquals(2, Order.addressesQuery(id).execute().size());
        assertNull(Order.getOrderById(99));
    }

    @Test
    public void mapTabShowsTheOrderAndTheNavigatorOpensAGeoLink() {
        open(order(PERFORMING));
        // Opening the map tab places one marker for the pickup.
        bar().setSelectedNavigationItem(OrderActivity.MAP_TAB_INDEX);
        idle();
        MapView map = (MapView) fragmentView(OrderMapFragment.class);
        waitUntil(() -> map.getOverlays().size() == 1);
        assertEquals("Lenina 1", ((Marker) map.getOverlays().get(0)).getTitle());
        assertTrue(visible(toolbar_button_navigator));
        click(toolbar_button_navigator);
        // The first navigator in the chooser is confirmed. The started intent carries the geo
        // intent in EXTRA_INTENT, pointing at the order's position 43.3,68.25.
        item(dialog().getListView(), 0);
        button(AlertDialog.BUTTON_POSITIVE);
        Intent geo = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:43.3,68.25?q=43.3,68.25", geo.getDataString());
    }

    @Test
    public void buttonsFollowTheStatusAndSendTheirStates() throws Exception {
        // An ACCEPTED order offers only start. Each button sends the next state, and the buttons
        // change only after the server echoes it back through state(n).
        open(order(ACCEPTED));
        assertTrue(visible(toolbar_button_start_performing));
        assertFalse(visible(toolbar_button_arrived) || visible(toolbar_button_done));
        click(toolbar_button_start_performing);
        assertEquals("[7,2]", sent(ORDER_STATE_PACKET_CODE));
        state(2);
        waitUntil(() -> visible(toolbar_button_arrived) && visible(toolbar_button_take_client));
        assertFalse(visible(toolbar_button_start_performing));
        click(toolbar_button_arrived);
        assertEquals("[7,3]", sent(ORDER_STATE_PACKET_CODE));
        state(3);
        waitUntil(() -> !visible(toolbar_button_arrived));
        click(toolbar_button_take_client);
        assertEquals("[7,4]", sent(ORDER_STATE_PACKET_CODE));
        state(4);
        waitUntil(() -> visible(toolbar_button_done));
        assertFalse(visible(toolbar_button_take_client));
        click(toolbar_button_done);
        // Done opens the price dialog instead of sending a state; the server's state 5 closes the
        // screen.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(OrderPriceDialogFragment.class.getName()));
        state(5);
        waitUntil(() -> activity.isFinishing());
    }

    @Test
    public void arrivedIsRefusedWhenFartherThanTheConfigDistance() throws Exception {
        // The limit is 100 m. At latitude 43.31 the driver is about 0.01° × 111 km ≈ 1.1 km from
        // the order at 43.3, so arrived and take client are both refused. At 43.3005 the gap is
        // about 55 m, so arrived sends [7,3].
        app.getPreferences().setArrivedStateDistance(100);
        open(order(PERFORMING));
        at(43.31);
        click(toolbar_button_arrived);
        assertTrue(toasted(R.string.you_to_far_from_client));
        click(toolbar_button_take_client);
        assertTrue(server.none(ORDER_STATE_PACKET_CODE));
        at(43.3005);
        click(toolbar_button_arrived);
        assertEquals("[7,3]", sent(ORDER_STATE_PACKET_CODE));
    }

    @Test
    public void startIsRefusedTooEarlyOrWhileAnotherOrderIsCurrent() throws Exception {
        Order order = order(ACCEPTED);
        // An order one hour in the future is refused with the toast shown. Setting another current
        // order id is then refused with action_not_allowed, and neither attempt sends a packet.
        order.date = new java.util.Date(System.currentTimeMillis() + 3600000);
        order.save();
        open(order);
        click(toolbar_button_start_performing);
        assertEquals("You can start an order only 0 minutes before its time", ShadowToast.getTextOfLatestToast());
        app.getPreferences().setCurrentOrderId(50);
        click(toolbar_button_start_performing);
        assertTrue(toasted(R.string.action_not_allowed));
        assertTrue(server.none(ORDER_STATE_PACKET_CODE));
    }

    @Test
    public void cancelSendsTheChosenReason() throws Exception {
        Order order = order(PERFORMING);
        open(order);
        // The cancel item stays hidden until the type allows the driver to cancel.
        assertFalse(menu(order_menu_item_cancel_order));
        type.driverCanCancel = true;
        type.save();
        open(order);
        assertTrue(menu(order_menu_item_cancel_order));
        // With no reject reasons stored, a confirmation dialog is shown and reason -1 is sent.
        // Once reason 3 exists, a list is shown and its first row sends 3.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[7,-1]", sent(CANCEL_ORDER_PACKET_CODE));
        RejectReason reason = new RejectReason();
        reason.reasonId = 3;
        reason.name = "Car broke";
        reason.save();
        menu(order_menu_item_cancel_order);
        item(dialog().getListView(), 0);
        assertEquals("[7,3]", sent(CANCEL_ORDER_PACKET_CODE));
    }

    @Test
    public void serversCancelEndsTheCurrentOrderAndClosesItsScreen() {
        open(order(ON_ROUTE));
        // The taximeter is paused first, so the test shows that a server cancel resets it to NONE.
        // Before that, a cancel for unknown order 99 must not close the screen.
        app.getTaximeter().pause(true);
        CancelOrderData cancel = new CancelOrderData();
        cancel.orderId = 99;
        dispatch(app, CANCEL_ORDER_PACKET_CODE, cancel);
        cancel.orderId = 7;
        dispatch(app, CANCEL_ORDER_PACKET_CODE, cancel);
        waitUntil(() -> activity.isFinishing());
        assertEquals(CANCELED, Order.getOrderById(7).status);
        assertEquals(-1, app.getPreferences().getCurrentOrderId());
        assertEquals(Taximeter.Status.NONE, app.getTaximeter().getStatus());
        assertTrue(Order.getReservedAndCurrentOrdersQuery().execute().isEmpty());
    }

    @Test
    public void callToClientAsksTheServerForType1AndDialsForType2() throws Exception {
        // The telephony feature is enabled, so the call item can be used. With type 1 the order id
        // is sent to the server and a toast appears; with type 2 an ACTION_CALL intent dials the
        // stored phone number.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        type.callToClient = 1;
        type.save();
        Order order = order(PERFORMING);
        order.phoneNumber = "+100";
        order.save();
        open(order);
        assertTrue(menu(order_menu_item_call_to_client));
        assertEquals("7", sent(CALL_CLIENT_PACKET_CODE));
        assertTrue(toasted(R.string.call_to_client_soon));
        type.callToClient = 2;
        type.save();
        open(order);
        menu(order_menu_item_call_to_client);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL + " tel:+100", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void sosButtonTogglesWithTheServersConfirmation() throws Exception {
        open(order(PERFORMING));
        click(toolbar_button_danger);
        // The dialog asks to enable SOS, and its positive button sends true. The icon switches
        // only after the server confirms with DRIVER_IN_DANGER, and only then does the next click
        // ask to disable.
        assertEquals(app.getString(R.string.enable_sos), text(dialog().getWindow().getDecorView(), android.R.id.message));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", sent(SOS_PACKET_CODE));
        dispatch(app, DRIVER_IN_DANGER_PACKET_CODE, true);
        ImageView sos = (ImageView) activity.findViewById(toolbar_button_danger);
        waitUntil(() -> shadowOf(sos.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_danger_on);
        click(toolbar_button_danger);
        assertEquals(app.getString(R.string.disable_sos), text(dialog().getWindow().getDecorView(), android.R.id.message));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("false", sent(SOS_PACKET_CODE));
    }

    @Test
    public void sendMessageSettingsAndConfirmActionsWork() throws Exception {
        Message message = new Message();
        message.text = "On my way";
        message.save();
        open(order(PERFORMING));
        menu(menu_item_send_message);
        // The first saved message is sent as it is. Typed text is sent trimmed, so " Late "
        // becomes "Late".
        item((ListView) dialog().findViewById(send_message_listView), 0);
        assertEquals("\"On my way\"", sent(MESSAGE_PACKET_CODE));
        menu(menu_item_send_message);
        ((EditText) dialog().findViewById(send_message_editText)).setText(" Late ");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("\"Late\"", sent(MESSAGE_PACKET_CODE));

        menu(menu_item_settings);
        Intent intent = started();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) screen.findPreference("pref_confirm_actions")).setChecked(true);
        ((ListPreference) screen.findPreference("pref_theme")).setValue("1");
        assertEquals(R.style.AppTheme_Dark, app.getPreferences().getCurrentTheme());
        click(toolbar_button_arrived);
        assertTrue(server.none(ORDER_STATE_PACKET_CODE));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[7,3]", sent(ORDER_STATE_PACKET_CODE));
        // A RESULT_OK from settings makes the order screen finish and start itself again.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(OrderActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void webAppTabAndMenuItemOpenTheirUrls() {
        webApps();
        open(order(PERFORMING));
        // Two built-in tabs plus the Chat web app give 3 tabs, with Chat at index 2.
        waitUntil(() -> bar().getNavigationItemCount() == 3);
        bar().setSelectedNavigationItem(2);
        idle();
        assertEquals("Chat", selectedTab());
        assertEquals("http://h/chat", shadowOf((WebView) fragmentView(WebAppFragment.class)).getLastLoadedUrl());
        menu(901);
        WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, started()).setup().get();
        WebView pageView = (WebView) page.getSupportFragmentManager().findFragmentById(web_app_container).getView();
        assertEquals("http://h/help", shadowOf(pageView).getLastLoadedUrl());
    }

    @Test
    public void taximeterTabPrecedesWebAppTabsAndIllegitimateOrderOpensOnIt() {
        webApps();
        IllegitimateOrderData data = new IllegitimateOrderData();
        // A packet with the default result is refused with a toast and starts nothing. With result
        // 1 and order 11, the started OrderActivity opens on the taximeter tab with 4 tabs.
        dispatch(app, ILLEGITIMATE_ORDER_PACKET_CODE, data);
        assertTrue(toasted(R.string.action_not_allowed));
        assertNull(started());
        data.result = 1;
        data.orderData = new CurrentOrderData();
        data.orderData.order = orderData(11);
        dispatch(app, ILLEGITIMATE_ORDER_PACKET_CODE, data);
        open(started(), null);
        waitUntil(() -> bar().getNavigationItemCount() == 4);
        assertEquals(app.getString(R.string.taximeter), selectedTab());

        // For a taximeter order, state 4 selects the taximeter tab, and the Chat tab is found at
        // index 3.
        open(taximeterOrder(ARRIVED));
        waitUntil(() -> bar().getNavigationItemCount() == 3);
        state(4);
        waitUntil(() -> visible(toolbar_button_done));
        assertEquals(app.getString(R.string.taximeter), selectedTab());
        assertEquals("Chat", bar().getTabAt(3).getText());
    }

    @Test
    public void savedTaximeterTabIsRestoredInANewActivity() {
        open(taximeterOrder(ON_ROUTE));
        waitUntil(() -> bar().getNavigationItemCount() == 3);
        bar().setSelectedNavigationItem(OrderActivity.TAXIMETER_TAB_INDEX);
        idle();
        Bundle saved = new Bundle();
        // The state is saved with the taximeter tab selected and fed to a new activity from the
        // same intent, which must reselect that tab.
        controller.saveInstanceState(saved);
        open(activity.getIntent(), saved);
        assertEquals(app.getString(R.string.taximeter), selectedTab());
    }
}
