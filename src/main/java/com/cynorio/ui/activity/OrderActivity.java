/*
 * Shows one order, picked by its local id, as a tabbed screen with toolbar buttons that move the
 * order through its states. A loader reads the order row into the order field, and that field is
 * what the button listeners, the menu handler and prepareMenu all read. prepareMenu runs again on
 * start, on every order load and on every tab change, so the visible buttons and menu items follow
 * the current status and tab. Two more loaders add web-app tabs and web-app menu items, and each
 * replaces what its previous load added. State changes reach the server as packets sent through
 * the app client, either directly or after a confirmation dialog.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.WebApp;
import com.cynorio.order.OrderHelper;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.packet.CallToClientPacket;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.OrderDetailsFragment;
import com.cynorio.ui.fragment.OrderMapFragment;
import com.cynorio.ui.fragment.TaximeterFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.ui.fragment.dialog.AddressesDialogFragment;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmOrderStateDialogFragment;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Objects;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity itself receives the callbacks for the order loader; the two web-app loaders use
 * their own anonymous callbacks.
 */
public class OrderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Order>> {

    /**
     * One key serves the launching intent, the saved state and the arguments of the details and
     * map fragments.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    /**
     * onCreate acts on this extra only when it equals TAXIMETER_TAB_INDEX; any other value keeps
     * the default first tab.
     */
    public static final String EXTRA_TAB = "extra_tab";

    private static final String TAB_STATE = "tab_state";
    /**
     * The fixed tabs come in this order: details at 0, map at 1 and taximeter at 2. Web-app tabs
     * follow them.
     */
    public static final int MAP_TAB_INDEX = 1;
    public static final int ORDER_TAB_INDEX = 0;
    /**
     * The three loader ids differ, so all three loaders can live in the same LoaderManager.
     */
    private static final int LOADER_WEB_APP_MENU = 200;
    private static final int ORDER_LOADER = 201;
    private static final int LOADER_WEB_APP_TABS = 202;

    public static final int TAXIMETER_TAB_INDEX = 2;

    /**
     * Stays null until the first load delivers a row, so every reader must allow for null.
     */
    private Order order;
    /**
     * Holds -1 when neither the saved state nor the intent carries an id.
     */
    private long orderId;
    private TabsAdapter tabsAdapter;
    private ActionBar bar;
    private Toolbar toolbar;
    private Button startPerformingButton;
    private Button arrivedButton;
    private Button takeClientButton;
    private Button doneButton;
    private Button onRouteButton;
    private ImageButton dangerButton;
    private Button navigatorButton;

