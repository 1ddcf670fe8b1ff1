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

/**
 * Keeps the action bar tabs and the pages of a ViewPager in step: selecting a tab shows its page
 * and swiping to a page selects its tab. Each tab gets a fragment of the given class.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final List<TabInfo> tabs = new ArrayList<TabInfo>();
    private long nextItemId;

    private static final class TabInfo
    {
        private final Class<?> cls;
        private final Bundle args;
        // Stable per tab, so removing a tab does not hand its fragment to the next one.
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
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> cls, Bundle args)
    {
        TabInfo info = new TabInfo(cls, args, nextItemId++);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        // The pager learns of the page before the bar may select the new tab.
        notifyDataSetChanged();
        actionBar.addTab(tab);
    }

    public void removeTab(ActionBar.Tab tab)
    {
        tabs.remove(tab.getTag());
        notifyDataSetChanged();
        actionBar.removeTab(tab);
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
        // Pages are looked up again by item id after every change.
        return POSITION_NONE;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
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
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
