package com.cynorio.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.cynorio.App;

/**
 * Base for the app's fragments: gives them the application object once attached.
 */
public class BaseFragment extends Fragment {
    /**
     * Null until onAttach runs; every later lifecycle callback of a subclass can rely on it.
     */
    App app;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = (App) context.getApplicationContext();
    }
}
