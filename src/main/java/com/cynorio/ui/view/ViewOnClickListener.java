package com.cynorio.ui.view;

import android.view.View;

/**
 * Click listener whose subclasses implement onViewClick; public so that wrappers can call a
 * delegate's onViewClick directly.
 */
public abstract class ViewOnClickListener implements View.OnClickListener
{
    /**
     * Subclasses only implement onViewClick. Overriding onClick would stop it being called.
     */
    @Override
    public void onClick(View v)
    {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
