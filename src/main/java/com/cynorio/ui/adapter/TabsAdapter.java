package com.cynorio.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps the action bar tabs and the pages of a ViewPager in step: selecting a tab shows its page
 * and swiping to a page selects its tab. Each tab gets a fragment of the given class.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * List order is pager position; each TabInfo is also the tag of its action bar tab.
     */
    private final List<TabInfo> tabs = new ArrayList<TabInfo>();

    private static final class TabInfo
    {
        private final Class<?> cls;
        private final Bundle args;
        private final long itemId;

        TabInfo(Class<?> cls, Bundle args, long itemId)
        {
            this.cls = cls;
            this.args = args;
            this.itemId = itemId;
        }
    }

    public TabsAdapter(AppCompatActivity activity, ViewPager pager)
    {
        super(activity.getSupportFragmentManager());
        context = activity;
        actionBar = activity.getSupportActionBar();
        viewPager = pager;
        // getSupportActionBar has to be non-null by the time the adapter is built.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> cls, Bundle args)
    {
        addTab(tab, cls, args, tabs.size());
    }

    public void addTab(ActionBar.Tab tab, Class<?> cls, Bundle args, int position)
    {
        TabInfo info = new TabInfo(cls, args, newItemId(cls, args));
        // The tag links the bar tab to its page; removeTab and onTabSelected find the page through
        // it.
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(position, info);
        // The pager learns of the page before the bar may select the new tab.
        notifyDataSetChanged();
        actionBar.addTab(tab, position);
    }

    public void removeTab(ActionBar.Tab tab)
    {
        // TabInfo does not override equals, so only the very object set as this tab's tag is
        // removed.
        tabs.remove(tab.getTag());
        notifyDataSetChanged();
        // As in addTab, the pager is updated before the bar.
        actionBar.removeTab(tab);
    }

    /**
     * The pager finds a tab's fragment by its item id, also the fragments the activity restores
     * after recreation, when tabs may come in another order. So the id comes from the fragment
     * class and the arguments, not from the position; equal tabs get the next free id.
     */
    private long newItemId(Class<?> cls, Bundle args)
    {
        StringBuilder key = new StringBuilder(cls.getName());
        if (args != null)
        {
            for (String name : new TreeSet<String>(args.keySet()))
            {
                // Names are sorted, so equal arguments give the same key whatever order the Bundle
                // holds them in.
                key.append(' ').append(name).append('=').append(args.get(name));
            }
        }
        // The String hash is an int widened to long; two identical tabs with hash h get h and h +
        // 1.
        long itemId = key.toString().hashCode();
        while (isItemIdUsed(itemId))
        {
            itemId++;
        }
        return itemId;
    }

    private boolean isItemIdUsed(long itemId)
    {
        for (TabInfo info : tabs)
        {
            if (info.itemId == itemId)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount()
    {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        TabInfo info = tabs.get(position);
        // FragmentPagerAdapter calls this only when it has no fragment stored for the tab's item
        // id.
        return Fragment.instantiate(context, info.cls.getName(), info.args);
    }

    @Override
    public long getItemId(int position)
    {
        return tabs.get(position).itemId;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Pages are looked up again by item id after every change, since tabs come and go.
        return POSITION_NONE;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // -1 for a tab whose info was already removed from the list.
        int position = tabs.indexOf(tab.getTag());
        if (position >= 0)
        {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Selecting the tab calls onTabSelected, which sets the pager to the page it already
        // shows.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
