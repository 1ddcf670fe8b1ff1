package com.cynorio.ui.activity;

import com.cynorio.R;

/**
 * Base of the dialog-style screens: the dialog theme replaces the user's theme, which BaseActivity
 * would otherwise set before the window is created.
 */
public abstract class BaseDialogActivity extends BaseActivity
{
    @Override
    void setBaseTheme()
    {
        // All dialog-style screens use this theme whatever theme the user chose.
        setTheme(R.style.AppTheme_Dialog);
    }
}
