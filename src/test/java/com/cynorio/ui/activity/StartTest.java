/*
 * Robolectric tests for the start of the app. They cover sign-in in AuthActivity, which talks to a
 * local HTTP server that answers from the bodies map, followed by the main screen's tabs, session
 * menu, driver info and my-orders list. Config and session packets go through dispatch into the
 * app, and DispatchServer captures the auth and session packets the app sends. The static helpers
 * v, text, count, is, next and config are package-visible so other tests can reuse them.
 */
package com.cynorio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.cynorio.*;
import com.cynorio.db.Order;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.*;
import com.cynorio.ui.fragment.dialog.SendMessageDialogFragment;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.cynorio.TestSupport.*;
import static com.cynorio.db.Order.Kind.*;
import static com.cynorio.db.Order.Status.*;
import static com.cynorio.socket.packet.PacketCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: sign-in, main screen tabs and menu, driver info, my orders, the connecting snackbar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Id of the snackbar's text view from the design support library.
     */
    private static final int BAR = android.support.design.R.id.snackbar_text;
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Preferences prefs = app.getPreferences();
    /**
     * Maps a request path with its query to the response body. The local HTTP server set up in
     * auth serves these. A null body is used where the test expects the request to fail and the
     * unexpected-error toast to appear.
     */
    private final Map<String, String> bodies = new HashMap<>();
    /**
     * Root URL of the local HTTP server, set by auth. The sign-in test returns it as web_server in
     * the company config.
     */
    private String base;

    @SuppressWarnings("unchecked")
    static <T extends View> T v(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    /**
     * Returns null while the view does not exist yet, so polling predicates such as the snackbar
     * check can run before it appears.
     */
    static String text(Activity a, int id) {
        TextView view = v(a, id);
        return view == null ? null : "" + view.getText();
    }

    static int count(Activity a, int id) {
        return ((Spinner) v(a, id)).getCount();
    }

    /**
     * Fails the test unless the intent targets the expected class, and returns the intent for
     * further checks.
     */
    static Intent is(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent next(Activity a, Class<?> expected) {
        return is(expected, shadowOf(a).getNextStartedActivity());
    }

    /**
     * Uses reflection to set every public List field of the config and its taximeter config to an
     * empty list, so no list reaches the app as null. Tab ids start at 10, so config("Town",
     * "Airport") gives ids 10 and 11.
     */
    static ConfigData config(String... tabs) throws Exception {
        ConfigData c = new ConfigData();
        c.taximeterConfig = new TaximeterConfigData();
        for (Object o : new Object[]{c, c.taximeterConfig})
            for (Field f : o.getClass().getFields())
                if (f.getType() == List.class) f.set(o, new ArrayList<>());
        for (String name : tabs) {
            OrderTabData tab = new OrderTabData();
            tab.id = 10 + c.tabs.size();
            tab.name = name;
            c.tabs.add(tab);
        }
        return c;
    }

    private MainActivity main() {
        // setup() runs create, start and resume before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AuthActivity auth(int companies) throws Exception {
        // The server is started before any body is added. The bodies map is shared, so later puts
        // still change its answers.
        base = "http://127.0.0.1:" + httpServer(app, bodies).getAddress().getPort();
        bodies.put("/api/v1/city/", "[{\"id\":1,\"name\":\"Sochi\"},{\"id\":2,\"name\":\"Adler\"}]");
        // With companies == 1, city 1 offers one company, Taxi 7 with id 7. Otherwise the body is
        // null and the company request for city 1 fails.
        bodies.put("/api/v1/company/?city=1", companies == 1 ? "{\"companies\":[{\"id\":7,\"name\":\"Taxi 7\"}]}" : null);
        bodies.put("/api/v1/company/?city=2", "{\"companies\":[{\"id\":8,\"name\":\"A\"},{\"id\":9,\"name\":\"B\"}]}");
        bodies.put("/api/v1/driver/ivan/info/", "{\"balance\":1234.5,\"name\":\"Ivan\",\"stats\":{\"week\":12}}");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Waits until both city rows are loaded and the company spinner holds the expected count.
        waitUntil(() -> count(auth, R.id.auth_spinner_city) == 2 && count(auth, R.id.auth_spinner_company) == companies);
        return auth;
    }

    private void signIn(AuthActivity auth, String login, String password) {
        ((EditText) v(auth, R.id.auth_editText_login)).setText(login);
        ((EditText) v(auth, R.id.auth_editText_password)).setText(password);
        v(auth, R.id.auth_button_sign_in).performClick();
    }

    @Test
    public void signsInThenShowsConfigTabsSessionMenuAndDriverInfo() throws Exception {
        // The launcher intent must open the sign-in screen.
        is(AuthActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        DispatchServer dispatch = new DispatchServer(app);
        // The port is read before the address is cleared. With the address null, the server
        // address comes from the company 7 config body served at sign-in.
        int port = prefs.getPrimaryServerPort();
        prefs.setPrimaryServerAddress(null);
        AuthActivity auth = auth(1);
        bodies.put("/api/v1/company/7/config/app/android/",
                "{\"server\":\"127.0.0.1\",\"port\":" + port + ",\"web_server\":\"" + base + "\"}");
        signIn(auth, " ivan ", "pw");
        waitUntil(auth::isFinishing);
        next(auth, MainActivity.class);
        assertEquals(7, prefs.getCompany().id);
        // The login " ivan " arrives trimmed in the auth packet.
        assertEquals("[\"ivan\",\"pw\"]", dispatch.next(AUTH_PACKET_CODE).data.toString());

        MainActivity main = main();
        ActionBar bar = main.getSupportActionBar();
        dispatch(app, CONFIG_PACKET_CODE, config("Town", "Airport"));
        // Two config tabs give four navigation items. Position 2 is My orders and position 3 shows
        // the driver info.
        waitUntil(() -> bar.getNavigationItemCount() == 4);
        assertEquals("Airport", bar.getTabAt(1).getText());
        assertEquals(main.getString(R.string.my_orders), bar.getTabAt(2).getText());
        assertNotNull(v(main, R.id.broadcast_button_filters));
        Toolbar toolbar = v(main, R.id.toolbar);
        assertEquals("Taxi 7", toolbar.getTitle());
        MenuItem open = toolbar.getMenu().findItem(R.id.main_menu_item_open_session);
        MenuItem close = toolbar.getMenu().findItem(R.id.main_menu_item_close_session);
        // Only one session item shows at a time. The open item is swapped for the close item after
        // a session-opened packet.
        assertTrue(open.isVisible() && !close.isVisible());
        main.onMenuItemClick(open);
        dispatch.next(OPEN_SESSION_PACKET_CODE);
        dispatch(app, SESSION_OPENED_PACKET_CODE, true);
        assertTrue(close.isVisible() && !open.isVisible());
        main.onMenuItemClick(close);
        dispatch.next(CLOSE_SESSION_PACKET_CODE);

        bar.setSelectedNavigationItem(3);
        // The balance 1234.5 from the JSON is shown as 1234.50. The rating row stays hidden
        // because the JSON has no rating.
        waitUntil(() -> "1234.50".equals(text(main, R.id.driver_info_textView_balance)));
        assertEquals("Ivan", text(main, R.id.driver_info_textView_name));
        assertEquals("12", text(main, R.id.driver_info_textView_week_statistic));
        assertEquals(View.GONE, v(main, R.id.driver_info_tableRow_rating).getVisibility());
        dispatch(app, CONFIG_PACKET_CODE, config("Night"));
        // A config with one tab rebuilds the bar down to three items.
        waitUntil(() -> bar.getNavigationItemCount() == 3);
        assertEquals("Night", bar.getTabAt(0).getText());
        dispatch.close();
    }

    @Test
    public void failedDriverInfoHidesTheOverlayAndIsAskedAgainAtTheNextStart() throws Exception {
        // No driver-info body is registered yet, so the first request fails with the error toast.
        prefs.setWebServer("http://127.0.0.1:" + httpServer(app, bodies).getAddress().getPort());
        prefs.setLogin("ivan");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        toast(R.string.unexpected_error);
        // Advances the main looper by one second before checking that the progress overlay is
        // gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, v(screen.get(), R.id.progress_layout).getVisibility());
        bodies.put("/api/v1/driver/ivan/info/", "{\"name\":\"Ivan\"}");
        // Stopping and restarting the activity requests the driver info again, and this time it
        // succeeds.
        screen.pause().stop().start().resume();
        waitUntil(() -> "Ivan".equals(text(screen.get(), R.id.driver_info_textView_name)));
    }

    private void toast(int resId) {
        waitUntil(() -> app.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting keeps a later check from matching this same toast.
        ShadowToast.reset();
    }

    @Test
    public void signInRefusesEmptyFieldsWithoutConnectingAndReportsFailedRequests() throws Exception {
        AuthActivity auth = auth(0);
        // auth(0) leaves city 1 without a company body, so loading it fails with the error toast.
        toast(R.string.unexpected_error);
        EditText login = v(auth, R.id.auth_editText_login);
        EditText password = v(auth, R.id.auth_editText_password);
        // A login of only spaces counts as empty.
        signIn(auth, "  ", "pw");
        assertEquals(auth.getString(R.string.error_empty_field), login.getError());
        signIn(auth, "ivan", "");
        assertNull(login.getError());
        assertEquals(auth.getString(R.string.error_empty_field), password.getError());
        // After idling no toast must appear, which shows neither empty-field attempt made a
        // request.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        bodies.put("/api/v1/company/?city=1", bodies.get("/api/v1/company/?city=2"));
        signIn(auth, "ivan", "pw");
        // With two companies and none picked, sign-in asks the user to choose one.
        toast(R.string.choose_company);
        waitUntil(() -> count(auth, R.id.auth_spinner_company) == 2);
        bodies.put("/api/v1/company/?city=2", "{\"companies\":[{\"id\":3,\"name\":\"C\"}]}");
        ((Spinner) v(auth, R.id.auth_spinner_city)).setSelection(1);
        waitUntil(() -> count(auth, R.id.auth_spinner_company) == 1);
        // Company 3 has no config body, so sign-in fails. Company 3 is still saved, but the login
        // is not.
        signIn(auth, "ivan", "pw");
        toast(R.string.unexpected_error);
        assertEquals(3, prefs.getCompany().id);
        assertNull(prefs.getLogin());
    }

    @Test
    public void stoppedDispatchShowsConnectingSnackbarWhoseCancelReturnsToSignIn() throws Exception {
        prefs.setPrimaryServerAddress("127.0.0.1");
        prefs.setPrimaryServerPort(1);
        MainActivity main = main();
        app.getClient().connect();
        waitUntil(() -> v(main, BAR) != null && v(main, BAR).isShown());
        assertEquals(main.getString(R.string.conecting_message), text(main, BAR));
        MainService service = Robolectric.buildService(MainService.class).create().get();
        v(main, android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's cancel action stops the service and finishes the main screen. It then
        // opens sign-in with CLEAR_TASK, removes the sticky connection-state event and leaves the
        // client disconnected.
        assertTrue(shadowOf(service).isStoppedBySelf() && main.isFinishing());
        Intent auth = is(AuthActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue((auth.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(app.getEventBus().getStickyEvent(SocketEvents.ConnectionStateEvent.class));
        assertFalse(app.getClient().isConnected());
    }

    @Test
    public void menuOpensSendMessageAndSettingsThenRestarts() {
        MainActivity main = main();
        Menu menu = ((Toolbar) v(main, R.id.toolbar)).getMenu();
        main.onMenuItemClick(menu.findItem(R.id.menu_item_send_message));
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(SendMessageDialogFragment.class.getName()));
        main.onMenuItemClick(menu.findItem(R.id.menu_item_settings));
        Intent settings = next(main, SettingsActivity.class);
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        // A RESULT_OK from settings makes the main screen finish and start itself again.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        next(main, MainActivity.class);
    }

    @Test
    public void myOrdersListReservedAndCurrentOnesAndOpenTheClickedOne() {
        // Read in pairs of kind and status, so ids 0, 2, 4, 6 and 8 each get one pair. Their dates
        // are 9, 7, 5, 3 and 1 ms.
        Enum<?>[] orders = {RESERVED, ACCEPTED, BROADCAST, ON_ROUTE, RESERVED, NEW, BROADCAST, ACCEPTED, RESERVED, DONE};
        for (int i = 0; i < orders.length; i += 2) {
            Order order = new Order();
            order.orderId = i;
            order.kind = (Order.Kind) orders[i];
            order.status = (Order.Status) orders[i + 1];
            order.date = new Date(9 - i);
            order.save();
        }
        MainActivity main = main();
        StickyListHeadersListView list = v(main, android.R.id.list);
        // Only two of the five saved orders are listed, and the first row is order 2.
        waitUntil(() -> list.getCount() == 2);
        long id = list.getItemIdAtPosition(0);
        assertEquals(2, Order.get(id).orderId);
        // Clicks through the wrapped list view. The row id becomes the OrderActivity extra.
        list.getWrappedList().performItemClick(null, 0, id);
        assertEquals(id, next(main, OrderActivity.class).getLongExtra(OrderActivity.EXTRA_ORDER_ID, -1));
    }
}
