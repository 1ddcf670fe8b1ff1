/*
 * Static wrapper over View.setAlpha; never instantiated.
 */
package com.cynorio.ui.view;

import android.view.View;

public final class ViewHelper
{
    private ViewHelper()
    {
    }

    public static void setAlpha(View view, float alpha)
    {
        view.setAlpha(alpha);
    }
}