    /**
     * Starting is refused while the preferences already hold a current order, which is shown by an
     * id of zero or more. Otherwise OrderHelper decides, and a refusal shows the order's reminder
     * time in a toast.
     */
    private ViewOnClickListener startPerformingButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if(app.getPreferences().getCurrentOrderId() < 0) {
                if(OrderHelper.canStartPerforming(order)) {
                    app.getClient().send(
                            new OrderStatePacket(order.orderId, OrderManager.STATE_PERFORMING));
                } else {
                    Utils.makeToast(OrderActivity.this, String.format(
                            getString(R.string.start_performing_not_allowed),  order.getReminderTime()));
                }
            } else {
                Utils.makeToast(OrderActivity.this, getString(R.string.action_not_allowed));
            }
        }
    };
    /**
     * Refused while the driver is far from the client. Otherwise the button's own label is passed
     * on as the text shown in the confirmation dialog.
     */
    private ViewOnClickListener arrivedButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if(OrderHelper.isFarFromClient(app, order)){
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderManager.STATE_ARRIVED, arrivedButton.getText().toString());
            }
        }
    };
    private ViewOnClickListener onRouteButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if(OrderHelper.isFarFromClient(app, order)){
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderManager.STATE_ON_ROUTE, onRouteButton.getText().toString());
            }
        }
    };
    /**
     * Sends the same ON_ROUTE state as the on-route button, but uses this button's label as the
     * confirmation text.
     */
    private ViewOnClickListener takeClientButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if(OrderHelper.isFarFromClient(app, order)){
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderManager.STATE_ON_ROUTE, takeClientButton.getText().toString());
            }
        }
    };
    /**
     * Orders that use the taximeter finish through the receipt dialog; all other orders are
     * completed at once by OrderHelper.
     */
    private ViewOnClickListener doneButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (TaximeterHelper.isUseTaximeter(app, order)) {
                ReceiptDialogFragment.show(OrderActivity.this);
            } else {
                OrderHelper.doneOrder(app, OrderActivity.this, order);
            }
        }
    };

    private ViewOnClickListener navigatorButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
        openNavigator();
        }
    };

    /**
     * Holds the menu entries this activity added, so the next menu load can remove them by
     * webAppId before adding the new ones.
     */
    private List<WebApp> webAppsMenu = new ArrayList<WebApp>();
    /**
     * Tracks the tabs added for web apps, so reloads can remove them and tab-index checks can
     * leave them out of the count.
     */
    private Set<ActionBar.Tab> webAppsTabs = new HashSet<ActionBar.Tab>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the id lets recreation restore the same order without relying on the intent.
        outState.putLong(EXTRA_ORDER_ID, orderId);
        // Web-app tabs load again later, so only the order, map and taximeter tabs are restored.
        if (bar.getSelectedNavigationIndex() < bar.getNavigationItemCount() - webAppsTabs.size()) {
            outState.putInt(TAB_STATE, bar.getSelectedNavigationIndex());
        }
    }

    /**
     * Matches the local primary key column against orderId, so the list has at most one row; an
     * empty list is handled in onLoadFinished.
     */
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<Order>(this, new Select().from(Order.class).where("id = ?", orderId));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the buttons on every return to the screen, for example when the danger
        // preference changed elsewhere.
        prepareMenu(toolbar.getMenu());
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> listLoader, List<Order> orders) {
        // Results that arrive after finish() has been called are ignored.
        if (!isFinishing()) {
            if (orders != null && orders.size() > 0) {
                Order order = orders.get(0);
                // Both flags are worked out before this.order is replaced. They are false on the
                // first load, so the tab chosen in onCreate is not overridden.
                boolean statusChange = this.order != null && order.status != this.order.status;
                boolean isTariffChanged = this.order != null && !Objects.equals(order.tariff, this.order.tariff);

                this.order = order;

                // A canceled or done order closes the screen.
                if (this.order.status == Order.Status.CANCELED || this.order.status == Order.Status.DONE) {
                    finish();
                } else {
                    if (TaximeterHelper.isUseTaximeter(app, this.order)) {
                        addTaximeterTab();

                        // For example, when a taximeter order goes from ARRIVED to ON_ROUTE, the
                        // taximeter tab is selected automatically.
                        if (statusChange || isTariffChanged) {
                            bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
                        }
                    }
                }

            } else {
                // The row is gone. If the preferences still name a current order, the screen is
                // reopened for that order through start(Context); otherwise a not-found toast is
                // shown.
                finish();
                if (app.getPreferences().getCurrentOrderId() < 0) {
                    Utils.makeToast(this, getString(R.string.order_not_found));
                } else {
                    start(this);
                }
            }
            prepareMenu(toolbar.getMenu());
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        // The saved state wins over the intent, so a recreated screen keeps its id.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong(EXTRA_ORDER_ID, -1);
        } else {
            orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.order_viewPager);

        dangerButton = (ImageButton) findViewById(R.id.toolbar_button_danger);
        dangerButton.setOnClickListener(dangerButtonClickListener);
        startPerformingButton = (Button) findViewById(R.id.toolbar_button_start_performing);
        // Each state button is wrapped, so orders from external sources open their own driver app
        // instead of changing state here.
        startPerformingButton.setOnClickListener(new OrderStateButtonClickListener(this, startPerformingButtonClickListener));
        arrivedButton = (Button) findViewById(R.id.toolbar_button_arrived);
        arrivedButton.setOnClickListener(new OrderStateButtonClickListener(this, arrivedButtonClickListener));
        onRouteButton = (Button) findViewById(R.id.toolbar_button_on_route);
        onRouteButton.setOnClickListener(new OrderStateButtonClickListener(this, onRouteButtonClickListener));
        takeClientButton = (Button) findViewById(R.id.toolbar_button_take_client);
        takeClientButton.setOnClickListener(new OrderStateButtonClickListener(this, takeClientButtonClickListener));
        doneButton = (Button) findViewById(R.id.toolbar_button_done);
        doneButton.setOnClickListener(new OrderStateButtonClickListener(this, doneButtonClickListener));
        navigatorButton = (Button) findViewById(R.id.toolbar_button_navigator);
        navigatorButton.setOnClickListener(navigatorButtonClickListener);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Menu item clicks go to onMenuItemClick below.
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.activity_order);

        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        // Every tab change re-runs prepareMenu, because the navigator button appears only on the
        // map tab.
        tabsAdapter = new TabsAdapter(this, viewPager) {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                prepareMenu(toolbar.getMenu());
            }
        };

        // Both fixed tabs receive the same order id; the taximeter tab gets no arguments.
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_ORDER_ID, orderId);

        tabsAdapter.addTab(bar.newTab().setText(getString(R.string.order)), OrderDetailsFragment.class, arguments);
        tabsAdapter.addTab(bar.newTab().setText(getString(R.string.map)), OrderMapFragment.class, arguments);

        // A saved index past the two fixed tabs means the taximeter tab was selected. For example,
        // tabState 2 with 2 tabs gives 2 > 1, so that tab is recreated before it is selected.
        if (savedInstanceState != null){
            int tabState = savedInstanceState.getInt(TAB_STATE, ORDER_TAB_INDEX);
            if (tabState > bar.getNavigationItemCount() - 1){
                addTaximeterTab();
            }
            bar.setSelectedNavigationItem(tabState);
        } else if (getIntent().getIntExtra(EXTRA_TAB, ORDER_TAB_INDEX) == TAXIMETER_TAB_INDEX) {
            addTaximeterTab();
            bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
        }

        // Web-app tabs load after the fixed tabs, so they sit after them; a taximeter tab added
        // later is inserted at index 2, ahead of them.
        addWebAppsTabs(bar, tabsAdapter);

        // The order loader starts only once the fixed tabs exist, so its callback can select the
        // taximeter tab safely.
        getSupportLoaderManager().initLoader(ORDER_LOADER, null, this);
        loadWebAppsMenu();
    }

    private void addWebAppsTabs(final ActionBar actionBar, final TabsAdapter tabsAdapter) {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_TABS, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {

            @Override
            public Loader<List<WebApp>> onCreateLoader(int i, Bundle bundle) {
                return new ModelLoader<WebApp>(OrderActivity.this, WebApp.getByTypeQuery(WebApp.Type.ORDER_TAB));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> listLoader, List<WebApp> webApps) {
                // Each delivery first removes the tabs from the previous delivery, so a repeated
                // load never duplicates them.
                for (ActionBar.Tab tab : webAppsTabs) {
                    tabsAdapter.removeTab(tab);
                }
                webAppsTabs.clear();

                for (WebApp webApp : webApps) {
                    addTab(webApp);
                }
            }

            // Each web app becomes a WebAppFragment tab that receives the app's url and shows its
            // name.
            public void addTab(WebApp webApp) {

                ActionBar.Tab tab = actionBar.newTab();
                Bundle arguments = new Bundle();
                arguments.putString(WebAppFragment.ARG_URL, webApp.url);

                webAppsTabs.add(tab);
                tabsAdapter.addTab(tab.setText(webApp.name), WebAppFragment.class, arguments);
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> listLoader) {

            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> listLoader) {

    }

    private void loadWebAppsMenu() {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_MENU, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {

            @Override
            public Loader<List<WebApp>> onCreateLoader(int i, Bundle bundle) {
                return new ModelLoader<WebApp>(OrderActivity.this, WebApp.getByTypeQuery(WebApp.Type.ORDER_MENU));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> listLoader, List<WebApp> webApps) {
                // Previous entries are removed by their webAppId. New entries are added with order
                // menu.size(), which places each one after everything already in the menu.
                Menu menu = toolbar.getMenu();
                for (WebApp menuItem : webAppsMenu) {
                    menu.removeItem(menuItem.webAppId);
                }

                webAppsMenu = webApps;

                for (WebApp menuItem : webAppsMenu) {
                    menu.add(Menu.NONE, menuItem.webAppId, menu.size(), menuItem.name);
                }
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> listLoader) {

            }
        });
    }

    public void addTaximeterTab() {
        // Adds the taximeter tab only while fewer than three tabs besides the web-app tabs exist,
        // so repeated calls from each load never add a second one; it goes in at its index,
        // before web-app tabs that may have loaded first.
        if (TAXIMETER_TAB_INDEX > bar.getNavigationItemCount() - webAppsTabs.size() - 1) {
            tabsAdapter.addTab(bar.newTab().setText(getString(R.string.taximeter)), TaximeterFragment.class, null, TAXIMETER_TAB_INDEX);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // While the order has not loaded, every click is consumed and nothing happens.
        if (order != null) {
            int id = item.getItemId();

            switch (item.getItemId()) {
                case R.id.order_menu_item_cancel_order:
                    CancelOrderDialogFragment.show(getSupportFragmentManager(), order.orderId);
                    return true;
                case R.id.order_menu_item_call_to_client:
                    // An order without a type cannot call the client; the click is still consumed.
                    if (order.type == null) {
                        return true;
                    }

                    switch (order.type.callToClient) {
                        case OrderType.CALL_TO_CLIENT_PHONE:
                        // Direct phone call; falls back to a server call request when not possible
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                                && !TextUtils.isEmpty(order.phoneNumber)) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(String.format("tel:%s", order.phoneNumber)));
                            startActivity(intent);
                            break;
                        }

                        // Reached directly for PBX orders, or by falling through from the phone
                        // case. The server is asked to connect the call, and the toast says a call
                        // will follow.
                        case OrderType.CALL_TO_CLIENT_PBX:
                            app.getClient().send(new CallToClientPacket(order.orderId));
                            Utils.makeToast(this, getString(R.string.call_to_client_soon));
                    }
                    return true;
                default:
                    // Any other id is matched against the loaded web-app entries, which open
                    // WebAppActivity with this order's id. Ids that match nothing go to the base
                    // class.
                    for (WebApp menuItem : webAppsMenu) {
                        if (menuItem.webAppId == id) {
                            WebAppActivity.start(this, menuItem.url, order != null ? order.orderId : 0);
                            return true;
                        }
                    }
                    return super.onMenuItemClick(item);
            }
        }

        return true;
    }

    /**
     * Opens whichever order the preferences mark as current, even when that id is negative.
     */
    public static void start(Context context){
        App app = (App) context.getApplicationContext();
        long currentOrderId = app.getPreferences().getCurrentOrderId();

        start(context, currentOrderId);
    }

    /**
     * Does nothing while order is null, so the buttons keep their layout state until the first
     * load.
     */
    void prepareMenu(Menu menu) {
        if (order != null) {
            super.prepareMenu(menu);
            // The navigator button appears only while the map tab is selected.
            navigatorButton.setVisibility(bar.getSelectedNavigationIndex() == MAP_TAB_INDEX ? View.VISIBLE : View.GONE);

            dangerButton.setVisibility(View.VISIBLE);
            ((View) dangerButton.getParent()).setVisibility(View.VISIBLE);
            // The danger icon follows the in-danger preference each time this method runs.
            dangerButton.setImageResource(app.getPreferences().isInDanger() ? R.drawable.ic_action_danger_on : R.drawable.ic_action_danger_off);

            // For external-source orders only the start button shows, labelled with the source.
            // The cancel and call items are not updated in this branch.
            switch (order.source){
                case YANDEX:
                case UBER:
                case GETT:
                    startPerformingButton.setText(order.source.getStringRes());
                    startPerformingButton.setVisibility(View.VISIBLE);
                    arrivedButton.setVisibility(View.GONE);
                    takeClientButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    onRouteButton.setVisibility(View.GONE);
                    break;
                default:
            // Status decides the buttons: ACCEPTED shows start; PERFORMING shows arrived and
            // take-client; ARRIVED shows take-client; ON_ROUTE shows done. Any other status only
            // hides start and leaves the rest unchanged.
            switch (order.status) {
                case ACCEPTED:
                            startPerformingButton.setVisibility(View.VISIBLE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.GONE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                    break;
                case PERFORMING:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.VISIBLE);
                            takeClientButton.setVisibility(View.VISIBLE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                    break;
                case ARRIVED:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.VISIBLE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                    break;
                case ON_ROUTE:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.GONE);
                            doneButton.setVisibility(View.VISIBLE);
                            onRouteButton.setVisibility(View.GONE);
                    break;
                default:
                            startPerformingButton.setVisibility(View.GONE);
                    }

                    // Cancel is offered only when the order type allows the driver to cancel. Call
                    // is offered when callToClient is positive.
                    menu.findItem(R.id.order_menu_item_cancel_order).setVisible(order.type != null && order.type.driverCanCancel);
                    menu.findItem(R.id.order_menu_item_call_to_client)
                            .setVisible(order.type != null && order.type.callToClient > 0);

            }
        }
    }

    /**
     * Used by start(Context) and by onLoadFinished to reopen the screen for a given order id.
     */
    public static void start(Context context, long orderId){
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * With confirmation turned on, the dialog shows the button text and handles the send;
     * otherwise the packet goes out at once.
     */
    public void setState(byte state, String text) {
        if (app.getPreferences().isConfirmActions()){
            ConfirmOrderStateDialogFragment.show(this, order.orderId, state, text);
        } else {
            app.getClient().send(new OrderStatePacket(order.orderId, state));
        }
    }

    private void openNavigator() {
        // Passes the local row id from getId(), not the server orderId used by the packets.
        AddressesDialogFragment.show(this, order.getId());
    }

    /**
     * Holds the activity and reads its order on each click, so clicks made before the order loads
     * do nothing.
     */
    private static final class OrderStateButtonClickListener extends ViewOnClickListener{

        private ViewOnClickListener delegate;
        private OrderActivity activity;

        private OrderStateButtonClickListener(OrderActivity activity, ViewOnClickListener delegate) {
            this.delegate = delegate;
            this.activity = activity;
        }

        @Override
        public void onViewClick(View v) {
            if(activity.order != null){
                // External sources open the matching driver app; all other sources run the wrapped
                // listener.
                switch (activity.order.source) {
                    case YANDEX:
                        Utils.launchYandexTaximeter(activity);
                        break;
                    case UBER:
                        Utils.launchUberDriver(activity);
                        break;
                    case GETT:
                        Utils.launchGettDriver(activity);
                        break;
                    default:
                        delegate.onViewClick(v);
                }
            }
        }
    }
}
