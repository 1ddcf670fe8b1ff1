/*
 * Order tabs are read from the database by a loader ordered by Id, and each load is reduced to
 * id-and-name keys so the tabs are rebuilt only when the keys differ. TabsAdapter couples the
 * action bar tabs with the ViewPager pages, while the tabs list here keeps the ActionBar.Tab
 * objects so they can be removed before a rebuild. The session menu follows isSessionStarted and
 * is refreshed on start and whenever the session preference changes while the screen is started.
 */
package com.cynorio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.OrderTab;
import com.cynorio.json.Company;
import com.cynorio.socket.packet.CloseSessionPacket;
import com.cynorio.socket.packet.OpenSessionPacket;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.BroadcastOrdersFragment;
import com.cynorio.ui.fragment.DriverInfoFragment;
import com.cynorio.ui.fragment.ReservedOrdersFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after sign-in: one tab of broadcast orders per order tab of the config, the driver's
 * own orders and the driver info. The toolbar menu opens and closes the session.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<OrderTab>>,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final int LOADER_ORDER_TABS = 100;
    /**
     * Preference key watched in onSharedPreferenceChanged; a change to it redraws the session menu
     * items.
     */
    private static final String KEY_SESSION_OPENED = "pref_is_session_opened";

    private Toolbar toolbar;
    private ActionBar bar;
    private TabsAdapter tabsAdapter;
    private final List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
    // Tab ids and names of the last load; null until the first load.
    private List<String> orderTabKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Company company = app.getPreferences().getCompany();
        toolbar.setTitle(company != null ? company.name : getString(R.string.app_name));
        toolbar.inflateMenu(R.menu.activity_main);
        toolbar.setOnMenuItemClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.main_viewPager);

        // The window action bar shows only the tabs; the toolbar above holds the title and menu.
        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        tabsAdapter = new TabsAdapter(this, viewPager);

        getSupportLoaderManager().initLoader(LOADER_ORDER_TABS, null, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The listener lives only between onStart and onStop, so prepareMenu here catches any
        // session change made while the screen was stopped.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        prepareMenu(toolbar.getMenu());
    }

    @Override
    protected void onStop()
    {
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    @Override
    public Loader<List<OrderTab>> onCreateLoader(int id, Bundle args)
    {
        return new ModelLoader<OrderTab>(this, new Select().from(OrderTab.class).orderBy("Id ASC"));
    }

    @Override
    public void onLoadFinished(Loader<List<OrderTab>> loader, List<OrderTab> orderTabs)
    {
        List<String> keys = new ArrayList<String>();
        if (orderTabs != null)
        {
            for (OrderTab orderTab : orderTabs)
            {
                // A tab with id 3 and name "Airport" gives the key "3\nAirport", so a renamed tab
                // also counts as a change.
                keys.add(orderTab.tabId + "\n" + orderTab.name);
            }
        }

        // The config saves its tabs again on every connection; the tabs are rebuilt only when
        // they really changed.
        if (keys.equals(orderTabKeys))
        {
            return;
        }
        orderTabKeys = keys;

        // The selection is read before the tabs are removed, since removing them changes it.
        int selected = bar.getSelectedNavigationIndex();

        for (ActionBar.Tab tab : tabs)
        {
            tabsAdapter.removeTab(tab);
        }
        tabs.clear();

        if (orderTabs != null)
        {
            for (OrderTab orderTab : orderTabs)
            {
                Bundle arguments = new Bundle();
                arguments.putInt(BroadcastOrdersFragment.TAB_ID_ARG, orderTab.tabId);
                arguments.putString(BroadcastOrdersFragment.TAB_NAME_ARG, orderTab.name);
                addTab(orderTab.name, BroadcastOrdersFragment.class, arguments);
            }
        }
        // These two tabs always come after the order tabs.
        addTab(getString(R.string.my_orders), ReservedOrdersFragment.class, null);
        addTab(getString(R.string.driver_info), DriverInfoFragment.class, null);

        // Index 0 is skipped as the selection a rebuild already leaves, and an index past the new
        // count is dropped: with 3 order tabs there are 5 tabs, but if index 4 was selected and 1
        // order tab remains, only 3 tabs exist and 4 is not restored.
        if (selected > 0 && selected < bar.getNavigationItemCount())
        {
            bar.setSelectedNavigationItem(selected);
        }
    }

    /**
     * The tab is also kept in tabs so the next rebuild can remove it.
     */
    private void addTab(String name, Class<?> fragmentClass, Bundle arguments)
    {
        ActionBar.Tab tab = bar.newTab().setText(name);
        tabs.add(tab);
        tabsAdapter.addTab(tab, fragmentClass, arguments);
    }

    @Override
    public void onLoaderReset(Loader<List<OrderTab>> loader)
    {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (KEY_SESSION_OPENED.equals(key))
        {
            prepareMenu(toolbar.getMenu());
        }
    }

    /**
     * Shows the open-session item while the session is closed and the close-session item while it
     * is open.
     */
    @Override
    void prepareMenu(Menu menu)
    {
        super.prepareMenu(menu);

        boolean opened = isSessionStarted();
        menu.findItem(R.id.main_menu_item_open_session).setVisible(!opened);
        menu.findItem(R.id.main_menu_item_close_session).setVisible(opened);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.main_menu_item_open_session:
            {
                // Only the packet is sent here; the menu items switch when the session preference
                // changes.
                app.getClient().send(new OpenSessionPacket());
                return true;
            }
            case R.id.main_menu_item_close_session:
            {
                app.getClient().send(new CloseSessionPacket());
                return true;
            }
            default:
            {
                return super.onMenuItemClick(item);
            }
        }
    }

    public static void start(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // A context that is not an activity, such as the application, can start an activity only
        // in a new task.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
